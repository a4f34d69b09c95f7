/*
 * Stores binary content with a name, a version and key/value metadata, and reads it back, through
 * a JDBC connection kept in a configuration object. Content goes either into the BLOBDATA column
 * or, when the blobData flag is off, into a file under a home directory. That file sits at a
 * two-level path derived from the id, with the metadata also written to a properties file beside
 * it. Every public store overload ends in one private store, which assigns a new id, the next
 * version for the name and the type, turns off autocommit, inserts the blob row and its metadata
 * rows, then commits or rolls back. Lookups go by id, by name (newest version), by name plus
 * version, or by metadata pairs that must all match.
 */
package com.seldabex.blobmanager;

import com.seldabex.blobmanager.data.databean.Blob;
import com.seldabex.blobmanager.exceptions.BlobException;
import com.seldabex.blobmanager.utils.HomeDirectoryLoader;
import com.seldabex.blobmanager.utils.KeywordSorter;
import com.seldabex.blobmanager.utils.SimpleUUIDGen;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.log4j.Logger;

public class BlobManager {

	/**
	 * Size of the read buffer in copyStream; content of any length is copied in chunks of at most
	 * this many bytes.
	 */
	public static final int DEFAULT_BUFFER_SIZE = 1024;

	private static final Logger LOG = Logger.getLogger(BlobManager.class);

	/**
	 * Holds the JDBC connection, the host base URL and the flag choosing column or file storage;
	 * every database and storage method reads from it, so the setters change the behaviour of all
	 * later calls on this instance.
	 */
	private final BlobManagerConfiguration bmConfig;

	/**
	 * Supplies both the new blob ids and the names given to blobs stored without one.
	 */
	private final SimpleUUIDGen uuidGenerator;
	
	/**
	 * Suffix of the metadata side file written next to a file-stored blob, giving names like
	 * <id>.blobman.properties in the same directory.
	 */
	private final String propFileExtension = "blobman.properties";

	// constructor
	public BlobManager() {
		// Each instance starts with its own configuration, so a connection must be supplied
		// through setConnection before any database call.
		uuidGenerator = new SimpleUUIDGen();
		bmConfig = new BlobManagerConfiguration();
	}

	/* 
	 * Getters by metadata
	 */


	public Blob getBlobByMetadata(BlobMetadata meta)throws BlobException {
		// Returns the first element of getBlobsByMetadata's result, which is ordered by creation
		// time descending, so the newest match wins; null when nothing matches.
		LOG.debug("getBlobByMetadata invoked from getBlobsByMeta " + meta);
		// Checked here because getBlobsByMetadata calls meta.keySet() without a null check.
		if(meta == null){
			throw new BlobException("ERROR metaData not present");
		}
		Blob blob = null;
		//get blobs (should be only one with one name but make sure of that)
		Set blobs = getBlobsByMetadata(meta);
		String blobName = null;
		if(blobs != null && blobs.size() > 0 ) {
			Iterator it = blobs.iterator();
			Blob thisBlob = (Blob) it.next();
			blobName = thisBlob.getName();
			LOG.debug("blobname= "+ blobName);
			// The remaining matches are only scanned to log when they carry a different name; they
			// do not change the result.
			while(it.hasNext()) {
				if(!((Blob) it.next()).getName().equals(blobName))
					LOG.debug("Multiple names found for metadata "+ meta.toString() );
			}
			//first blob found, or null
			blob = thisBlob;
		}		
		return blob;
	}

