/*
 * Bridges a binder callback to a typed ResultCallback: a result Bundle with code 0 is parsed and
 * passed to onResult, and any other code goes to onError.
 */
package org.torderen.android.digitalkey;

import android.os.Bundle;

class CallbackAdapter<T> extends IDigitalKeyCallback.Stub {
  private final ResultCallback<T> callback;
  private final BundleParser<T> resultParser;

  CallbackAdapter(ResultCallback<T> callback, BundleParser<T> resultParser) {
    this.callback = callback;
    this.resultParser = resultParser;
  }

  @Override
  public void onResult(Bundle result) {
    // Needed so that parcelable values in the Bundle, such as DigitalKeyData, can be unmarshalled.
    result.setClassLoader(DigitalKeyData.class.getClassLoader());
    // A Bundle without "code" reads as -1 and takes the error path.
    int errCode = result.getInt("code", -1);
    if (errCode == 0) {
      try {
        callback.onResult(resultParser.parse(result));
      } catch (Exception e) {
        callback.onError(-1, "", "");
      }
      return;
    }
    String errMsg = result.getString("error_message", ErrorMessages.getErrorMessage(errCode));
    String argExtra = result.getString("additionalInfo", "");
    callback.onError(errCode, errMsg, argExtra);
  }
}
