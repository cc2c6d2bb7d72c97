package com.obmelia.android.exoplayer.upstream;

import android.net.Uri;

import java.io.IOException;

/**
 * Reads data from URI-identified resources (e.g. files, content, network resources).
 */
public interface DataSource {

  /**
   * Provides {@link DataSource} instances.
   */
  interface Factory {

    /**
     * Creates {@link DataSource} instances.
     *
     * @return A {@link DataSource} instance.
     */
    DataSource createDataSource();

  }

  /**
   * Opens the source to read the specified data.
   *
   * @param dataSpec Defines the data to be read.
   * @return The number of bytes that can be read from the opened source.
   * @throws IOException If the source cannot be opened.
   */
  long open(DataSpec dataSpec) throws IOException;

  /**
   * Reads up to {@code length} bytes of data and stores them into {@code buffer}, starting at
   * index {@code offset}.
   *
   * @param buffer The buffer into which the read data should be stored.
   * @param offset The start offset into {@code buffer} at which data should be written.
   * @param readLength The maximum number of bytes to read.
   * @return The number of bytes read.
   * @throws IOException If an error occurs reading from the source.
   */
  int read(byte[] buffer, int offset, int readLength) throws IOException;

  /**
   * When the source is open, returns the {@link Uri} from which data is being read.
   *
   * @return When the source is open, the {@link Uri} from which data is being read.
   */
  Uri getUri();

  /**
   * Closes the source.
   *
   * @throws IOException If an error occurs closing the source.
   */
  void close() throws IOException;

}