	/**
	 * Builds one query whose derived table holds the ids matching every key/value pair, then joins
	 * it to BLOBS. Each pair adds a subquery on BLOBMETADATA, and each subquery but the last ends
	 * with an IN that opens the next, so the pairs are intersected. For keys a, b, c the shape is
	 * select ... where KEYWD=? and VAL=? and BLOBID IN (select ... and BLOBID IN (select ...)),
	 * with the brackets closed afterwards.
	 */
	public Set getBlobsByMetadata(BlobMetadata meta)throws BlobException {
		LOG.debug("getBlobsByMetadata invoked - meta = " + meta);
		//iterate through properties to print - for debug
		Set keyset = meta.keySet();

		Set results = new LinkedHashSet();
		
		String sql = "select b.BLOBID, blobname, blobversion, blobtype, transactionid, createtime, " +
		"status, remarks FROM (";
		// from/where
		Iterator iter = keyset.iterator();
		int i = 0;

		while(iter.hasNext()) {
			i++;
			String key = (String) iter.next();
			String value = meta.get(key);
			LOG.debug(" meta: (" + key + ","  + value + ")");
			sql  = sql + " select BLOBMETADATA.BLOBID from "+
			" BLOBMETADATA " +
			" where " +
			" KEYWD= ? and VAL= ? ";
			if(iter.hasNext())
				sql +=  " and BLOBMETADATA.BLOBID IN (\n\t "; 
		}

		// One bracket closes each IN opened above: i-1 of them for i keys, so two for three keys.
		// The bracket of the outer FROM is closed next.
		for(int j = 0; j < i-1; j++) {
			sql = sql + " ) \n ";
		}
		// Newest rows come first, and the LinkedHashSet keeps that order for callers.
		sql = sql + ") b "+
		"join BLOBS on (b.BLOBID = BLOBS.BLOBID) " +
		" order by BLOBS.CREATETIME desc";
		LOG.debug(sql);

		try {
			//sort the keywords
			KeywordSorter sorter = new KeywordSorter(getConnection());
			// Because every nesting level must match, binding the pairs in sorted order rather
			// than map order selects the same rows.
			String[] sortedKeys = sorter.sort(meta.keySet().iterator());

			PreparedStatement ps = getConnection().prepareStatement(sql);
			//set the PreparedStatement vars
			// Placeholders come in KEYWD/VAL pairs, so key n binds to positions 2n+1 and 2n+2. The
			// keys are bound in sorted order, so the sorter must return every key of meta exactly
			// once.
			for (int j = 0; j < sortedKeys.length*2; j+=2) {
				ps.setString(j+1, sortedKeys[j/2]);
				ps.setString(j+2, meta.get(sortedKeys[j/2]));
			}

			//execute
			ResultSet rs = ps.executeQuery();

			//process
			ResultSetMetaData md = rs.getMetaData();
			int count = md.getColumnCount();
			// Every column of each row is logged before the row is turned into a Blob.
			while(rs.next()) {
				for(int num = 1; num <= count; num++) {
					String columnValue = rs.getString(num);
					LOG.debug(columnValue);
				}
				Blob blob = new Blob(rs);
				results.add(blob);
			}

			//close this stuff
			rs.close();
			ps.close();

			// On an SQLException the stack trace is printed and the exception is wrapped in a
			// BlobException.
			return results;

		} catch (SQLException e) {
			e.printStackTrace();
			throw new BlobException(e);
		}
	}

	/*
	 * GET METADATA FOR A BLOB
	 */
	public Blob getById(String blobId) throws BlobException {
		// Returns null when no row has this id; the try block closes the statement, and with it
		// the result set.
		LOG.debug("getById invoked - blobId = " + blobId );
		// The toUpperCase call binds only to the last literal; the lower-case names in the other
		// literals still match because unquoted SQL identifiers are case-insensitive.
		String sql = "select blobid, blobname, blobversion, " +
		"blobtype, transactionid, createtime, status, remarks " +
		"from blobs where blobid = ? ".toUpperCase();
		LOG.debug( sql + " -- " + blobId);
		try (PreparedStatement ps = getConnection().prepareStatement(sql)) {
			ps.setString(1, blobId);
			ResultSet rs = ps.executeQuery();	
			if(!rs.next()){
				return null;
			}
			return new Blob(rs);
		} catch (SQLException e) {
			throw new BlobException("Error during database operation.  Could not find specified item. " + e.getMessage());
		}
	}

