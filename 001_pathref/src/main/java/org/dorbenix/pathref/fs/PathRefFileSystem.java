/*
 * Presents one real folder as a filesystem with a single root "/", handing out PathRefPath objects
 * whose inner paths are read from that root. The filesystem counts as open only while the
 * provider's map holds it, so close and isOpen both act on that shared map. File stores, attribute
 * views, principals and watch services are borrowed from the default filesystem.
 */
package org.dorbenix.pathref.fs;

import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.WatchService;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A pathref: filesystem over a real folder, which is its root "/".
 */
public class PathRefFileSystem extends FileSystem {
  private static final FileSystem DEFAULT = FileSystems.getDefault();
  private final PathRefFileSystemProvider provider;
  final Path folder;
  /** Checksums are taken over the last-modified time instead of the content. */
  final boolean lastModified;

  PathRefFileSystem(PathRefFileSystemProvider provider, Path folder, Map<String, ?> env) {
    this.provider = provider;
    this.folder = folder;
    // env holds the enum constant itself, so a plain string such as "LASTMODIFIED" does not turn
    // this on.
    this.lastModified = PathRefChecksumOptions.LASTMODIFIED.equals(env.get("CHECKSUM_OPTIONS"));
  }

  /** The root directories, whose iterator's next() gives a PathRefPath. */
  public interface Roots extends Iterable<Path> {
    RootIterator iterator();
  }

  public interface RootIterator extends Iterator<Path> {
    PathRefPath next();
  }

  @Override
  public PathRefFileSystemProvider provider() { return provider; }

  @Override
  public void close() { provider.fileSystems.values().remove(this); }

  @Override
  public boolean isOpen() { return provider.fileSystems.containsValue(this); }

  @Override
  public boolean isReadOnly() { return false; }

  @Override
  public String getSeparator() { return "/"; }

  /**
   * A new path object on each call; equal ones compare equal because they share this filesystem.
   */
  public PathRefPath getRoot() { return new PathRefPath(PathRefPath.ROOT, this); }

  @Override
  public Roots getRootDirectories() {
    // One root only; the cast in next() holds because the list contains getRoot() alone.
    return () -> new RootIterator() {
      private final Iterator<Path> roots = List.<Path>of(getRoot()).iterator();

      public boolean hasNext() { return roots.hasNext(); }

      public PathRefPath next() { return (PathRefPath) roots.next(); }
    };
  }

  @Override
  public Iterable<FileStore> getFileStores() { return DEFAULT.getFileStores(); }

  @Override
  public Set<String> supportedFileAttributeViews() { return DEFAULT.supportedFileAttributeViews(); }

  /**
   * Names resolve against "/", so getPath("d", "a.txt") gives "/d/a.txt"; an absolute first name
   * replaces the root.
   */
  @Override
  public PathRefPath getPath(String first, String... more) { return getRoot().resolve(Path.of(first, more)); }

  @Override
  public PathMatcher getPathMatcher(String syntaxAndPattern) {
    PathMatcher m = DEFAULT.getPathMatcher(syntaxAndPattern);
    // Patterns are tested against the inner path, e.g. "/d/a.txt", and a path of another
    // filesystem fails the cast.
    return p -> m.matches(((PathRefPath) p).path);
  }

  @Override
  public UserPrincipalLookupService getUserPrincipalLookupService() { return DEFAULT.getUserPrincipalLookupService(); }

  @Override
  public WatchService newWatchService() throws IOException { return DEFAULT.newWatchService(); }

  @Override
  public String toString() { return PathRefPathIF.PATHREF_TEMPLATE.formatted(folder.toUri()); }
}
