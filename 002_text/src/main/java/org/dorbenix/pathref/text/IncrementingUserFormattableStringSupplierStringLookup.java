package org.dorbenix.pathref.text;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.text.lookup.StringLookup;
import org.dorbenix.pathref.IncrementingUserFormattableStringSupplier;

/**
 * This class reads a configuration string (if the lookup is defined in its canonical form as ${incr-user:<optional str config :<optional suffix string> <optional start number    
 *
 */
public final class IncrementingUserFormattableStringSupplierStringLookup implements StringLookup {
  private static final String SPLIT_STR = ":";

  public static final IncrementingUserFormattableStringSupplierStringLookup INSTANCE = new IncrementingUserFormattableStringSupplierStringLookup();

  private final AtomicReference<IncrementingUserFormattableStringSupplier> inst = new AtomicReference<>();

  public final String getKey() {
    return "incr-user";
  }

  @Override
  public String lookup(String key) {
    if (key == null)
      return null;
    // A blank key is treated as "-", so all three fields are skipped and the supplier is used as
    // it stands.
    if ("".equals(key.trim()))
      key = "-";
    // The first lookup creates the supplier; every later lookup, also a concurrent first one, reuses
    // that same instance.
    if (inst.get() == null) {
      IncrementingUserFormattableStringSupplier newSupplier = new IncrementingUserFormattableStringSupplier();
      inst.compareAndSet(null, newSupplier);
    }
    IncrementingUserFormattableStringSupplier supplier = inst.get();
    String[] config = new String[3];
    // Fields are date format, suffix and next value, in that order. A missing, empty or "-" field
    // calls no setter. For example, "yyyy:-:5" sets the format and next value 5 but not the
    // suffix.
    String[] parts = key.split(SPLIT_STR);
    for (int i = 0; i < config.length; i++) {
      config[i] = null;
      if (i < parts.length) {
        parts[i] = parts[i].trim();
        config[i] = parts[i].isEmpty() ? null : parts[i];
        if ("-".equals(config[i]))
          config[i] = null;
      }
      // These weirdees are to get around non-constant vars.
      // In theory, if a parameter is missing, each new pass makes it null.
      // If no parameters are present, they're all null.
      switch (i) {
      case (0):
        Optional.ofNullable(config[i]).ifPresent(v -> supplier.withDateFormat(v));
        inst.set(supplier);
        break;
      case (1):
        Optional.ofNullable(config[i]).ifPresent(v -> supplier.withSuffix(v));
        inst.set(supplier);
        break;
      case (2):
        // A non-numeric start value throws NumberFormatException.
        Optional.ofNullable(config[i]).ifPresent(v -> supplier.withNextValue(Integer.parseInt(v)));
        inst.set(supplier);
        break;
      default:
        break;
      }
    }
    return supplier.get();

  }

}