	public Blob getByName(String blobName) throws BlobException {
		LOG.debug("getByName invoked - name = " + blobName);
		// Sorting by version descending makes the first row the highest version of the name, and
		// that row is the one returned.
		String sql = "select blobid, blobname, blobversion, " +
		"blobtype, transactionid, createtime,  status, remarks " +
		"from blobs where blobName = ? ORDER BY blobversion DESC".toUpperCase();
		LOG.debug( sql + " -- " + blobName);
		try (PreparedStatement ps = getConnection().prepareStatement(sql)) {
			ps.setString(1, blobName);
			ResultSet rs = ps.executeQuery();	
			if(!rs.next()){
				return null;
			}
			return new Blob(rs);
		} catch (SQLException e) {
			throw new BlobException("Error during database operation.  Could not find specified item. " + e.getMessage());
		}
	}

	/**
	 * Resolves a name to the id of its highest version; retrieveOriginalByName relies on this to
	 * serve the newest content.
	 */
	public String getIdFromName(String blobName) throws BlobException {
		String sql = "SELECT blobid from blobs where blobName = ? order by blobversion desc".
		toUpperCase();		    
		try (PreparedStatement ps = getConnection().prepareStatement(sql)) {
			ps.setString(1, blobName);   		    
			ResultSet rs = ps.executeQuery();
			rs.next();
			return rs.getString(1);
		} catch (SQLException e) {
			throw new BlobException("Error during database operation.  Requested item was not found." + e.getMessage());
		} 	    
	}

	/**
	 * Looks up the exact version; the version is bound as a string, so 3 is sent as "3".
	 */
	public String getIdFromName(String blobName, long version) throws BlobException {
		String sql = "SELECT blobid from blobs where blobName = ? and blobversion = ?".
		toUpperCase();		    
		try (PreparedStatement ps = getConnection().prepareStatement(sql)) {
			ps.setString(1, blobName);
			ps.setString(2, String.valueOf(version));
			ResultSet resultSet = ps.executeQuery();
			resultSet.next();
			return resultSet.getString(1);
		} catch (SQLException e) {
			throw new BlobException("Error during database operation.  Requested item was not found." + e.getMessage());
		} 	    
	}


	/*
	 * Get metadata
	 */

	public BlobMetadata getMetadata(Blob blob) throws BlobException {		
		// Rebuilds the key/value map from the BLOBMETADATA rows of the blob's id. A blob with no
		// rows yields an empty BlobMetadata, and blob itself must not be null.
		LOG.debug("getMetadata invoked - blob = " + blob);
		String sql = ("SELECT blobid, keywd, val FROM " +
		" blobmetadata " +
		" where " +
		"blobid = ? ").toUpperCase();		
		BlobMetadata meta = new BlobMetadata();
		try {
			PreparedStatement ps = getConnection().prepareStatement(sql);
			ps.setString(1, blob.getId());
			ResultSet rs = ps.executeQuery();

			while(rs.next()) {
				meta.put(rs.getString("keywd"), rs.getString("val"));
			}

			rs.close();
			ps.close();

			return meta;

		} catch (SQLException e) {
			throw new BlobException(e);
		}

	}

	/**
	 * Copies until read returns -1 and returns the number of bytes written; a read of zero bytes
	 * writes nothing and the loop goes on. Neither stream is closed or flushed here, so the caller
	 * keeps ownership of both.
	 */
	public static int copyStream( InputStream sourceStream, OutputStream destinationStream ) throws IOException {
		// copy the source stream to destination stream
		int bytes = 0;
		int byteCount = 0;
		byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
		do {
			bytes = sourceStream.read( buffer, 0, buffer.length );
			if(bytes > 0) {
				destinationStream.write( buffer, 0, bytes );
				byteCount += bytes;
			}
		} while( bytes >= 0 );
		return byteCount;
	}

	/*
	 * INSTANCE VARIABLES
	 */

