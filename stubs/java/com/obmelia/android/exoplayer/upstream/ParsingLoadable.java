/* Stand-in for the ExoPlayer 2 engine's ParsingLoadable: only the members this project and the stand-in sources use. */
package com.obmelia.android.exoplayer.upstream;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/**
 * Loads an object by reading it from a {@link DataSource} and parsing it with a {@link Parser}.
 */
public final class ParsingLoadable<T> {

  /**
   * Parses an object from loaded data.
   */
  public interface Parser<T> {

    /**
     * Parses an object from a response.
     *
     * @param uri The source {@link Uri} of the response, after any redirection.
     * @param inputStream An {@link InputStream} from which the response data can be read.
     * @return The parsed object.
     * @throws IOException If an error occurs reading or parsing the data.
     */
    T parse(Uri uri, InputStream inputStream) throws IOException;

  }

  private final DataSource dataSource;
  private final DataSpec dataSpec;
  private final Parser<? extends T> parser;
  private volatile T result;
  private volatile long bytesLoaded;

  /**
   * @param dataSource A {@link DataSource} to use when loading the data.
   * @param uri The {@link Uri} from which the object should be loaded.
   * @param parser Parses the object from the response.
   */
  public ParsingLoadable(DataSource dataSource, Uri uri, Parser<? extends T> parser) {
    this.dataSource = dataSource;
    this.dataSpec = new DataSpec(uri, DataSpec.FLAG_ALLOW_GZIP);
    this.parser = parser;
  }

  /** Returns the loaded object, or null if an object has not been loaded. */
  public T getResult() {
    return result;
  }

  /** Returns the number of bytes loaded. */
  public long bytesLoaded() {
    return bytesLoaded;
  }

  /** Opens the source, parses what it reads and closes the source. Blocks. */
  public void load() throws IOException {
    DataSourceInputStream inputStream = new DataSourceInputStream(dataSource, dataSpec);
    try {
      inputStream.open();
      Uri uri = dataSource.getUri();
      result = parser.parse(uri != null ? uri : dataSpec.uri, inputStream);
    } finally {
      bytesLoaded = inputStream.bytesRead;
      dataSource.close();
    }
  }

  /** An {@link InputStream} that reads from a {@link DataSource}. */
  private static final class DataSourceInputStream extends InputStream {

    private final DataSource dataSource;
    private final DataSpec dataSpec;
    private final byte[] singleByte = new byte[1];
    private boolean opened;
    private long bytesRead;

    DataSourceInputStream(DataSource dataSource, DataSpec dataSpec) {
      this.dataSource = dataSource;
      this.dataSpec = dataSpec;
    }

    void open() throws IOException {
      if (!opened) {
        dataSource.open(dataSpec);
        opened = true;
      }
    }

    @Override
    public int read() throws IOException {
      int length = read(singleByte, 0, 1);
      return length == -1 ? -1 : (singleByte[0] & 0xFF);
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
      open();
      if (length == 0) {
        return 0;
      }
      int read = dataSource.read(buffer, offset, length);
      if (read <= 0) {
        // A source ends its input with -1; nothing read is taken as the end too.
        return -1;
      }
      bytesRead += read;
      return read;
    }

  }

}
