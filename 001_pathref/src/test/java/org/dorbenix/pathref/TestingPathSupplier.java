/*
 * Hands out unique temporary paths and later walks each one to delete it; tests call finalize
 * themselves after every run.
 */
package org.dorbenix.pathref;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.stream.Stream;

/**
 * Hands out fresh temporary paths and deletes all of them in finalize().
 */
public class TestingPathSupplier implements Supplier<Path> {
  private final List<Path> handedOut = new ArrayList<>();

  @Override
  public synchronized Path get() {
    // Only names the path without creating it, and the random UUID keeps names from clashing.
    Path p = Path.of(System.getProperty("java.io.tmpdir"), "pathref-" + UUID.randomUUID());
    handedOut.add(p);
    return p;
  }

  public Path getTestClasses() {
    return Path.of("target", "test-classes").toAbsolutePath();
  }

  @Override
  public synchronized void finalize() {
    for (Path p : handedOut)
      try (Stream<Path> s = Files.walk(p)) {
        // Reverse order deletes children before their parents; a failed delete is ignored.
        s.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
      } catch (IOException e) {
        // Never made, or already gone.
      }
    // Clearing keeps a later call from walking the same paths again.
    handedOut.clear();
  }
}