	public void setConnection(Connection conn) {
		bmConfig.setConn(conn);
	}
	/**
	 * Returns whatever was last set, possibly null; store checks for null before it starts.
	 */
	public Connection getConnection() {
		return bmConfig.getConn();
	}
	public void setHostBaseURL(String hostBaseURL) {
		bmConfig.setHostBaseURL(hostBaseURL);
	}
	public String getHostBaseURL() {
		return bmConfig.getHostBaseURL();
	}
	public boolean isBlobData() {
		return bmConfig.isBlobData();
	}
	public void setBlobData(boolean isBlobData) {
		bmConfig.setBlobData(isBlobData);
	}

	/*
	 * HELPER METHODS
	 */

	public String retrieveHostedUrlById(String blobId) {
		// Id URLs put an underscore before the id, while name URLs use the name directly: with
		// base B/ and id 42 this gives B/file/_42. No separator is added after the base, so the
		// base must end with one.
		String url = getHostBaseURL() + "file/" + "_" + blobId;
		LOG.info("retrieveURL " + url);
		return url;
	}

	public String retrieveHostedUrlByName(String blobName) {
		String url = getHostBaseURL() + "file/" + blobName;
		LOG.info("retrieveURL " + url);
		return url;
	}

	public String retrieveHostedUrlByName(String blobName, long version) throws BlobException {
		// Unlike the other two URL helpers, this one queries the database to turn the name and
		// version into an id.
		String id = getIdFromName(blobName, version);
		String url = getHostBaseURL() + "file/" + "_" + id;
		LOG.info("retrieveURL " + url);
		return url;
	}

	public InputStream retrieveOriginalById(String blobId) throws BlobException {
		String sql = ("SELECT blobdata from blobs " +
		"WHERE blobid = ? ").toUpperCase();		    
		try {
			// The flag decides whether content is read from the BLOBDATA column or from a file, so
			// it must match the mode in effect when the blob was stored.
			if(isBlobData()) {
				PreparedStatement ps = getConnection().prepareStatement(sql);		    
				ps.setString(1, blobId);   		    
				ResultSet rs = ps.executeQuery();
				rs.next();
				return rs.getBlob(1).getBinaryStream();
			}else {				
				// Home directories are tried in list order and the first one holding the file
				// wins, so a blob written under any of them is found.
				ArrayList homeDirArr = HomeDirectoryLoader.getHomeDirArr();
				for(int i = 0; i < homeDirArr.size(); i++){
					String storePath = (String)homeDirArr.get(i) + getStorePath(blobId) + File.separator + blobId;
					LOG.debug("BlobManager : retrieveOriginalById : storePath : " + storePath);
					if (isFilePresent(storePath)){
						return new FileInputStream(storePath);
					}
				}
				// Null, not an exception, signals that no home directory holds the file.
				return null; //"blob is not there in any of the HomeDirs"
			}
		} catch (SQLException e) {
			throw new BlobException("Error during database operation.  Requested item was not found." + e.getMessage());
		} catch (FileNotFoundException e) {
			throw new BlobException("File not found" + e.getMessage());
		}
	}

	public InputStream retrieveOriginalByName(String blobName) throws BlobException {
		// Resolves the id of the newest version first, then reads by id.
		return retrieveOriginalById(getIdFromName(blobName)); 
	}

	public InputStream retrieveOriginalByName(String blobName, long version) throws BlobException {
		return retrieveOriginalById(getIdFromName(blobName, version)); 
	}

	/*
	 * STORE A BLOB TO DATABASE
	 */

	/*
	 * Store Blob from InputStream
	 */

	public Blob store(InputStream in, String name, BlobMetadata meta, String blobType, String transactionId, String expiryPolicy) 
	throws BlobException {
		// The public InputStream overloads pass a null file, so the private store takes the
		// content from the stream.
		return store(null, in, name, meta, blobType, transactionId, expiryPolicy);
	}

	/**
	 * Each shorter overload fills the missing name, metadata, transaction id and expiry policy
	 * with null and ends in the full stream version.
	 */
	public Blob store(InputStream in, String blobType) throws BlobException {
		return store(in, null /* meta */, blobType, null /* transaction id */, null /* expiry policy */ );
	}

