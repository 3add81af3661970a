/*
 * Immutable status: an int code, a message, and an optional Integer detail that may be null.
 */
package app.sync;

public final class StatusInfo {
  public final String message;
  public final int code;
  public final Integer detail;

  public StatusInfo(int code, String message, Integer detail) {
    this.message = message;
    this.code = code;
    this.detail = detail;
  }
}
