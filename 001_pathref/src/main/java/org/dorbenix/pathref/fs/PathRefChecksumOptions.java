package org.dorbenix.pathref.fs;

/**
 * How a pathref: filesystem takes file checksums, given in its env under "CHECKSUM_OPTIONS".
 */
public enum PathRefChecksumOptions {
  /** Over the file's last-modified time instead of its content: a cheap change mark. */
  LASTMODIFIED
}