	public Blob store(InputStream in, String name, String blobType) throws BlobException {
		return store(in, name, null /* meta */, blobType, null /* transactionid */, null );
	}

	public Blob store(InputStream in, BlobMetadata meta, String blobType) throws BlobException {
		return store(in, null /*name*/, meta, blobType, null /* transaction id*/, null );
	}

	public Blob store(InputStream in, BlobMetadata meta, String blobType,
			String transactionId, String expiryPolicy) throws BlobException {
		return store(in, null /* name */, meta, blobType, transactionId, expiryPolicy);
	}

	public Blob store(InputStream in, String name, BlobMetadata meta, String blobType) 
	throws BlobException {
		return store(in, name, meta, blobType, null, null);
	}

	/*
	 * store Blob from File
	 */

	public Blob store(File file, String name, BlobMetadata meta, String transactionId, String expiryPolicy) 
	throws BlobException {
		LOG.debug("store (file, name, meta, transId) invoked");
		LOG.debug("file = " + file.getName());
		LOG.debug("name = " + name);
		LOG.debug("meta = " + meta);
		LOG.debug("transId = " + transactionId);
		// The type is whatever follows the last dot: photo.jpg gives jpg and a.tar.gz gives gz,
		// while a name with no dot yields an empty type.
		String fileName = file.getName();
		//get type from the file extension
		String type = (fileName.substring( (fileName.lastIndexOf(".")==-1) ? fileName.length() : fileName.lastIndexOf(".") + 1));
		LOG.debug("type (based on file extension) = " + type);

		// Passes a null stream so that the private store reads from the file.
		return store(file, null  /* IS */, name, meta, type, transactionId, expiryPolicy);
	}

	public Blob store(File file) throws BlobException {
		return store(file, null /* name */, null /* meta */, null /* transactionid */, null );
	}

	public Blob store(File file, String name) throws BlobException {
		return store(file, name, null /* meta */, null /* transactionId */, null );
	}

	public Blob store(File file, BlobMetadata meta) throws BlobException {
		return store(file, null /* name */, meta, null /* transactionId */, null );
	}


	public Blob store(File file, BlobMetadata meta,
			String transactionId, String expiryPolicy) throws BlobException {
		return store(file, null /* name */, meta, transactionId, expiryPolicy);
	}

	public Blob store(File file, String name, BlobMetadata meta) throws BlobException {
		return store(file, name, meta, null /* transactionId */, null );
	}	


	/*
	 * Id and name generation
	 */

	private String generateFilename(String id, String blobType) {
		// Joins id and type with a dot; the result is kept as the blob's location.
		return id + "." + blobType;
	}

	private String generateId()  {
		return uuidGenerator.nextUUID();
	}

	private String generateName()  {
		return uuidGenerator.nextUUID();
	}

