/*
 * Timing sample that reads blob names one per line from a fixed text file. For each name it
 * fetches the blob data of the newest version over JDBC and copies it to peg.out, which each
 * record overwrites. Each record uses a new BlobManager and the connection it supplies, which
 * try-with-resources closes at the end of that record. Only the query and the first-row fetch are
 * timed, and the mean time over all records is printed at the end.
 */
package com.seldabex.blobmanager.samples;

import com.seldabex.blobmanager.BlobManager;
import com.seldabex.blobmanager.exceptions.BlobException;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public final class GetBlobByName {

	private GetBlobByName() {
	}

	public static void main(String[] args) throws IOException, BlobException {

		BufferedOutputStream outStream = null;
		InputStream inStream = null;
		FileOutputStream fileStream = null;
		String filename = "peg.out";

		Connection conn = null;


		long total = 0;
		long count = 0;
		FileReader f = new FileReader("C:/Projects/BlobManager/test/jmeter/blobname.txt");

		BufferedReader br = new BufferedReader(f);
		String record = null;

		while ((record = br.readLine()) != null) {
			count++;

			BlobManager bm = new BlobManager();
			// conn is null here, so the manager supplies its own connection through getConnection,
			// and closing it at the end of each record closes its statement and result set too.
			bm.setConnection(conn);
			try (Connection bmConn = bm.getConnection()) {
				String blobName = record;
				long start = System.currentTimeMillis();

				// The whole string is upper-cased, so the identifiers are matched as BLOBS,
				// BLOBDATA, BLOBNAME and BLOBVERSION. Sorting by version descending puts the
				// latest version in the first row.
				String sql = ("select blobdata from blobs "
						+ "where blobName = ? ORDER BY blobversion DESC")
						.toUpperCase();
				PreparedStatement ps = bmConn.prepareStatement(sql);
				ps.setString(1, blobName);

				ResultSet rs = ps.executeQuery();
				// Only the first row is read, so older versions are ignored.
				rs.next();
				inStream = rs.getBlob(1).getBinaryStream();

				// The timed span covers running the query and opening the binary stream, not the
				// file copy that follows.
				long end = System.currentTimeMillis();
				System.out.println("Elapsed time: " + (end - start));
				total = total + (end - start);

				fileStream = new FileOutputStream(filename);
				int buffSize = BlobManager.DEFAULT_BUFFER_SIZE;
				outStream = new BufferedOutputStream(fileStream, buffSize);

				byte[] nextChunk = new byte[buffSize];

				// Chunked copy: read returns up to buffSize bytes per call and -1 at end of
				// stream.
				int numOfBytes = inStream.read(nextChunk, 0, buffSize);
				while (numOfBytes != -1) {
					outStream.write(nextChunk, 0, numOfBytes);
					numOfBytes = inStream.read(nextChunk, 0, buffSize);
				}
				outStream.close();
				inStream.close();

				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				System.out
						.println("Error during database operation.  Could not find specified item. "
								+ e.getMessage());
			}
		}
		br.close();
		// The cast avoids integer division; with no records the result is NaN.
		System.out.println("Average for run: " + (double) total / count);
	}
}
