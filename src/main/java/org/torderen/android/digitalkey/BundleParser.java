package org.torderen.android.digitalkey;

import android.os.Bundle;

/**
 * Reads the value of a successful result Bundle (code 0) for a ResultCallback.
 */
@FunctionalInterface
public interface BundleParser<T> {

  T parse(Bundle result);

  /**
   * For requests that answer with no value.
   */
  BundleParser<Void> voidParser = result -> null;
}
