/*
 * Exercises the "incr-user" lookup through a Commons Text StringSubstitutor whose interpolator
 * knows only that key.
 */
package org.dorbenix.pathref.text;

import static org.dorbenix.pathref.text.IncrementingUserFormattableStringSupplierStringLookup.INSTANCE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.time.Year;
import java.util.Map;

import org.apache.commons.text.StringSubstitutor;
import org.apache.commons.text.lookup.StringLookupFactory;
import org.junit.jupiter.api.Test;

class IncrementingUserFormattableStringSupplierStringLookupTest {

  @Test
  void testLookupThroughSubstitutor() {
    StringSubstitutor s = new StringSubstitutor(
        StringLookupFactory.INSTANCE.interpolatorStringLookup(Map.of(INSTANCE.getKey(), INSTANCE), null, false));
    String year = Year.now().toString();
    // With "yyyy::5" the expected text is the year, then "-5".
    assertEquals("a-" + year + "-5", s.replace("a-${incr-user:yyyy::5}"));
    // The expected "-6" shows that the count carries on across lookups of the same instance.
    assertEquals(year + "-6", s.replace("${incr-user:}"));
    // A non-numeric last field must raise NumberFormatException.
    assertThrows(NumberFormatException.class, () -> s.replace("${incr-user:::x}"));
  }
}
