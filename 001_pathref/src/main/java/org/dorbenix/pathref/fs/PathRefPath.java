/*
 * Wraps a default-filesystem path in which "/" stands for the folder of its pathref filesystem.
 * Every Path operation runs on that inner path and wraps the result again through of, while unwrap
 * lets another PathRefPath be passed as an argument. real() maps the inner path to the file under
 * the folder, and toUri, toRealPath, register and directory listing all work through it. Equality
 * needs the same filesystem instance as well as an equal inner path.
 */
package org.dorbenix.pathref.fs;

import java.io.IOException;
import java.net.URI;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.WatchEvent.Kind;
import java.nio.file.WatchEvent.Modifier;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.Iterator;
import java.util.stream.StreamSupport;

/**
 * A path of a pathref: filesystem. It is held in the default filesystem's form, where "/" stands for
 * the filesystem's folder, and prints relative to that root.
 */
public class PathRefPath implements PathRefPathIF {
  static final Path ROOT = Path.of("/");
  private final PathRefFileSystem fs;
  final Path path;

  /** The path of fs for a real file's URI under its folder. */
  public PathRefPath(URI realLocation, PathRefFileSystem fs) {
    this(ROOT.resolve(fs.folder.relativize(Path.of(realLocation))), fs);
  }

  PathRefPath(Path path, PathRefFileSystem fs) {
    this.path = path;
    this.fs = fs;
  }

  /**
   * Passes null through, so getParent of "/" and getFileName of the root stay null as Path
   * requires.
   */
  private PathRefPath of(Path p) { return p == null ? null : new PathRefPath(p, fs); }

  /**
   * A path of another filesystem is used as it stands, so default paths can be mixed into resolve
   * or startsWith.
   */
  private static Path unwrap(Path p) { return p instanceof PathRefPath q ? q.path : p; }

  /** The real file; a relative path is taken from the folder. */
  Path real() { return fs.folder.resolve(ROOT.relativize(ROOT.resolve(path))); }

  /** The entries of dir that filter accepts, every entry for a null filter. */
  public static DirectoryStream<Path> newDirectoryStream(Path dir, DirectoryStream.Filter<? super Path> filter) throws IOException {
    PathRefPath d = (PathRefPath) dir;
    // The filter sees the wrapped entry, e.g. "/d/a.txt", rather than the real path.
    DirectoryStream<Path> s = Files.newDirectoryStream(d.real(), e -> filter == null || filter.accept(d.resolve(e.getFileName())));
    return new DirectoryStream<>() {
      public Iterator<Path> iterator() {
        // Entries are wrapped again on iteration; the underlying stream allows only one iterator.
        return StreamSupport.stream(s.spliterator(), false).<Path>map(e -> d.resolve(e.getFileName())).iterator();
      }

      public void close() throws IOException { s.close(); }
    };
  }

  @Override
  public PathRefFileSystem getFileSystem() { return fs; }

  @Override
  public boolean isAbsolute() { return path.isAbsolute(); }

  @Override
  public PathRefPath getRoot() { return of(path.getRoot()); }

  @Override
  public PathRefPath getFileName() { return of(path.getFileName()); }

  @Override
  public PathRefPath getParent() { return of(path.getParent()); }

  @Override
  public int getNameCount() { return path.getNameCount(); }

  @Override
  public PathRefPath getName(int index) { return of(path.getName(index)); }

  @Override
  public PathRefPath subpath(int beginIndex, int endIndex) { return of(path.subpath(beginIndex, endIndex)); }

  @Override
  public boolean startsWith(Path other) { return path.startsWith(unwrap(other)); }

  @Override
  public boolean endsWith(Path other) { return path.endsWith(unwrap(other)); }

  @Override
  public boolean endsWith(String other) { return path.endsWith(other); }

  @Override
  public PathRefPath normalize() { return of(path.normalize()); }

  @Override
  public PathRefPath resolve(Path other) { return of(path.resolve(unwrap(other))); }

  @Override
  public PathRefPath resolve(String other) { return of(path.resolve(other)); }

  @Override
  public PathRefPath relativize(Path other) { return of(path.relativize(unwrap(other))); }

  /**
   * The provider's getPath(URI) maps this URI back to an equal path, as the test checks.
   */
  @Override
  public URI toUri() { return URI.create(PATHREF_TEMPLATE.formatted(real().toUri())); }

  /**
   * A relative "a" becomes "/a".
   */
  @Override
  public PathRefPath toAbsolutePath() { return of(ROOT.resolve(path)); }

  @Override
  public PathRefPath toRealPath(LinkOption... options) throws IOException {
    // Links are resolved on the real file, and the result is mapped back under the folder.
    return new PathRefPath(real().toRealPath(options).toUri(), fs);
  }

  @Override
  public WatchKey register(WatchService watcher, Kind<?>[] events, Modifier... modifiers) throws IOException {
    // Registration happens on the real file in the default filesystem.
    return real().register(watcher, events, modifiers);
  }

  @Override
  public int compareTo(Path other) { return path.compareTo(unwrap(other)); }

  @Override
  public boolean equals(Object o) { return o instanceof PathRefPath p && p.fs == fs && p.path.equals(path); }

  @Override
  public int hashCode() { return path.hashCode(); }

  /**
   * "/d/a.txt" prints as "d/a.txt", and the root prints as an empty string.
   */
  @Override
  public String toString() { return (path.isAbsolute() ? ROOT.relativize(path) : path).toString(); }
}