	private void insertBlobIntoDB(Blob blob, File f, BlobMetadata meta) throws IOException, BlobException {
		// The column list and placeholder count depend on the storage mode: eight values for file
		// storage, and nine, including BLOBDATA, when content goes into the column.
		String sql = new StringBuilder().
		append("INSERT INTO blobs          (blobid, blobname, blobversion, blobtype, transactionid, status, remarks, expirypolicy").
		append(isBlobData()? ", blobdata" : "").append(")").
		append("     values").
		append("        ( ?, ?, ?, ?, ?, ?, ?, ?").
		append(isBlobData()? ", ?":"").append(" )").toString();
		
		String storePath = "";
		String propStorePath = "";
		// Read by the copy below, or by the driver when the row is inserted; closed at the end.
		InputStream fileIn = new FileInputStream(f);
		
		// The stream opened above is closed in the finally block on every path, failures included.
		try {
			PreparedStatement ps = getConnection().prepareStatement(sql.toUpperCase());
			ps.setString(1, blob.getId());
			ps.setString(2, blob.getName());
			ps.setLong(3, blob.getVersion());
			ps.setString(4, blob.getType());
			ps.setString(5, blob.getTransactionId());
			ps.setString(6, blob.getStatus());
			ps.setString(7, blob.getRemarks());
			// A blob without an expiry policy is stored with Blob.EXPIRE_DEFAULT.
			ps.setString(8,(blob.getExpiryPolicy() == null)?Blob.EXPIRE_DEFAULT:blob.getExpiryPolicy());
			if(isBlobData()) {
				// The driver reads the stream when the statement executes, so fileIn must stay
				// open until executeUpdate; the file length is cast to int.
				ps.setBinaryStream(9, fileIn, (int) f.length());
			}else {
				String currentHomeDirPath = HomeDirectoryLoader.getCurrentDir();
				// The data file goes under the current home directory at the two-level path
				// derived from the id and is named by the bare id; getRelativeDir creates the home
				// directory first.
				storePath = getRelativeDir(currentHomeDirPath) + getStorePath(blob.getId()) + File.separator + blob.getId();
				LOG.debug("BlobManager : insertBlobIntoDB f : storePath :" + storePath);
				File file = new File(storePath);
				// Only the parent directories are made here; FileOutputStream creates or
				// overwrites the file itself.
				if (!file.exists()){
					file.getParentFile().mkdirs();
				}
				try (FileOutputStream fos = new FileOutputStream(storePath)) {
					copyStream(fileIn, fos);
					fos.flush();
				}
				
				//write Meta data to property file if the property file doesn't exists
				propStorePath = currentHomeDirPath + getStorePath(blob.getId()) + File.separator + blob.getId() + "." + propFileExtension;
				LOG.debug("BlobManager : insertBlobIntoDB : propStorePath :" + propStorePath);
				File propFile = new File(propStorePath);

				// An existing property file is left untouched, and nothing is written when meta is
				// null; each key becomes one key=value line.
				if (! propFile.exists() && meta != null ){
					propFile.createNewFile();
					BufferedWriter out = new BufferedWriter(new FileWriter(propStorePath));
					Set keys = meta.keySet();
	        			Iterator keyIter = keys.iterator();
	        			while(keyIter.hasNext()) {
	                			String key = (String) keyIter.next();
	                			String value = meta.get(key);
	                			out.append(key + "=" + value);
	                			out.append("\n");
	        			}
					out.close();
				}	
			}
			// The insert runs inside the caller's transaction and becomes permanent only through
			// the commit in store.
			ps.executeUpdate();
			ps.close();
		} catch (SQLException e) {
			/* If the filesystem store operation is succeeded but the DB insertion has failed,
			 * remove the file from File system and throw the exception */
			File file = new File(storePath);
			if (file.exists()){
				file.delete();
			}
			// The property file is deleted whenever one exists at this path, even if this call did
			// not create it.
			File propFile = new File(propStorePath);
			if (propFile.exists()) {
				propFile.delete();
			}
			throw new BlobException(e);
		} finally {
			fileIn.close();
		}
	}

