/*
 * Tests PathRefPath and PathRefFileSystem, a URI-keyed file system laid over a real directory,
 * through the standard java.nio Files and FileSystem APIs. Before each test, setUp takes a fresh
 * directory from the shared TestingPathSupplier. It opens one PathRefFileSystem over that
 * directory with no key and another over the test-classes directory with key "test", then creates
 * a randomly named subdirectory through rootPath. Some tests use testClassesFS directly; others
 * look it up again with FileSystems.getFileSystem on tcKeyURI. File contents are checked against
 * fixed checksum constants, so the tests depend on the exact files in the test-classes directory.
 */
package org.dorbenix.pathref.fs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.PosixFileAttributes;
import java.util.Optional;
import java.util.SortedMap;
import java.util.StringJoiner;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.dorbenix.pathref.Checksum;
import org.dorbenix.pathref.TestingPathSupplier;
import org.dorbenix.pathref.fs.attribute.PathRefFileAttributes;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class PathRefPathTest {

  /**
   * Expected UUID form of the checksum of the sorted "path=checksum" listing built in
   * testDirectoryStream; adding, removing or editing any file that passes that test's filter
   * changes it.
   */
  private static final String ALL_THE_FILES_CHECKSUM = "04126be0-e656-3549-ac1a-a08f3ff05762";

  /**
   * Expected Checksum.toString of b.xml in the test-classes directory; it is compared with both a
   * direct stream read and the provider's checksum attribute, so those two must agree.
   */
  private static final String B_XML_SHA512 = "ec7e9c94ba0ccf700f98f1df029e90c53cdddad017dd4a552278477b58f82a05";

  private static final String B_XML = "b.xml";

  private static final Logger log = LoggerFactory.getLogger(PathRefPathTest.class);

  /**
   * One supplier for the whole class: get() hands out directories, getTestClasses() gives the
   * test-classes directory, and finalize() is called after each test and again after the class.
   */
  private static final TestingPathSupplier tps = new TestingPathSupplier();

  private Path _theRoot;

  private PathRefFileSystem fs;

  private URI rootURI;

  private PathRefFileSystem testClassesFS;

  private URI tcKeyURI;

  private Path root2;

  private PathRefPath rootPath;

  private Path sub;

  private Path subPathRef;

  private URI tcURI;

  @BeforeAll
  static void setUpBeforeClass() throws Exception {
  }

  @AfterAll
  static void teardown() throws Exception {
    tps.finalize();
  }

  @BeforeEach
  void setUp() throws Exception {
    this._theRoot = tps.get();
    Files.createDirectories(_theRoot);
    Optional<String> id = Optional.of("key");
    URI rootURI = _theRoot.toUri();
    URI.create(PathRefPathIF.PATHREF_TEMPLATE.formatted(rootURI.toASCIIString()));
    tcURI = URI.create(PathRefPathIF.PATHREF_TEMPLATE.formatted(tps.getTestClasses().toUri().toString()));
    // getOrCreatePRFS returns an Optional, so get() throws NoSuchElementException and fails setup
    // if no file system could be made.
    fs = PathRefPathIF.getOrCreatePRFS(_theRoot, Optional.empty()).get();
    testClassesFS = PathRefPathIF.getOrCreatePRFS(tps.getTestClasses(), Optional.of("test")).get();
    // The file system's toString is parsed as a URI so that testResolve and testDirectoryStream
    // can find the same instance by key through FileSystems.getFileSystem.
    tcKeyURI = URI.create(testClassesFS.toString());
    root2 = tps.get();
    this.rootPath = new PathRefPath(_theRoot.toUri(), fs);
    sub = Paths.get(UUID.randomUUID().toString());
    // Resolving against rootPath yields a PathRefPath under the root directory, so the
    // createDirectories call below goes through the pathref provider.
    subPathRef = rootPath.resolve(sub);
    Files.createDirectories(subPathRef);
    // The directory already exists by this point, so createDirectories on its real path makes no
    // change; it succeeds only if the real path names a directory.
    Path pp = subPathRef.toRealPath();
    Files.createDirectories(pp);
  }

  @AfterEach
  void tearDown() throws Exception {
    tps.finalize();
    rootPath.getFileSystem().close();
  }

  @Test
  void testDigestExistingPath() {
    Assertions.assertTrue(testClassesFS.provider().digestExistingPath(tps.getTestClasses()).isPresent());
  }

  @Test
  void testGetSamePathTwice() {
    // The same directory is requested twice, first with key "same" and then with no key; the
    // assertion requires the second call to return the file system from the first rather than a
    // different one.
    Optional<PathRefFileSystem> o1 = PathRefPathIF.getOrCreatePRFS(root2, Optional.of("same"));
    Optional<PathRefFileSystem> o2 = PathRefPathIF.getOrCreatePRFS(root2, Optional.empty());
    Assertions.assertEquals(o1, o2);
  }

  @Test
  void testPathRefPath() {
    Assertions.assertNotNull(this.rootPath);
  }

  @Test
  void testGetFileSystem() {
    assertEquals(fs, rootPath.getFileSystem());
  }

  @Test
  void testIsAbsolute() {
    assertTrue(subPathRef.isAbsolute());
  }

  @Test
  void testGetRoot() {
    PathRefPath r = rootPath.getRoot();
    Assertions.assertNotNull(r);
  }

  @Test
  void testResolve() throws IOException {
    assertNotNull(subPathRef);

    FileSystem f = FileSystems.getFileSystem(tcKeyURI);
    Path p = f.getPath("b.xml");
    // getPath on a bare name is expected to produce a path anchored at the root, so it both starts
    // with "/" and ends with the name.
    Assertions.assertTrue(p.startsWith(Path.of("/")));
    Assertions.assertTrue(p.endsWith(Path.of("b.xml")));
    Assertions.assertNotNull(p);
    Path pn = p.getFileName();
    assertEquals("b.xml", pn.toString());
    try {
      Assertions.assertFalse(p.getFileSystem().provider().isHidden(p));
      try (InputStream q = Files.newInputStream(p)) {
        assertNotNull(q);
        Checksum c = new Checksum(q);
        assertEquals(B_XML_SHA512, c.toString());
      }
      String q1 = p.toString();
      assertNotNull(q1);
    } catch (IOException e) {
      Assertions.fail(e);
    }
    Path parent = p.getParent();

    // For a file directly under the root, the parent is expected to print as an empty string.
    assertEquals("", parent.toString());
    Path root = f.getRootDirectories().iterator().next();
    BasicFileAttributes basic = Files.readAttributes(p, BasicFileAttributes.class);
    assertNotNull(basic);
    PosixFileAttributes posix = Files.readAttributes(p, PosixFileAttributes.class);
    assertNotNull(posix);
    // The basic and POSIX views must report the same creation time for the same file.
    assertEquals(basic.creationTime(), posix.creationTime());
    PathRefFileAttributes attributes = f.provider().readAttributes(p, PathRefFileAttributes.class);
    assertNotNull(attributes);
    try {
      // checksum() returns an Optional; an UnsupportedOperationException from the attribute is
      // turned into a test failure rather than an error.
      Checksum checksum = attributes.checksum().get();

      assertEquals(B_XML_SHA512, checksum.toString());
    } catch (UnsupportedOperationException oe) {
      Assertions.fail();
    }
  }

  @Test
  void testDirectoryStream() throws IOException {
    String listing = "### CHECKSUMS:fd68e2bb3519f0f5cd60a3f34e1030083c7b5096b38de4d9f6ba3482d32ece3e|c07b3ee7c0dedbf96c4bbe20296b7d3a0499b26816b6383b65326fd01ba62cec|52b82c13b907a92cd320eb95cdc8cd3a4db8765bbaafc8dcaeda373c4ce18ef0|d82b38bc8a3a06ce4c03cd91df8c2dae362e6ac0b378723379b3737432d81b81|295a8fa43049a4f8442afa6bc3c91b7289a93b45e11f09c75a3f411e3e77c7d1|a2aa2c3bb2b72da76c3e6a71531f1eefdc350494819baf2b1d80d7146e020f9e|b654b35c5e51fb8035e260df292a4d24300318ef9108763280eb44c5faf0c411|e04614e6bbee8280a5216fc2f446e25461799979db0723ef539a0b09ebcee74a|a500bea2ea37f7a3e85c59fcf1584c036fe9571cf9bd1dd5159cbc64df10420b";
    // The same UTF-8 bytes are hashed once through fromUTF8StringBytes and once through the stream
    // constructor; the two results must be equal.
    Checksum c = Checksum.fromUTF8StringBytes(listing);
    byte[] b = listing.getBytes(StandardCharsets.UTF_8);
    Checksum c2 = new Checksum(new ByteArrayInputStream(b));
    assertEquals(c, c2);
    log.info("\n### listing checksum is %s".formatted(c.toString()));

    FileSystem f = FileSystems.getFileSystem(tcKeyURI);
    DirectoryStream.Filter<? super Path> files = new DirectoryStream.Filter<Path>() {
      @Override
      public boolean accept(Path entry) throws IOException {
        // Keeps regular files only, dropping any whose last name element is c1.properties;
        // Path.endsWith compares whole name elements, not string suffixes.
        return Files.isRegularFile(entry) && !entry.getFileName().endsWith("c1.properties");
      }
    };

    AtomicReference<Path> jp = new AtomicReference<>();
    // A TreeMap orders entries by Path, so the joined listing and its checksum do not depend on
    // the order in which the directory is iterated.
    SortedMap<Path, PathRefFileAttributes> m = new TreeMap<>();

    Path next = f.getRootDirectories().iterator().next();

    try (DirectoryStream<Path> ds = f.provider().newDirectoryStream(next, files)) {
      ds.forEach(pth -> {
        // Remembers the streamed path whose string contains "junit"; if several match, the last
        // one streamed wins.
        if (pth.toString().contains("junit")) {
          jp.set(pth);
        }
        try {
          PathRefFileAttributes attributes = f.provider().readAttributes(pth, PathRefFileAttributes.class);
          m.put(pth, attributes);
        } catch (IOException e) {
          // The lambda cannot throw the checked IOException, so it is rethrown unchecked, which
          // ends the forEach and the test.
          throw new RuntimeException();
        }
      });
    }
    // Each map entry becomes "path=checksum", joined by newlines after a fixed prefix; the UUID
    // listing in sb2 is only logged.
    StringJoiner sb = new StringJoiner("\n", "### CHECKSUMS:", "");
    StringJoiner sb2 = new StringJoiner("\n", "### UUIDS    :", "");
    m.forEach((k, v) -> sb.add(k + "=" + v.checksum().get().toString()));
    m.forEach((k, v) -> sb2.add(k + "=" + v.checksum().get().asUUID().get().toString()));
    String checksumString = sb.toString();
    String uuidString = sb2.toString();
    String[] ss = checksumString.split("\\|");

    log.info("Checksum string is\n%s\n".formatted(checksumString));
    log.info("UUID string is\n%s\n".formatted(uuidString));

    Checksum cc = Checksum.fromUTF8StringBytes(checksumString);
    for (int ii = 0; ii < 4; ii++) {
      log.info("\n###          f %s...".formatted(ss[0]));
      log.info("\n### Checksum is %s | %s".formatted(cc.toString(), cc.asUUID().get().toString()));
      log.info("\n###             Again %s | %s".formatted(cc.toString(), cc.asUUID().get().toString()));
    }
    cc = Checksum.fromUTF8StringBytes(checksumString);
    // The whole-listing checksum must match the constant, so the filter, the sort order and the
    // line format above all affect this result.
    assertEquals(ALL_THE_FILES_CHECKSUM, cc.asUUID().get().toString());
    Path streamed = jp.get();
    Path junitJar = f.getPath("junit-4.8.2.jar");
    int junitJarHash = junitJar.hashCode();
    int streamedHash = streamed.hashCode();
    // A path produced by the directory stream must equal, and hash the same as, one built by
    // getPath from the bare name; it must also be found as a key in the map.
    Assertions.assertEquals(junitJar, streamed);
    Assertions.assertEquals(junitJarHash, streamedHash);
    assertTrue(m.containsKey(junitJar));
  }

  @Test
  void testRelativize() {
    PathRefPath pp = testClassesFS.getRootDirectories().iterator().next();
    Path d = Paths.get("def");
    PathRefPath abc = pp.resolve(Paths.get("ABC"));
    PathRefPath def = abc.resolve(d);
    // Relativizing ABC/def against ABC must print as "def" yet not equal Paths.get("def"), since
    // the result belongs to the pathref file system and d to the default one.
    Path rel = abc.relativize(def);
    assertNotNull(rel);
    Assertions.assertNotEquals(d, rel);
    Assertions.assertEquals(d.toString(), rel.toString());
  }

  @Test
  void testToUri() {
    PathRefPath p = testClassesFS.getPath(B_XML);
    String u = p.toUri().toString();
    Assertions.assertTrue(u.endsWith(B_XML));
    // toUri produces a URI in the pathref scheme that ends with the file name.
    Assertions.assertTrue(u.startsWith("pathref:"));
  }

  @Test
  void testToAbsolutePath() {
    PathRefPath p = testClassesFS.getPath(B_XML);
    // getPath on a bare name already yields an absolute path, and toAbsolutePath keeps it
    // absolute.
    Assertions.assertTrue(p.isAbsolute());
    Assertions.assertTrue(p.toAbsolutePath().isAbsolute());
  }

  @Test
  void testToRealPath() throws IOException {
    PathRefPath p = testClassesFS.getPath(B_XML);
    Path r = p.toRealPath();
    assertNotNull(r);
  }

  @Test
  void testRegister() throws IOException {
    try (WatchService ws = testClassesFS.newWatchService()) {
      // The watch service comes from testClassesFS, while subPathRef belongs to fs; the test
      // asserts only that a key is returned.
      WatchKey wk = subPathRef.register(ws, StandardWatchEventKinds.ENTRY_CREATE);
      assertNotNull(wk);
    }
  }

  @Test
  void testCompareTo() {
    PathRefPath pp = testClassesFS.getRootDirectories().iterator().next();

    pp.compareTo(pp);
    // Comparing a path with itself must give zero.
    assertEquals(0, pp.compareTo(pp));
  }

  @Test
  void testCreateDirectory() throws IOException {
    // A random name makes sure the directory does not exist before creation, which the first
    // assertion checks.
    Path u = Paths.get(UUID.randomUUID().toString());

    PathRefPath p = rootPath.resolve(u);
    Assertions.assertFalse(Files.exists(p));
    Files.createDirectory(p);
    Assertions.assertTrue(Files.exists(p));
    Files.delete(p);
    Assertions.assertFalse(Files.exists(p));
  }

  @Test
  void testCopyMoveDelete() throws IOException {
    // Copies b.xml to c.xml inside the test-classes directory, checks the copy's checksum, then
    // moves it to d.xml and deletes that. Files.copy without options throws
    // FileAlreadyExistsException if c.xml is left over from an earlier run.
    PathRefPath p = testClassesFS.getPath(B_XML);
    PathRefPath c = testClassesFS.getPath("c.xml");
    PathRefPath d = testClassesFS.getPath("d.xml");

    // now we copy B to C
    Files.copy(p, c);

    try (InputStream ins = Files.newInputStream(c)) {
      Checksum cs = new Checksum(ins);
      assertEquals(B_XML_SHA512, cs.toString());
    }
    // now we move c to d
    Files.move(c, d);
    // Delete d
    Files.delete(d);
    // Is it there?
    Assertions.assertFalse(Files.exists(d));
  }

  @Test
  void testNewDirectoryStream() throws IOException {
    PathRefPath pp = testClassesFS.getRoot();
    AtomicInteger q = new AtomicInteger();
    // A null filter is passed straight to the static newDirectoryStream, and the test expects
    // exactly three entries from the test-classes root.
    try (DirectoryStream<Path> ss = PathRefPath.newDirectoryStream(pp, null)) {
      ss.forEach(p -> {
        log.info("Dirstream entry -> {}", p.toString());
        q.addAndGet(1);
      });
    }
    assertEquals(3, q.get());
  }
}
