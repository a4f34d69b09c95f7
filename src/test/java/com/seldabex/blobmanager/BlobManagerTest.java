/*
 * Exercises BlobManager end to end: a one-time setup runs the schema script with HOMEDIR bound to
 * a temporary folder and seeds blobs for the keyword sorter, then each test builds its own
 * manager, stores content from streams or files, and checks the results through the manager, the
 * file system, direct SQL and a statement-recording connection proxy. The folder and the database
 * are shared by all tests, so each test uses its own names and metadata, and checks such as file
 * counts compare before and after rather than absolute totals.
 */
package com.seldabex.blobmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.seldabex.blobmanager.data.databean.Blob;
import com.seldabex.blobmanager.exceptions.BlobException;
import com.seldabex.blobmanager.utils.KeywordSorter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Stream;

import org.hsqldb.cmdline.SqlFile;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs BlobManager against the in-memory database of the "test" env, loaded from the shipped
 * schema, with the "current" home directory in a temporary folder.
 */
public class BlobManagerTest {

	/**
	 * The class rule creates the folder before loadSchema runs and deletes it after the last test;
	 * being static, the helpers can call newFolder.
	 */
	@ClassRule
	public static final TemporaryFolder TMP = new TemporaryFolder();

	/**
	 * Set once in loadSchema; tests rebuild content paths and count files beneath it.
	 */
	private static File home;

	@BeforeClass
	public static void loadSchema() throws Exception {
		home = TMP.newFolder("blobs");
		BlobManager bm = new BlobManager();
		// The leading slash resolves schema.sql from the classpath root.
		SqlFile schema = new SqlFile(BlobManagerTest.class.getResource("/schema.sql"));
		schema.addUserVars(Collections.singletonMap("HOMEDIR", home.getPath()));
		// The script runs over the connection of a manager, not one opened separately.
		schema.setConnection(bm.getConnection());
		schema.execute();
		// KeywordSorter loads its counts once, on first use: "sortrare" gets 3 values, "sortcommon" 1.
		for (int i = 0; i < 3; i++) {
			// Each store gets a fresh stream because stores read a stream to its end.
			bm.store(stream("sorted"), meta("sortrare", "v" + i, "sortcommon", "same"), "txt");
		}
	}

	@Test
	public void storesStreamAsFileWithPropertyFile() throws Exception {
		BlobManager bm = new BlobManager();
		Blob blob = bm.store(stream("hello"), meta("vin", "123", "dealer", "9"), "txt");

		// The content file lies at the home path joined by plain concatenation with getStorePath,
		// named by the blob id.
		File content = new File(home.getPath() + bm.getStorePath(blob.getId()), blob.getId());
		assertEquals("hello", read(new FileInputStream(content)));
		Properties props = new Properties();
		// Metadata is expected in a properties file beside the content, named with the suffix
		// .blobman.properties.
		try (InputStream in = new FileInputStream(content.getPath() + ".blobman.properties")) {
			props.load(in);
		}
		// Only the key sets are compared here; one value is checked on the next line.
		assertEquals(meta("vin", "123", "dealer", "9").keySet(), props.keySet());
		assertEquals("9", props.getProperty("dealer"));
		assertEquals("txt", bm.getById(blob.getId()).getType());
		// A store given no expiry policy is expected to record "default".
		assertEquals("default", expiryPolicy(bm, blob));
	}

	@Test
	public void storesFileWithTypeFromItsExtension() throws Exception {
		BlobManager bm = new BlobManager();
		Blob pdf = bm.store(file("report.pdf", "pdf bytes"));
		File source = file("data.xyz", "raw bytes");
		Blob other = bm.store(source);
		// Checks that store closed the source file; where /proc is absent this always passes.
		assertFalse(isOpen(source));
		assertEquals("pdf", bm.getById(pdf.getId()).getType());
		// An unrecognised extension such as xyz is expected to map to the type "bin".
		assertEquals("bin", bm.getById(other.getId()).getType());
		assertEquals("raw bytes", read(bm.retrieveOriginalById(other.getId())));
	}

	@Test
	public void storesStreamInBlobDataColumn() throws Exception {
		BlobManager bm = new BlobManager();
		bm.setBlobData(true);
		Blob blob = bm.store(stream("in the column"), "txt");
		assertEquals("in the column", read(bm.retrieveOriginalById(blob.getId())));
		// In column mode no content file may appear under the home path.
		assertFalse(new File(home.getPath() + bm.getStorePath(blob.getId()), blob.getId()).exists());
		File source = file("column.txt", "from a file");
		assertEquals("from a file", read(bm.retrieveOriginalById(bm.store(source).getId())));
		assertFalse(isOpen(source));
	}