	/**
	 * Follows the same steps as the File version, except that column mode reads the whole stream
	 * into memory and binds it with setBytes, and the stream is neither opened nor closed here.
	 */
	private void insertBlobIntoDB(Blob blob, InputStream is, BlobMetadata meta) throws IOException, BlobException {
		String sql = new StringBuilder().
		append("INSERT INTO blobs          (blobid, blobname, blobversion, blobtype, transactionid, status, remarks, expirypolicy").
		append(isBlobData()? ", blobdata" : "").append(")").
		append("     values").
		append("        ( ?, ?, ?, ?, ?, ?, ?, ?").
		append(isBlobData()? ", ?":"").append(" )").toString();
		
		String storePath = "";
		String propStorePath = "";
		try {
			PreparedStatement ps = getConnection().prepareStatement(sql.toUpperCase());
			ps.setString(1, blob.getId());
			ps.setString(2, blob.getName());
			ps.setLong(3, blob.getVersion());
			ps.setString(4, blob.getType());
			ps.setString(5, blob.getTransactionId());
			ps.setString(6, blob.getStatus());
			ps.setString(7, blob.getRemarks());
			ps.setString(8,(blob.getExpiryPolicy() == null)?Blob.EXPIRE_DEFAULT:blob.getExpiryPolicy());
			if(isBlobData()) {
				//buffer the stream into a byte array for the blob column
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				copyStream(is, baos);
				ps.setBytes(9, baos.toByteArray());
			}else {
				String currentHomeDirPath = HomeDirectoryLoader.getCurrentDir();
				storePath = getRelativeDir(currentHomeDirPath) + getStorePath(blob.getId()) + File.separator + blob.getId();
				LOG.debug("BlobManager : insertBlobIntoDB is : storePath :" + storePath);
				File file = new File(storePath);
				if (!file.exists()){
					file.getParentFile().mkdirs();
				}
				try (FileOutputStream fos = new FileOutputStream(storePath)) {
					copyStream(is, fos);
					fos.flush();
				}
				
				//write Meta data to property file if the property file doesn't exists
				propStorePath = currentHomeDirPath + getStorePath(blob.getId()) + File.separator + blob.getId() + "." + propFileExtension;
				LOG.debug("BlobManager : insertBlobIntoDB : propStorePath :" + propStorePath);
				File propFile = new File(propStorePath);

				if (! propFile.exists() && meta != null ){
					propFile.createNewFile();
					BufferedWriter out = new BufferedWriter(new FileWriter(propStorePath));
					Set keys = meta.keySet();
	        			Iterator keyIter = keys.iterator();
	        			while(keyIter.hasNext()) {
	                			String key = (String) keyIter.next();
	                			String value = meta.get(key);
	                			out.append(key + "=" + value);
	                			out.append("\n");
	        			}
					out.close();
				}	
			}
			ps.executeUpdate();
			ps.close();
		} catch (SQLException e) {
			/* If the filesystem store operation is succeeded but 
			 * the DB insertion has failed, remove the file from File system and 
			 * throw the exception */
			File file = new File(storePath);
			if (file.exists()){
				file.delete();
			}
			File propFile = new File(propStorePath);
			if (propFile.exists()) {
				propFile.delete();
			}
			throw new BlobException(e);
		}

	}
	/**
	 * Creates the directory and any missing parents, then returns the path unchanged.
	 */
	private String getRelativeDir(String filepath){
		new File(filepath).mkdirs();
		return filepath;
	}
	private void insertMetadataIntoDB(Blob blob, BlobMetadata meta)
	throws BlobException {
		// A null map adds no rows; otherwise one statement is reused and executed once per key,
		// all within the caller's transaction.
		if( meta != null) {
			String sql = ("INSERT into blobmetadata ( blobid, keywd, val ) " +
			"VALUES ( ?, ?, ?  )").toUpperCase();
			PreparedStatement ps = null;
			try {
				ps = getConnection().prepareStatement(sql);
				Set keys = meta.keySet();
				Iterator keyIter = keys.iterator();
				while(keyIter.hasNext()) {
					String key = (String) keyIter.next();
					String value = meta.get(key);
					LOG.debug(" meta: (" + key + "," + value + ")");
					ps.setString(1, blob.getId());
					ps.setString(2, key);
					ps.setString(3, value);
					ps.executeUpdate();
				}
				ps.close();
			} catch (SQLException e) {
				throw new BlobException(e);
			}
		}
	}


	/**
	 * Returns 0 for a null name or a name with no stored versions, else the highest stored version
	 * plus one: versions 0, 1 and 2 give rows 1, 2 and 3, ordered so that 3 comes first.
	 */
	private long nextVersion(String name) throws SQLException {
		if (name == null){
			return 0L;
		}
		String sql = "SELECT blobversion + 1 as A FROM blobs where blobname = ? ORDER BY A DESC".toUpperCase();
		try (PreparedStatement ps = getConnection().prepareStatement(sql)) {
			ps.setString(1, name);
			ResultSet rs = ps.executeQuery();
			if(rs.next()) {
				return rs.getLong(1);
			}else {
				return 0L;
			}
		}
	}

