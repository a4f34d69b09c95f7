package com.seldabex.blobmanager.utils;

import com.seldabex.blobmanager.exceptions.BlobException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;

/**
 * A utility class for sorting keywords by frequency of their occurrence in Blobs
 * 
 */
public class KeywordSorter {
	private static BeanArrayList database = new BeanArrayList();
	private static long refreshTime;
	private final static long HOUR = 1000 * 60 * 60;
	
	
	/**
	 * Constructs a KeywordSorter instance.  The underlying database cache is refreshed
	 * every hour.
	 * @param conn used to load the cache
	 */
	public KeywordSorter(Connection conn) throws SQLException {
		// Only the first constructor call, or one made more than an hour after the last load,
		// reloads the shared cache.
		if (refreshTime < System.currentTimeMillis() - HOUR) {
			refresh(conn);
		}
	}
	
	/**
	 * Sorts a collection of keywords by their occurrence in the database cache.
	 * @param itr an iterator of the keywords to sort
	 */
	public String[] sort(Iterator itr) throws BlobException {
		BeanArrayList values = new BeanArrayList();
		while (itr.hasNext()) {
			String name = itr.next().toString();
			// Keywords absent from the cache get the largest possible count, so they sort ahead of
			// every known keyword.
			Keyword defValue = new Keyword(name, Integer.MAX_VALUE);
			// Read under the cache's lock, so a refresh does not clear the list mid-lookup.
			synchronized (database) {
				// Matches on name alone, since Keyword equality ignores the count.
				int index = database.indexOf(defValue);
				if (index != -1) {
					values.add(database.get(index));
				} else {
					values.add(defValue);
				}
			}
		}
		// Descending by count: a keyword found in 500 blobs comes before one found in 20.
		values.sortOnProperty("count", false);
		
		String[] retVal = new String[values.size()];
		for (int i=0; i<retVal.length; i++) {
			retVal[i] = ((Keyword)values.get(i)).getName();
		}
		return retVal;
	}

	private static void refresh(Connection conn) throws SQLException {
		PreparedStatement pstmt = conn.prepareStatement("SELECT KEYWD, UNIQUEVALS FROM KEYWORDCOUNTS ORDER BY UNIQUEVALS DESC");
		ResultSet rs = pstmt.executeQuery();
		// The cache is cleared and reloaded under its own lock, so no other refresh interleaves
		// with this one.
		synchronized (database) {
			database.removeAllElements();
			while (rs.next()) {
				database.add(new Keyword(rs.getString("KEYWD"), rs.getInt("UNIQUEVALS")));
			}		
			rs.close();
			pstmt.close();
		}
		// Set only after a successful load; an exception leaves the old time, so the next
		// constructor retries.
		refreshTime = System.currentTimeMillis();
	}
	
	
	/**
	 * Treatment of keywords objects - the count is only used to sort.
	 * All equality checks concern the name parameter alone.
	 */
	static class Keyword implements Comparable {
		private String name;
		private int count;
		public Keyword(String name, int count) {
			this.name = name;
			this.count = count;
		}
		
		public void setCount(int count) { this.count = count; }
		public int getCount() { return this.count; }
		
		public void setName(String name) { this.name = name; }
		public String getName() { return this.name; }
		
		/**
		 * Orders by count only, so two keywords can compare as 0 while being unequal.
		 */
		public int compareTo(Object obj) {
			Keyword k = (Keyword)obj;
			return Integer.compare(this.count, k.count);
		}
		public boolean equals(Object obj) {
			if (obj instanceof Keyword && ((Keyword)obj).name.equals(this.name)) {
				return true;
			} else {
				return false;
			}
		}
		public int hashCode() {
			return this.name.hashCode();
		}
	}

}
