/*
 * Builds unique-looking labels from the current date-time and a counter that rises by one on each
 * get(), configured fluently before use.
 */
package org.dorbenix.pathref;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

/**
 * Supplies the current local date-time in a date format, then "-", a counting value and a suffix,
 * for example "20261217-0".
 */
public class IncrementingUserFormattableStringSupplier implements Supplier<String> {
  private DateTimeFormatter format = DateTimeFormatter.ofPattern("yyyyMMdd");
  private String suffix = "";
  private final AtomicInteger nextValue = new AtomicInteger();

  public IncrementingUserFormattableStringSupplier withDateFormat(String pattern) {
    format = DateTimeFormatter.ofPattern(pattern);
    return this;
  }

  public IncrementingUserFormattableStringSupplier withSuffix(String suffix) {
    this.suffix = suffix;
    return this;
  }

  public IncrementingUserFormattableStringSupplier withNextValue(int value) {
    nextValue.set(value);
    return this;
  }

  @Override
  public String get() {
    // getAndIncrement hands each concurrent caller its own number; with withNextValue(5) and
    // withSuffix(".txt"), two calls end in "-5.txt" and "-6.txt".
    return LocalDateTime.now().format(format) + "-" + nextValue.getAndIncrement() + suffix;
  }
}
