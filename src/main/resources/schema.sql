-- Schema of the BlobManager database (HSQLDB).

-- Write each commit at once, so a program that ends without a shutdown keeps its work.
SET FILES WRITE DELAY FALSE;

CREATE TABLE BLOBS (
    BLOBID        VARCHAR(64) PRIMARY KEY,
    BLOBNAME      VARCHAR(255) NOT NULL,
    BLOBVERSION   BIGINT NOT NULL,
    BLOBTYPE      VARCHAR(16),
    TRANSACTIONID VARCHAR(64),
    CREATETIME    TIMESTAMP DEFAULT CURRENT_TIMESTAMP NOT NULL,
    STATUS        VARCHAR(32),
    REMARKS       VARCHAR(1024),
    EXPIRYPOLICY  VARCHAR(16),
    BLOBDATA      BLOB,
    UNIQUE (BLOBNAME, BLOBVERSION)
);

CREATE TABLE BLOBMETADATA (
    BLOBID VARCHAR(64) NOT NULL REFERENCES BLOBS (BLOBID),
    KEYWD  VARCHAR(255) NOT NULL,
    VAL    VARCHAR(1024)
);

-- The number of distinct values of each keyword, which KeywordSorter sorts on.
CREATE VIEW KEYWORDCOUNTS AS
    SELECT KEYWD, COUNT(DISTINCT VAL) AS UNIQUEVALS FROM BLOBMETADATA GROUP BY KEYWD;

-- Folders the blob files live under; new files go to the "current" one. Its folder is the
-- SqlTool variable HOMEDIR (data/blobs unless set, for example with -p HOMEDIR=/some/folder).
* if (! *HOMEDIR)
    * HOMEDIR = data/blobs
* end if
CREATE TABLE BLOBSEARCHPATH (
    STORAGETYPE VARCHAR(32) NOT NULL,
    HOMEDIR     VARCHAR(1024) NOT NULL,
    SEARCHORDER INT NOT NULL
);

INSERT INTO BLOBSEARCHPATH VALUES ('current', '*{HOMEDIR}', 1);

COMMIT;
