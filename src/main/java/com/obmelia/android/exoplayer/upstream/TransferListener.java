package com.obmelia.android.exoplayer.upstream;

/**
 * An interface for listeners of {@link DataSource} events.
 */
public interface TransferListener<S> {

  /**
   * Invoked when a transfer starts.
   *
   * @param source The source performing the transfer.
   * @param dataSpec Defines the data being transferred.
   */
  void onTransferStart(S source, DataSpec dataSpec);

  /**
   * Invoked when bytes have been transferred.
   *
   * @param source The source performing the transfer.
   * @param bytesTransferred The number of bytes transferred.
   */
  void onBytesTransferred(S source, int bytesTransferred);

  /**
   * Invoked when a transfer ends.
   *
   * @param source The source performing the transfer.
   */
  void onTransferEnd(S source);

}
