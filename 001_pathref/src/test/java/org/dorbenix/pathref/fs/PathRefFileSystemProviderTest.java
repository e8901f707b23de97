/*
 * Tests the provider through the public FileSystems and Files APIs on a fresh temporary folder per
 * test. The tests cover checksums based on the last-modified time, the round trip of path to URI
 * to path, and the refusal to make a filesystem for a missing folder without an id.
 */
package org.dorbenix.pathref.fs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.util.Map;
import java.util.Optional;

import org.dorbenix.pathref.Checksum;
import org.dorbenix.pathref.TestingPathSupplier;
import org.dorbenix.pathref.fs.attribute.PathRefFileAttributes;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class PathRefFileSystemProviderTest {
  private final TestingPathSupplier tps = new TestingPathSupplier();

  @AfterEach
  void tearDown() {
    // Deletes every folder that tps handed out during the test.
    tps.finalize();
  }

  @Test
  void testLastModifiedChecksumAndUri() throws IOException {
    Path folder = Files.createDirectories(tps.get());
    Files.writeString(folder.resolve("a.txt"), "a");
    URI uri = URI.create(PathRefPathIF.PATHREF_TEMPLATE.formatted(folder.toUri()));
    // The env holds the enum constant, which PathRefFileSystem compares against directly.
    try (FileSystem fs = FileSystems.newFileSystem(uri, Map.of("CHECKSUM_OPTIONS", PathRefChecksumOptions.LASTMODIFIED))) {
      Path a = fs.getPath("a.txt");
      Checksum before = Files.readAttributes(a, PathRefFileAttributes.class).checksum().get();
      // Setting time 0 changes the hashed time text, so the checksum must differ.
      Files.setLastModifiedTime(a, FileTime.fromMillis(0));
      assertNotEquals(before, Files.readAttributes(a, PathRefFileAttributes.class).checksum().get());
      // Paths.get dispatches on the pathref scheme to the provider's getPath, which yields an
      // equal path in the same filesystem.
      assertEquals(a, Paths.get(a.toUri()));
    }
  }

  @Test
  void testNoFileSystemWithoutIdOrExistingRoot() {
    // The supplied path is never created and no id is given, so nothing can serve as a key.
    assertTrue(PathRefPathIF.getOrCreatePRFS(tps.get(), Optional.empty()).isEmpty());
  }
}
