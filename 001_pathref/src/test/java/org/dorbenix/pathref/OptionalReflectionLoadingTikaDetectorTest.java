/*
 * Tests a detector that maps a path to a media type. The test-classes directory is wrapped once
 * before all tests, and each test reads that shared static fixture.
 */
package org.dorbenix.pathref;

import java.nio.file.Path;
import java.util.Optional;

import org.dorbenix.pathref.fs.PathRefPath;
import org.dorbenix.pathref.fs.PathRefPathIF;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class OptionalReflectionLoadingTikaDetectorTest {

  private static final TestingPathSupplier wps = new TestingPathSupplier();
  private static Path _testClasses;
  private static PathRefPath testClasses;

  @BeforeAll
  static void setUpBeforeClass() throws Exception {
    _testClasses = wps.getTestClasses();
    // Calling get() fails setup if fromPath returns an empty Optional.
    testClasses = (PathRefPath) PathRefPathIF.fromPath(_testClasses, Optional.of("tc")).get();
  }

  @BeforeEach
  void setUp() throws Exception {
  }

  @Test
  void test() {
    PathRefPath p = testClasses.resolve("b.xml");
    String k = OptionalReflectionLoadingTikaDetector.toType.apply(p).get();
    Assertions.assertEquals("application/xml", k);
  }
  @Test
  void test2() {
    // A null input must give an empty Optional rather than throw.
    Optional<String> k = OptionalReflectionLoadingTikaDetector.toTypeWithDefault(null);
    Assertions.assertTrue(k.isEmpty());
  }
}
