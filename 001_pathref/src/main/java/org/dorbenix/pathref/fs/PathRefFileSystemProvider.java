/*
 * Implements the pathref scheme, whose URIs are "pathref:" followed by a real file URI. It keeps
 * every open filesystem in a concurrent map, which PathRefFileSystem reads for isOpen and edits on
 * close. Path operations cast their arguments to PathRefPath, turn them into real paths under the
 * folder and delegate to the default provider. readAttributes adds a checksum when
 * PathRefFileAttributes is asked for, hashing either the content or the last-modified time.
 */
package org.dorbenix.pathref.fs;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.AccessMode;
import java.nio.file.CopyOption;
import java.nio.file.DirectoryStream;
import java.nio.file.FileStore;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.FileAttributeView;
import java.nio.file.spi.FileSystemProvider;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import org.dorbenix.pathref.Checksum;
import org.dorbenix.pathref.fs.attribute.PathRefFileAttributes;

/**
 * The provider of the pathref: scheme. Each file operation is done on the real file under the
 * filesystem's folder.
 */
public class PathRefFileSystemProvider extends FileSystemProvider {
  private static final FileSystemProvider DEFAULT = FileSystems.getDefault().provider();

  /** The open filesystems, by id or by their folder's digest. */
  final Map<String, PathRefFileSystem> fileSystems = new ConcurrentHashMap<>();

  /**
   * Finds this class among the installed providers; get() throws NoSuchElementException when it is
   * not registered.
   */
  static PathRefFileSystemProvider installed() {
    return (PathRefFileSystemProvider) installedProviders().stream().filter(PathRefFileSystemProvider.class::isInstance)
        .findFirst().get();
  }

  /**
   * Synchronized so the lookup and the put act as one step for callers of this method. The folder
   * is made absolute and normalized so "x/../x" matches "x". An existing filesystem for the folder
   * wins over any id; otherwise the key is the id or, without one, the digest of the folder's
   * path. A missing folder without an id yields empty and stores nothing.
   */
  synchronized Optional<PathRefFileSystem> getOrCreate(Path root, Optional<String> id, Map<String, ?> env) {
    Path folder = root.toAbsolutePath().normalize();
    return find(folder::equals).or(() -> id.or(() -> digestExistingPath(folder).map(Checksum::toString)).map(key -> {
      PathRefFileSystem fs = new PathRefFileSystem(this, folder, env);
      fileSystems.put(key, fs);
      return fs;
    }));
  }

  private Optional<PathRefFileSystem> find(Predicate<Path> folder) {
    // A linear scan; when several filesystems match, which one is found first depends on the map's
    // iteration order.
    return fileSystems.values().stream().filter(fs -> folder.test(fs.folder)).findFirst();
  }

  /** A checksum of the absolute path of p when p exists. */
  public Optional<Checksum> digestExistingPath(Path p) {
    // Hashes the path string, not the file content, so two folders with the same content get
    // different keys.
    return Files.exists(p) ? Optional.of(Checksum.fromUTF8StringBytes(p.toAbsolutePath().toString())) : Optional.empty();
  }

  /** The real path in a pathref: URI. */
  private static Path real(URI uri) { return Path.of(URI.create(uri.getSchemeSpecificPart())); }

  /**
   * A path of another filesystem, such as a default path passed to copy, fails this cast with
   * ClassCastException.
   */
  private static Path real(Path p) { return ((PathRefPath) p).real(); }

  @Override
  public String getScheme() { return "pathref"; }

  @Override
  public synchronized PathRefFileSystem newFileSystem(URI uri, Map<String, ?> env) {
    // Reports a second filesystem for the same folder as FileSystemAlreadyExistsException. The
    // full URI string is then used as the key, so get() finds a value.
    if (find(real(uri)::equals).isPresent())
      throw new FileSystemAlreadyExistsException(uri.toString());
    return getOrCreate(real(uri), Optional.of(uri.toString()), env).get();
  }

