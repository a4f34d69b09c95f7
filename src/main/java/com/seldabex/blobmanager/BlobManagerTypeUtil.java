/*
 * Maps file extensions to MIME types, and MIME types back to extensions, using
 * BlobManager.properties loaded once into static state. Only extensions named in the
 * comma-separated supported.file.ext list are looked up as mime.type.<ext>; any other extension
 * maps to application/octet-stream. getExtFromType chains the two lookups.
 */
package com.seldabex.blobmanager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public final class BlobManagerTypeUtil {

	public static final Logger LOG = Logger
			.getLogger(BlobManagerTypeUtil.class);

	private static Properties config = new Properties();
	private static List supportedFileExts;

	static {
		try {
			config.load(BlobManagerTypeUtil.class
					.getResourceAsStream("/BlobManager.properties"));
			supportedFileExts = detokenizeList(config
					.getProperty("supported.file.ext"));
		} catch (IOException e) {
			LOG.error(e);
		}
	}

	private BlobManagerTypeUtil() {

	}

	public static String getExtFromMimeType(String type) {
		LOG.debug("getExtFromContentType invoked - type = " + type);
		// The key is the MIME type with ".ext" appended; the result is null when no such entry
		// exists.
		String ext = config.getProperty(type + ".ext"); // application/pdf.ext=pdf
		LOG.debug("ext = " + ext);
		return ext;
	}

	public static String getExtFromType(String type){
		return getExtFromMimeType(getMimeType(type));
	}

	public static String getMimeType(String type) {
		LOG.debug("getContentType invoked - type = " + type);

		String returnValue = null;
		// The extension is lower-cased and trimmed for both the list check and the key, so " PDF "
		// reads mime.type.pdf. A listed extension that has no mime.type entry gives null.
		if (supportedFileExts.contains(type.toLowerCase().trim())) {
			returnValue = config.getProperty("mime.type." + type.toLowerCase().trim());
		} else {
			returnValue = "application/octet-stream";
		}
		return returnValue;
	}

	// Turn a comma-delimited string into a List.
	public static List detokenizeList(String value) {
		// Each token is trimmed, so "pdf, jpg" gives [pdf, jpg]; StringTokenizer also skips empty
		// tokens between adjacent commas.
		StringTokenizer tok = new StringTokenizer(value, ",");
		List results = new ArrayList();
		while (tok.hasMoreElements()) {
			results.add(tok.nextToken().trim());
		}
		return results;
	}
}
