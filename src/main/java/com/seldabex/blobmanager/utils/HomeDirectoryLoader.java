/*
 * Reads storage home directories from the BLOBSEARCHPATH table and caches them in two static
 * collections: a map from storage type to directory, and a list of directories in ascending
 * SEARCHORDER. Each cache is filled on first use by its own query and connection, and is queried
 * again only while it stays empty.
 */
package com.seldabex.blobmanager.utils;

import com.seldabex.blobmanager.BlobManager;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;

public class HomeDirectoryLoader {

	private static HashMap homeDirHash = new HashMap();
	private static ArrayList homeDirArr = new ArrayList();
	
	private static String sql = "SELECT * FROM BLOBSEARCHPATH ORDER BY SEARCHORDER ASC";
	private static String storageTypeColumnName = "storagetype";
	private static String homeDirColumnName = "homedir";
	
	private static String currentDirKey = "current";
	private static String nearlineDirKey = "nearline";
	
	
	

	private static HashMap getHomeDirHash(){
		
		try {
			// An empty cache, including one left empty by a failed query or an empty table, sends
			// the query again on every call.
			if (homeDirHash.isEmpty()){
				BlobManager bm = new BlobManager();
				
				Statement stmt = bm.getConnection().createStatement();
				ResultSet rs = stmt.executeQuery(sql);
				
				while (rs.next()){
					
					// When a storage type appears in more than one row, the row latest in search
					// order wins.
					homeDirHash.put(rs.getString(storageTypeColumnName), rs.getString(homeDirColumnName));
				}
				
				rs.close();
				stmt.close();
				
				if (bm.getConnection() != null){
					bm.getConnection().close();
				}
				
			}
			
		} catch (SQLException e) {
			// Errors are only printed, so the caller gets whatever was cached, which may be
			// partial or empty.
			e.printStackTrace();
			
		}
		
		return homeDirHash;
	}
	
	
	
	public static ArrayList getHomeDirArr(){
		
		try {
			if (homeDirArr.isEmpty()){
				BlobManager bm = new BlobManager();
				
				Statement stmt = bm.getConnection().createStatement();
				ResultSet rs = stmt.executeQuery(sql);
				
				while (rs.next()){
					
					homeDirArr.add(rs.getString(homeDirColumnName));
				}
				
				rs.close();
				stmt.close();
				
				if (bm.getConnection() != null){
					
					bm.getConnection().close();
				}
				
			}
			
		} catch (SQLException e) {
			e.printStackTrace();
			
		}
		
		return homeDirArr;
	}

	
	
	
	public static String getCurrentDir(){
		// Gives null when no row has the storage type "current".
		return (String)getHomeDirHash().get(currentDirKey);
	}
	
	
	

	public static String getNearLineDir(){
		return (String)getHomeDirHash().get(nearlineDirKey);
	}
	
	
}
