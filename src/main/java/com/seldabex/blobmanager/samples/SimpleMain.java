/*
 * Sample that opens an HSQLDB file database with autocommit off and hands the connection to a
 * BlobManager. It then stores two text contents, the second under the name returned for the first.
 * After each store it prints the hosted URLs looked up by the returned blob's id and by its name,
 * so the two lookups can be compared for each version.
 */
package com.seldabex.blobmanager.samples;

import com.seldabex.blobmanager.BlobManager;
import com.seldabex.blobmanager.BlobMetadata;
import com.seldabex.blobmanager.data.databean.Blob;
import com.seldabex.blobmanager.exceptions.BlobException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Date;

/**
 * Class to demonstrate usage of BlobManager. This class will get a hosted URL
 * by id and a hosted URL by name for the media that is stored.
 */
public final class SimpleMain {

    private SimpleMain() {
    }

    public static void main(String[] args) throws IOException, ClassNotFoundException,
            SQLException, BlobException {

        System.out.println("Running com.seldabex.blobmanager.samples.SimpleMain()");
        BlobManager bm = new BlobManager();
        Class.forName("org.hsqldb.jdbcDriver");
        // The password is null, and the database files live under the relative data directory.
        Connection conn = DriverManager.getConnection("jdbc:hsqldb:file:data/sampledb", "sa", null);
        // With autocommit off, committing is left to the code that uses the connection.
        conn.setAutoCommit(false);
        bm.setConnection(conn);
        try {

            BlobMetadata meta = new BlobMetadata();
            meta.put("vin", "1nxbr12e3y123456");
            meta.put("dealer", "1234567");
            meta.put("appname", "com.seldabex.blobmanager.samples.SimpleMain");

            // Store the first version of the file
            String originalContent = "Version 0 contents of the file " + new Date();
            // getBytes encodes with the platform default charset.
            InputStream in = new ByteArrayInputStream(originalContent.getBytes());

            // Stores with extension "txt" and no name given; the returned Blob supplies the id and
            // name used in the lookups below.
            Blob blob = bm.store(in, "txt");
            System.out.println(" Version 0 Hosted URL by Id:   " + bm.retrieveHostedUrlById(blob.getId()));
            System.out.println(" Version 0 Hosted URL by Name: " + bm.retrieveHostedUrlByName(blob.getName()));

            // Update the version of the file
            String name = blob.getName();
            String newContent = "Version 1 contents of the file " + new Date();
            in = new ByteArrayInputStream(newContent.getBytes());

            // Passing the earlier name makes this store target the same blob name, with the same
            // extension.
            blob = bm.store(in, name, "txt");
            System.out.println(" Version 1 Hosted URL by Id:   " + bm.retrieveHostedUrlById(blob.getId()));
            System.out.println(" Version 1 Hosted URL by Name: " + bm.retrieveHostedUrlByName(blob.getName()));
            conn.close();
        } catch (BlobException e) {
            // Only BlobException is caught here; SQL and I/O exceptions propagate out of main.
            e.printStackTrace();
        }

    }
}
