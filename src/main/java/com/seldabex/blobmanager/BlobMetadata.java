/*
 * Holds string metadata as key/value pairs in a HashMap and converts it to and from MetadataItem
 * arrays. getItems builds one item per key in the map's iteration order, which is unspecified.
 * setItems replaces the whole contents instead of merging into them.
 */
package com.seldabex.blobmanager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * This BlobMetadata holds the additional information about a blob.
 */
public class BlobMetadata {

	// **************************************
	// Instance Data
	// **************************************

	private final Map data = new HashMap(); // Holds the metadata information

	// **************************************
	// Constructor(s)
	// **************************************

	/**
	 * Creates an empty metadata set.
	 */
	public BlobMetadata() {

	}

	// **************************************
	// Public method(s)
	// **************************************

	public void put(String key, String value) {
		// A repeated key replaces the earlier value.
		data.put(key, value);
	}

	public String get(String key) {
		return (String) data.get(key);
	}

	public Set keySet() {
		return data.keySet();
	}

	public MetadataItem[] getItems() {
		Iterator it = data.keySet().iterator();
		ArrayList items = new ArrayList();
		while (it.hasNext()) {
			MetadataItem item = new MetadataItem();
			item.setName((String) it.next());
			item.setValue(get(item.getName()));
			items.add(item);
		}
		return (MetadataItem[]) items.toArray(new MetadataItem[items.size()]);
	}

	public void setItems(MetadataItem[] items) {
		// The map is cleared first, so a null or empty array leaves no entries, and among
		// duplicate names the last one wins.
		this.data.clear();
		for (int i = 0; items != null && i < items.length; i++) {
			put(items[i].getName(), items[i].getValue());
		}
	}

}
