package org.dorbenix.pathref.fs;

import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;

/**
 * A path of a pathref: filesystem, which wraps a real folder, and the way to such a filesystem.
 */
public interface PathRefPathIF extends Path {
  /** The pathref: URI of a real file's URI. */
  String PATHREF_TEMPLATE = "pathref:%s";

  /**
   * The filesystem already made for root whatever the id, else a new one kept under the id or, without
   * one, under the digest of an existing root; empty when there is neither.
   */
  static Optional<PathRefFileSystem> getOrCreatePRFS(Path root, Optional<String> id) {
    return PathRefFileSystemProvider.installed().getOrCreate(root, id, Map.of());
  }

  /** The root path of getOrCreatePRFS's filesystem. */
  static Optional<Path> fromPath(Path root, Optional<String> id) {
    return getOrCreatePRFS(root, id).map(PathRefFileSystem::getRoot);
  }
}
