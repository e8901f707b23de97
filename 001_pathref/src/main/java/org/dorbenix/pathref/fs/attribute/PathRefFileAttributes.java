/*
 * Bundles a file's basic attributes with an optional checksum, which the provider fills only for
 * regular files, so the record can be read as ordinary BasicFileAttributes.
 */
package org.dorbenix.pathref.fs.attribute;

import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.Optional;

import org.dorbenix.pathref.Checksum;

/**
 * A file's basic attributes with its checksum, which is empty for a folder.
 */
public record PathRefFileAttributes(BasicFileAttributes basic, Optional<Checksum> checksum) implements BasicFileAttributes {
  /**
   * Each accessor forwards to basic; only checksum comes from the record's own component.
   */
  public FileTime lastModifiedTime() { return basic.lastModifiedTime(); }
  public FileTime lastAccessTime() { return basic.lastAccessTime(); }
  public FileTime creationTime() { return basic.creationTime(); }
  public boolean isRegularFile() { return basic.isRegularFile(); }
  public boolean isDirectory() { return basic.isDirectory(); }
  public boolean isSymbolicLink() { return basic.isSymbolicLink(); }
  public boolean isOther() { return basic.isOther(); }
  public long size() { return basic.size(); }
  public Object fileKey() { return basic.fileKey(); }
}