	/**
	 * Every public store ends here. The connection is checked, then a fresh id and the next
	 * version are assigned, a name is generated when none is given, and the type is mapped to an
	 * extension that also forms the location. Autocommit is then turned off so that the blob row
	 * and its metadata rows commit or roll back together; it stays off after the call.
	 */
	private Blob store(File file, InputStream in, String name, BlobMetadata meta, String blobType,
			String transactionId, String expiryPolicy)
	throws BlobException {
		LOG.debug("store invoked");
		LOG.debug("in = " + ((in==null) ? -1 : in.hashCode()));
		LOG.debug("name = " + name);
		LOG.debug("meta = " + meta);
		LOG.debug("type = " + blobType);
		LOG.debug("transId = " + transactionId);
		Blob blob = null;

		//check connection
		if (getConnection() == null) {
			throw new BlobException("Error, connection not present, " +
			"please establish JDBC connection with setConnection.");
		}

		try {
			//create a Blob
			blob = new Blob();
			String blobId = generateId();
			blob.setId(blobId);
			// The version is computed from the caller's name before any generated name is set, so
			// a blob stored without a name always gets version 0.
			blob.setVersion(nextVersion(name));
			if(name == null){
				//if the blob name is null, create a name
				blob.setName(generateName());
			}else {
				//if the blob name is not null, set the name.
				blob.setName(name);
			}			
			blob.setExpiryPolicy(expiryPolicy);
			String fileExt = BlobManagerTypeUtil.getExtFromType(blobType);			
			blob.setType(fileExt);
			blob.setTransactionId(transactionId);
			String filename = generateFilename(blob.getId(), fileExt);
			blob.setLocation(filename);

			//begin transaction
			getConnection().setAutoCommit(false);

			//Insert the blob from the file if given, otherwise from the stream
			if(file != null) insertBlobIntoDB(blob, file,meta);			
			else insertBlobIntoDB(blob, in,meta);

			//check metadata and insert if there
			insertMetadataIntoDB(blob, meta);

			LOG.info("stored " + blob);

			//COMMIT
			getConnection().commit();
			// The SQL, IO and insert error paths below roll back. When the rollback itself fails,
			// the original error message is still the one reported.
			return blob;
		} catch (SQLException e) {
			e.printStackTrace();			
			try {
				getConnection().rollback();
			} catch (SQLException e1) {
				throw new BlobException("Error during database operation: " + e.getMessage());
			}
			throw new BlobException("Error during database operation: " + e.getMessage());
		} catch (IOException e) {
			try {
				getConnection().rollback();
			} catch (SQLException e1) {
				throw new BlobException("Error during IO operation: " + e.getMessage());
			}
			throw new BlobException("Error during IO operation: " + e.getMessage());
		} catch (BlobException e) {
			try {
				getConnection().rollback();
			} catch (SQLException e1) {
				throw e;
			}
			throw e;
		}
	}
	
	/**
	 * Maps an id to a path of two numeric directory levels. The id's bytes are read as a signed
	 * big-endian number and cut to its low 64 bits, and the last six decimal digits are split into
	 * two levels of up to three digits each. For the id "A", which is byte 65 in an
	 * ASCII-compatible charset, the path is /0/65 with the platform separator.
	 */
	public String getStorePath(String blobid){
		// getBytes uses the platform default charset, so an id maps to the same path only on
		// systems sharing that charset.
		byte[] byteUUID = blobid.getBytes();
		BigInteger big = new BigInteger(byteUUID);
		long idLong = big.longValue();
		// The long can be negative and Java's remainder keeps the sign, so levels such as -12 can
		// appear in the path.
		long remainder = idLong%1000000;
		long firstLevel = remainder/1000;
		long secondLevel = remainder%1000;		
		String storePath = File.separator + firstLevel + File.separator + secondLevel;
		LOG.debug("BlobManager : getStorePath :" + storePath);
		return storePath;
	}
	
	/**
	 * Only existence is checked, so a directory at this path also counts as present.
	 */
	private boolean isFilePresent(String url){
		File file = new File(url);
		return file.exists();
	}

}
