/*
 * Computes a SHA-512/256 digest, either by streaming bytes through a digesting sink or by hashing
 * a string's UTF-8 bytes at once. The value is a 32-byte array that is never changed after
 * construction. Equality and hashing compare its content, toString gives hex, and asUUID derives a
 * UUID from it.
 */
package org.dorbenix.pathref;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Optional;
import java.util.UUID;

/**
 * A SHA-512/256 digest of a stream or a string's UTF-8 bytes.
 */
public final class Checksum {
  private final byte[] digest;

  /** Digests what is left of the stream; the caller closes it. */
  public Checksum(InputStream in) throws IOException {
    MessageDigest md = sha();
    // transferTo copies the remaining bytes into a DigestOutputStream that throws them away but
    // updates md on each write, so the content is never buffered whole.
    in.transferTo(new DigestOutputStream(OutputStream.nullOutputStream(), md));
    digest = md.digest();
  }

  private Checksum(byte[] digest) {
    this.digest = digest;
  }

  public static Checksum fromUTF8StringBytes(String s) {
    return new Checksum(sha().digest(s.getBytes(StandardCharsets.UTF_8)));
  }

  private static MessageDigest sha() {
    try {
      // Each call returns a fresh MessageDigest, because an instance keeps running state between
      // updates.
      return MessageDigest.getInstance("SHA-512/256");
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  /** A name-based (version 3) UUID of the digest. */
  public Optional<UUID> asUUID() {
    // Always present: the 32 digest bytes are hashed again into the UUID.
    return Optional.of(UUID.nameUUIDFromBytes(digest));
  }

  @Override
  public String toString() {
    // Lowercase hex, 64 characters for the 32-byte digest.
    return HexFormat.of().formatHex(digest);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Checksum c && Arrays.equals(c.digest, digest);
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(digest);
  }
}
