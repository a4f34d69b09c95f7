/*
 * Resolves an environment name and a storage type (file or blobdata) from system properties,
 * falling back to defaults in BlobManager.properties. It then lazily builds the host base URL and
 * a JDBC connection from properties keyed by "<env>.<type>". The properties are loaded once into a
 * static object shared by every instance, while env, type, URL and connection belong to each
 * instance. Values set through the setters win, because the getters read configuration only while
 * the field is null, or blank for the URL.
 */
package com.seldabex.blobmanager;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

public class BlobManagerConfiguration {

	/**
	 * Shared by all instances and filled once when the class initialises.
	 */
	private static Properties config = new Properties();
	private String hostBaseURL;
	private Connection conn;
	private String env;
	private String type;


	static {
		try (InputStream in = BlobManagerConfiguration.class
				.getResourceAsStream("/BlobManager.properties")) {
			config.load(in);
		} catch (IOException e) {
			// A load failure is only printed, which leaves config without entries.
			e.printStackTrace();
		}
	}

	public BlobManagerConfiguration() {
		String default_env = config.getProperty("default.env");
		String default_type = config.getProperty("default.blob.source");
		// The system.environment property overrides default.env, and system.filepath overrides
		// default.blob.source. Both results are trimmed and lower-cased, so " QA " becomes "qa" in
		// every key built below.
		env = (System.getProperty("system.environment", default_env)).trim().toLowerCase();
		type = (System.getProperty("system.filepath", default_type)).trim().toLowerCase();

		// Boolean-style values are accepted besides the names: "true" or "file" gives file,
		// "false" or "blobdata" gives blobdata, and anything else also ends as file.
		if(type.equals("true") || type.equals("file")){
			type="file";
		}
		else if(type.equals("false") || type.equals("blobdata")){
			type="blobdata";
		}
		else{
			type="file";
		}

		System.out.println("BlobManagerConfiguration() ***ENV=" + env);
		System.out.println("BlobManagerConfiguration() ***Storage Type=" + type);
	}

	public void setHostBaseURL(String hostBaseURL) {
		this.hostBaseURL = hostBaseURL;
	}
	
	public String getHostBaseURL() {
		// With env qa and type file, a null or blank URL is read from qa.file.blobhost.baseurl and
		// cached in the field.
		if (hostBaseURL == null || hostBaseURL.trim().equals("")) {
			String prefix = env + "." + type;
			hostBaseURL = config.getProperty( prefix + ".blobhost.baseurl").trim();
		}
		return hostBaseURL;
	}

	public Connection getConn() {
		// The connection is opened once and cached with autocommit off, so callers must commit or
		// roll back. If the driver or connection fails, the error is printed and null is returned,
		// and the next call tries again.
		if (conn == null) {

			String prefix = env + "." + type;
			String driver = config.getProperty(prefix + ".db.driver")
					.trim();
			String url = config.getProperty(prefix + ".db.url")
					.trim();
			String user = config.getProperty(prefix + ".db.user")
					.trim();
			String pass = config
					.getProperty(prefix + ".db.pass").trim();

			try {
				Class.forName(driver);
				conn = DriverManager.getConnection(url, user, pass);
				conn.setAutoCommit(false);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return conn;
	}

	public void setConn(Connection conn) {
		this.conn = conn;
	}	
	
	public String getEnv() {
		return env;
	}

	public String getType(){
		return type;
	}

	public boolean isBlobData(){
		return type.equalsIgnoreCase("blobdata");
	}

	/**
	 * Only type changes here; a URL or connection already cached under the old type is kept.
	 */
	public void setBlobData(boolean isBlobData){
		if(isBlobData){
			type = "blobdata";
		}
		else{
			type = "file";
		}
	}
}