  @Override
  public PathRefFileSystem getFileSystem(URI uri) {
    // Only a filesystem whose folder is exactly the URI's real path is returned.
    return find(real(uri)::equals).orElseThrow(() -> new FileSystemNotFoundException(uri.toString()));
  }

  @Override
  public PathRefPath getPath(URI uri) {
    Path real = real(uri);
    return new PathRefPath(real.toUri(), find(real::startsWith).orElseThrow(() -> new FileSystemNotFoundException(uri.toString())));
  }

  @Override
  public SeekableByteChannel newByteChannel(Path path, Set<? extends OpenOption> options, FileAttribute<?>... attrs) throws IOException {
    // This and the operations below swap in real paths, so the default provider's options, checks
    // and exceptions apply unchanged.
    return DEFAULT.newByteChannel(real(path), options, attrs);
  }

  @Override
  public DirectoryStream<Path> newDirectoryStream(Path dir, DirectoryStream.Filter<? super Path> filter) throws IOException {
    return PathRefPath.newDirectoryStream(dir, filter);
  }

  @Override
  public void createDirectory(Path dir, FileAttribute<?>... attrs) throws IOException { DEFAULT.createDirectory(real(dir), attrs); }

  @Override
  public void delete(Path path) throws IOException { DEFAULT.delete(real(path)); }

  /**
   * Both source and target must be PathRefPath objects, because each goes through real().
   */
  @Override
  public void copy(Path source, Path target, CopyOption... options) throws IOException { DEFAULT.copy(real(source), real(target), options); }

  @Override
  public void move(Path source, Path target, CopyOption... options) throws IOException { DEFAULT.move(real(source), real(target), options); }

  @Override
  public boolean isSameFile(Path path, Path path2) throws IOException { return DEFAULT.isSameFile(real(path), real(path2)); }

  @Override
  public boolean isHidden(Path path) throws IOException { return DEFAULT.isHidden(real(path)); }

  @Override
  public FileStore getFileStore(Path path) throws IOException { return DEFAULT.getFileStore(real(path)); }

  @Override
  public void checkAccess(Path path, AccessMode... modes) throws IOException { DEFAULT.checkAccess(real(path), modes); }

  @Override
  public <V extends FileAttributeView> V getFileAttributeView(Path path, Class<V> type, LinkOption... options) {
    return DEFAULT.getFileAttributeView(real(path), type, options);
  }

  /** For PathRefFileAttributes, the basic attributes with a regular file's checksum. */
  @Override
  public <A extends BasicFileAttributes> A readAttributes(Path path, Class<A> type, LinkOption... options) throws IOException {
    // Any other attribute type is read straight from the real file without a checksum.
    if (type != PathRefFileAttributes.class)
      return DEFAULT.readAttributes(real(path), type, options);
    // The basic attributes are read first to decide whether there is a regular file to checksum.
    BasicFileAttributes basic = DEFAULT.readAttributes(real(path), BasicFileAttributes.class, options);
    Optional<Checksum> checksum = Optional.empty();
    if (basic.isRegularFile() && ((PathRefPath) path).getFileSystem().lastModified)
      checksum = Optional.of(Checksum.fromUTF8StringBytes(basic.lastModifiedTime().toString()));
    else if (basic.isRegularFile())
      try (InputStream in = DEFAULT.newInputStream(real(path))) {
        checksum = Optional.of(new Checksum(in));
      }
    // type.cast turns the record into the generic A and cannot fail, since type is
    // PathRefFileAttributes here.
    return type.cast(new PathRefFileAttributes(basic, checksum));
  }

  @Override
  public Map<String, Object> readAttributes(Path path, String attributes, LinkOption... options) throws IOException {
    // String-named attributes come from the real file and never carry a checksum.
    return DEFAULT.readAttributes(real(path), attributes, options);
  }

  @Override
  public void setAttribute(Path path, String attribute, Object value, LinkOption... options) throws IOException {
    DEFAULT.setAttribute(real(path), attribute, value, options);
  }
}
