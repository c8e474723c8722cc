package org.torderen.android.digitalkey;

import android.os.Bundle;

/**
 * KeyRequestService
 */
public interface KeyRequestService {

  /**
   * 实现请求功能
   */
  void request(String method, Bundle params, IDigitalKeyCallback result);
}
