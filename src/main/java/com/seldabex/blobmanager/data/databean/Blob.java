package com.seldabex.blobmanager.data.databean;

import com.seldabex.blobmanager.exceptions.BlobException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

/**
 * This class represents a blob. Not to be confused with BlobMetadata.
 */
public class Blob extends AbstractDataBean {

    // Legal expiration policies for blobs
    public static final String EXPIRE_14DAYS = "14d";
    public static final String EXPIRE_30DAYS = "30d";
    public static final String EXPIRE_NO_VERSIONS = "nv";
    public static final String EXPIRE_DEFAULT = "default";

    private String id; // The internal blob id
    private String name; // The external blob name
    private long version; // The version of the blob
    private String type;
    private String transactionId;
    private Date createTime;
    private String location; // Where the blob is located
    private String remarks; // Remarks - textual comments
    private String status; // The status of the blob
    private String expiryPolicy; // The expiration policy of the blob

    /**
     * Instantiates a new blob.
     */
    public Blob() {
    }

    /**
     * Maps the columns of a BLOBS row. Location and expiry policy are not read and stay null.
     */
    public Blob(ResultSet resultSet) throws SQLException {
        this.id = resultSet.getString("BLOBID");
        this.name = resultSet.getString("BLOBNAME");
        this.version = resultSet.getLong("BLOBVERSION");
        this.type = resultSet.getString("BLOBTYPE");
        this.remarks = resultSet.getString("REMARKS");
        this.status = resultSet.getString("STATUS");
        this.transactionId = resultSet.getString("TRANSACTIONID");
        // A null CREATETIME throws NullPointerException here, because getTime is called without a
        // check.
        this.createTime = new Date(resultSet.getTimestamp("CREATETIME").getTime());
        // TODO...fill the rest of these properties in...
    }

    /**
     * Gets the blob id.
     *
     */
    public String getId() {
        return this.id;
    }

    /**
     * Sets the blob id.
     */
    public void setId(String blobId) {
        this.id = blobId;
    }

    /**
     * Gets the blob name.
     *
     */
    public String getName() {
        return this.name;
    }

    /**
     * Sets the blob name.
     */
    public void setName(String blobName) {
        this.name = blobName;
    }

    /**
     * Gets the blob type.
     *
     */
    public String getType() {
        return this.type;
    }

    /**
     * Sets the blob type.
     */
    public void setType(String blobType) {
        this.type = blobType;
    }

    /**
     * Gets the blob version.
     *
     */
    public long getVersion() {
        return this.version;
    }

    /**
     * Sets the blob version.
     */
    public void setVersion(long blobVersion) {
        this.version = blobVersion;
    }

    /**
     * Gets the time the blob was created.
     *
     */
    public Date getCreateTime() {
        return this.createTime;
    }

    /**
     * Sets the time the blob was created.
     */
    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    /**
     * Gets the location of the blob.
     *
     */
    public String getLocation() {
        return this.location;
    }

    /**
     * Sets the location of the blob.
     */
    public void setLocation(String location) {
        this.location = location;
    }

    /**
     * Returns any remarks about this blob.
     *
     */
    public String getRemarks() {
        return this.remarks;
    }

    /**
     * Sets any remarks associated with the blob.
     */
    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    /**
     * Returns the status of the blob transaction.
     *
     */
    public String getStatus() {
        return this.status;
    }

    /**
     * Sets the blob status.
     */
    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Returns the Transaction id of the blob.
     *
     */
    public String getTransactionId() {
        return this.transactionId;
    }

    /**
     * Sets the transaction id.
     */
    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    /**
     * Returns the expiration policy of the blob.
     *
     */
    public String getExpiryPolicy() {
        return this.expiryPolicy;
    }

    /**
     * Sets the expiration policy of the blob.
     */
    public void setExpiryPolicy(String expiryPolicy) throws BlobException {

        // Null is permitted
        if (expiryPolicy != null && !expiryPolicy.equals(Blob.EXPIRE_14DAYS)
                && !expiryPolicy.equals(Blob.EXPIRE_30DAYS)
                && !expiryPolicy.equals(Blob.EXPIRE_DEFAULT)
                && !expiryPolicy.equals(Blob.EXPIRE_NO_VERSIONS)) {
            throw new BlobException("Unsupported expiration policy.");
        }

        this.expiryPolicy = expiryPolicy;
    }
}
