/*
 * Load-test driver that runs 1000 iterations. Each iteration creates a new BlobManager and stores
 * every regular file in the test.images.basedir directory with randomised vin and dealerid
 * metadata. Properties are read once into a static object, only to find that directory. Store
 * failures for a file are printed and the remaining files are still tried.
 */
package com.seldabex.blobmanager;

import com.seldabex.blobmanager.exceptions.BlobException;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Random;

public final class LoadImages {

	private static Properties config = new Properties();
	static {
		try {
			config
					.load(LoadImages.class
							.getResourceAsStream("/BlobManager.properties"));
		} catch (IOException e) {
			e.printStackTrace();
		}

	}	
	
	private LoadImages() {
	}

	public static void main(String[] args) {
		Connection conn = null;
		Random generator = new Random();
		for (int j = 0; j < 1000; j++) {
			try {
				BlobManager bm = new BlobManager();
				bm.setBlobData(false);
				BlobMetadata meta = new BlobMetadata();
				// These first three values are overwritten below; only _REQUIRE_USER keeps the
				// value set here.
				meta.put("vin", "1J4FF68S6XL659785");
				meta.put("dealerid", "1317294");
				meta.put("appname", "NUMTEST");
				meta.put("_REQUIRE_USER", "testdeal1");

				// Pad a random number with random binary digits up to VIN length
				String vin = String.valueOf(generator.nextInt(1000000000));
				// The random number has 1 to 9 digits, so 8 to 16 random 0/1 digits are appended.
				// For example, 123 gains 14 digits to reach 17 characters.
				while (vin.length() < 17) {
					int val = generator.nextInt(2);
					vin = vin + String.valueOf(val);
				}
				// Range 0 to 8999999.
				int dealerid = generator.nextInt(9000000);

				meta.put("vin", vin);
				meta.put("dealerid", String.valueOf(dealerid));
				meta.put("appname", "LOADTEST");
				File testFile = null;
				// The directory is listed again on every iteration.
				List testFiles = dirList(config.getProperty("test.images.basedir"));
				if (testFiles != null && testFiles.size() > 0) {
					for (int i = 0; i < testFiles.size(); i++) {
						testFile = (File) testFiles.get(i);
						try {
							bm.store(testFile, meta);
						} catch (BlobException be) {
							be.printStackTrace();
						}
					}
				}
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}

		}
	}

	public static List dirList(String dir) {
		ArrayList al = new ArrayList();
		File f = new File(dir);
		File[] c = f.listFiles();
		for (int i = 0; i < c.length; i++) {
			// Subdirectories are skipped, not descended into, and the order follows listFiles,
			// which is unspecified.
			if (!c[i].isDirectory()) {
				al.add(c[i]);
			}
		}
		return al;
	}
	
}
