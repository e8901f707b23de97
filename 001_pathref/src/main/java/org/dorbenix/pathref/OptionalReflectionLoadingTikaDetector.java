package org.dorbenix.pathref;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Optional;
import java.util.function.Function;

import org.dorbenix.pathref.fs.PathRefPath;

/**
 * Detects a file's media type with Tika (tika-core), loaded by reflection so that the library
 * runs without it; without Tika every type is empty.
 */
public final class OptionalReflectionLoadingTikaDetector {
  private static final Optional<Object> TIKA = loadTika();

  public static final Function<PathRefPath, Optional<String>> toType = OptionalReflectionLoadingTikaDetector::toTypeWithDefault;

  private OptionalReflectionLoadingTikaDetector() {
  }

  private static Optional<Object> loadTika() {
    try {
      return Optional.of(Class.forName("org.apache.tika.Tika").getConstructor().newInstance());
    } catch (ReflectiveOperationException | LinkageError e) {
      return Optional.empty();
    }
  }

  /** The type from the file's name and content; empty for null, without Tika, or unreadable. */
  public static Optional<String> toTypeWithDefault(PathRefPath p) {
    if (p == null || TIKA.isEmpty())
      return Optional.empty();
    Object tika = TIKA.get();
    try (InputStream in = Files.newInputStream(p)) {
      return Optional.of((String) tika.getClass().getMethod("detect", InputStream.class, String.class).invoke(tika, in,
          p.getFileName().toString()));
    } catch (IOException | ReflectiveOperationException e) {
      return Optional.empty();
    }
  }
}
