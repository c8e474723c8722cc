/*
 * Immutable pair of a status flag and a bypass duration, exposed only through toString, which
 * labels them mStatus and mBypassDuration.
 */
package org.torderen.android.digitalkey;

/**
 * UAData
 */
public class UaData {
  private final boolean status;          // 状态
  private final int bypassDuration;             // 放行时长

  public UaData(boolean status, int bypassDuration) {
    this.status = status;
    this.bypassDuration = bypassDuration;
  }

  @Override
  public String toString() {
    return "UAData{" +
      "mStatus=" + status +
      ", mBypassDuration=" + bypassDuration +
      '}';
  }
}
