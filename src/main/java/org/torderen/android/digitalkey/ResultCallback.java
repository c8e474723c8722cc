package org.torderen.android.digitalkey;

/**
 * ResultCallback
 */
public interface ResultCallback<T> {

  void onResult(T t);

  /**
   * 执行错误回调
   *
   * @param errorCode    错误Code值
   * @param errorMessage 错误描述
   */
  void onError(int errorCode, String errorMessage, String additionalInfo);


  /**
   * Wraps this callback so that binder results are decoded by parser before delivery.
   */
  default IDigitalKeyCallback asDigitalKeyCallback(BundleParser<T> parser) {
    return new CallbackAdapter<>(this, parser);
  }

}
