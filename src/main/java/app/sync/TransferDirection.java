/*
 * Transfer direction: upload, download, or both.
 */
package app.sync;

public enum TransferDirection {
  UPLOAD,
  DOWNLOAD,
  BOTH;

  private TransferDirection() {}
}