	@Test
	public void storesVersionsUnderOneName() throws Exception {
		BlobManager bm = new BlobManager();
		List<Statement> statements = new ArrayList<>();
		// Every statement the manager creates from here on is recorded, and the loop at the end
		// requires each to be closed.
		bm.setConnection(tracking(bm.getConnection(), statements));
		Blob v0 = bm.store(stream("first"), "versioned", "txt");
		Blob v1 = bm.store(stream("second"), "versioned", "txt");
		// Versions start at 0 and rise by one per store under the same name.
		assertEquals(0, v0.getVersion());
		assertEquals(1, v1.getVersion());
		// Lookups by name without a version expect the newest version.
		assertEquals(1, bm.getByName("versioned").getVersion());
		assertEquals(v1.getId(), bm.getIdFromName("versioned"));
		assertEquals(v0.getId(), bm.getIdFromName("versioned", 0));
		assertEquals("first", read(bm.retrieveOriginalByName("versioned", 0)));
		assertEquals("second", read(bm.retrieveOriginalByName("versioned")));
		assertEquals(v1.getId(), bm.getById(v1.getId()).getId());
		for (Statement statement : statements) {
			assertTrue(statement.isClosed());
		}
	}

	@Test
	public void getsBlobAndMetadataBack() throws Exception {
		BlobManager bm = new BlobManager();
		Blob stored = bm.store(stream("x"), "described", meta("appname", "test", "dealer", "42"), "txt");
		Blob found = bm.getById(stored.getId());
		assertEquals("described", found.getName());
		assertEquals(0, found.getVersion());
		assertNotNull(found.getCreateTime());
		BlobMetadata meta = bm.getMetadata(found);
		assertEquals(meta("appname", "test", "dealer", "42").keySet(), meta.keySet());
		assertEquals("42", meta.get("dealer"));
	}

	@Test
	public void findsBlobsByAllMetadataPairsNewestFirst() throws Exception {
		BlobManager bm = new BlobManager();
		Blob older = bm.store(stream("a"), meta("make", "jeep", "color", "red"), "txt");
		Blob newer = bm.store(stream("b"), meta("make", "jeep", "color", "red"), "txt");
		bm.store(stream("c"), meta("make", "jeep", "color", "blue"), "txt");

		// The set must keep an order: newest match first, and the blue blob, matching only one
		// pair, is left out.
		Set found = bm.getBlobsByMetadata(meta("make", "jeep", "color", "red"));
		Iterator it = found.iterator();
		assertEquals(2, found.size());
		assertEquals(newer.getId(), ((Blob) it.next()).getId());
		assertEquals(older.getId(), ((Blob) it.next()).getId());
		assertEquals(newer.getId(), bm.getBlobByMetadata(meta("make", "jeep", "color", "red")).getId());

		assertTrue(bm.getBlobsByMetadata(meta("make", "ford")).isEmpty());
		assertNull(bm.getBlobByMetadata(meta("make", "ford")));
		// No match gives an empty set or null, while null metadata throws instead.
		assertThrows(BlobException.class, () -> bm.getBlobByMetadata(null));
	}

	@Test
	public void givesHostedUrls() throws Exception {
		BlobManager bm = new BlobManager();
		Blob v0 = bm.store(stream("1"), "hosted", "txt");
		bm.store(stream("2"), "hosted", "txt");
		// By id the URL is base + "file/_" + id; by name without a version it is base + "file/" +
		// name.
		assertEquals("http://localhost/blobtest/file/_" + v0.getId(), bm.retrieveHostedUrlById(v0.getId()));
		assertEquals("http://localhost/blobtest/file/hosted", bm.retrieveHostedUrlByName("hosted"));
		// The trailing slash matters because the expected URLs append "file/" directly.
		bm.setHostBaseURL("http://localhost/other/");
		// A name with an explicit version is expected to fall back to the id form.
		assertEquals("http://localhost/other/file/_" + v0.getId(), bm.retrieveHostedUrlByName("hosted", 0));
		assertEquals("http://localhost/other/file/hosted", bm.retrieveHostedUrlByName("hosted"));
	}

	@Test
	public void mimeTypeIgnoresCaseAndSpacesAndDefaultsToOctetStream() {
		// " PDF " still maps, so the lookup trims and ignores case.
		assertEquals("application/pdf", BlobManagerTypeUtil.getMimeType(" PDF "));
		assertEquals("application/octet-stream", BlobManagerTypeUtil.getMimeType("xyz"));
	}

	@Test
	public void keepsKnownExpiryPolicyAndRefusesUnknownOne() throws Exception {
		BlobManager bm = new BlobManager();
		assertEquals("14d", expiryPolicy(bm, bm.store(stream("x"), meta("k", "v"), "txt", null, "14d")));
		// An unknown policy such as "1y" must fail and leave no row for the name, as the next line
		// checks.
		assertThrows(BlobException.class, () -> bm.store(stream("x"), "badpolicy", null, "txt", null, "1y"));
		assertNull(bm.getByName("badpolicy"));
	}

