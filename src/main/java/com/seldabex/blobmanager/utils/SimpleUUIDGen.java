package com.seldabex.blobmanager.utils;

import java.util.UUID;

/**
 * Generates the ids and names of new blobs.
 */
public class SimpleUUIDGen {

	/**
	 * Returns a new random UUID, different on every call.
	 */
	public String nextUUID() {
		// Version 4 UUID of 36 characters, hyphens included, from a strong random source.
		return UUID.randomUUID().toString();
	}
}