	@Test
	public void unknownNameAndIdAreReported() throws Exception {
		BlobManager bm = new BlobManager();
		// An unknown name throws, while an unknown id yields null instead.
		assertThrows(BlobException.class, () -> bm.getIdFromName("nosuchname"));
		assertNull(bm.retrieveOriginalById("nosuchid"));
	}

	@Test
	public void failedInsertLeavesNoFilesOrRow() throws Exception {
		BlobManager bm = new BlobManager();
		long before = countFiles();
		// A 300-character name makes the store fail, and the file count must be unchanged, so any
		// file written for it must be removed.
		assertThrows(BlobException.class, () -> bm.store(stream("x"), "n".repeat(300), meta("k", "v"), "txt"));
		assertEquals(before, countFiles());
		// The row goes in, its metadata value is too long: the next store's commit must not keep the row.
		bm.setBlobData(true);
		assertThrows(BlobException.class, () -> bm.store(stream("x"), "halfdone", meta("k", "v".repeat(1025)), "txt"));
		// This store succeeds on the same manager; its commit must not keep the earlier row.
		bm.store(stream("y"), "txt");
		assertNull(bm.getByName("halfdone"));
	}

	@Test
	public void setItemsReplacesAndGetItemsGivesPairsBack() {
		BlobMetadata meta = meta("old", "gone");
		MetadataItem a = new MetadataItem();
		a.setName("a");
		a.setValue("1");
		MetadataItem b = new MetadataItem();
		b.setName("b");
		b.setValue("2");
		// setItems replaces all pairs, so "old" must be gone afterwards.
		meta.setItems(new MetadataItem[] {a, b});
		Map items = new HashMap();
		for (MetadataItem item : meta.getItems()) {
			items.put(item.getName(), item.getValue());
		}
		assertEquals(Map.of("a", "1", "b", "2"), items);
		assertNull(meta.get("old"));
	}

	@Test
	public void sortsKeywordsByCountWithUnknownFirst() throws Exception {
		KeywordSorter sorter = new KeywordSorter(new BlobManager().getConnection());
		String[] sorted = sorter.sort(Arrays.asList("sortcommon", "sortrare", "sortunknown").iterator());
		// The keyword with no count comes first, then sortrare with 3 values ahead of sortcommon
		// with 1.
		assertArrayEquals(new String[] {"sortunknown", "sortrare", "sortcommon"}, sorted);
	}

	private static InputStream stream(String text) {
		return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Arguments alternate name and value: meta("a", "1", "b", "2") gives a=1 and b=2; an odd count
	 * throws on pairs[i + 1].
	 */
	private static BlobMetadata meta(String... pairs) {
		BlobMetadata meta = new BlobMetadata();
		for (int i = 0; i < pairs.length; i += 2) {
			meta.put(pairs[i], pairs[i + 1]);
		}
		return meta;
	}

	private static String read(InputStream in) throws IOException {
		// The stream passed in is closed here, so retrieved streams are not left open.
		try (InputStream is = in) {
			return new String(is.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static File file(String name, String text) throws IOException {
		// Each file gets its own new folder, so names never collide between tests.
		File f = new File(TMP.newFolder(), name);
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	private static String expiryPolicy(BlobManager bm, Blob blob) throws Exception {
		PreparedStatement ps = bm.getConnection().prepareStatement("SELECT EXPIRYPOLICY FROM BLOBS WHERE BLOBID = ?");
		ps.setString(1, blob.getId());
		ResultSet rs = ps.executeQuery();
		// Fails the test if no row has the blob id, before the column is read.
		assertTrue(rs.next());
		return rs.getString(1);
	}

	/** Whether this process holds the file open, as /proc shows on Linux (elsewhere false). */
	private static boolean isOpen(File file) throws IOException {
		// listFiles gives null where the directory does not exist, which the loop treats as empty.
		File[] fds = new File("/proc/self/fd").listFiles();
		for (File fd : fds == null ? new File[0] : fds) {
			// Canonical paths resolve the descriptor links to the real file, so they compare with
			// the source file.
			if (fd.getCanonicalFile().equals(file.getCanonicalFile())) {
				return true;
			}
		}
		return false;
	}

	/** The connection, recording each statement that it creates. */
	private static Connection tracking(Connection conn, List<Statement> statements) {
		return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class[] {Connection.class},
				(proxy, method, args) -> {
					try {
						// Calls the real connection, so the proxy only observes and changes no
						// behaviour.
						Object result = method.invoke(conn, args);
						if (result instanceof Statement) {
							// Prepared statements are recorded too, since they are Statements.
							statements.add((Statement) result);
						}
						return result;
					} catch (InvocationTargetException e) {
						// Rethrows the underlying exception, such as an SQLException, rather than
						// the reflection wrapper.
						throw e.getCause();
					}
				});
	}

	private static long countFiles() throws IOException {
		try (Stream<Path> paths = Files.walk(home.toPath())) {
			// Only regular files are counted; directories created for store paths are ignored.
			return paths.filter(Files::isRegularFile).count();
		}
	}
}
