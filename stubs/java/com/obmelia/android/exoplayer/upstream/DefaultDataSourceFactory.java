/* Stand-in for the ExoPlayer 2 engine's DefaultDataSourceFactory: only the members this project calls. */
package com.obmelia.android.exoplayer.upstream;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.obmelia.android.exoplayer.C;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A {@link DataSource.Factory} whose data sources read local files themselves (file URIs and
 * plain paths) and hand every other URI to a data source of the base factory.
 */
public final class DefaultDataSourceFactory implements DataSource.Factory {

  private final TransferListener<? super DataSource> listener;
  private final DataSource.Factory baseDataSourceFactory;

  /**
   * @param context A context.
   * @param listener An optional listener of the local file transfers.
   * @param baseDataSourceFactory A factory for the data sources of all non-local URIs.
   */
  public DefaultDataSourceFactory(Context context, TransferListener<? super DataSource> listener,
      DataSource.Factory baseDataSourceFactory) {
    this.listener = listener;
    this.baseDataSourceFactory = baseDataSourceFactory;
  }

  @Override
  public DataSource createDataSource() {
    return new DefaultDataSource(listener, baseDataSourceFactory.createDataSource());
  }

  /** Routes each open to the local file reader or to the base data source. */
  private static final class DefaultDataSource implements DataSource {

    private final TransferListener<? super DataSource> listener;
    private final DataSource baseDataSource;
    private DataSource dataSource;

    DefaultDataSource(TransferListener<? super DataSource> listener, DataSource baseDataSource) {
      this.listener = listener;
      this.baseDataSource = baseDataSource;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
      if (dataSource != null) {
        throw new IllegalStateException("Already open");
      }
      String scheme = dataSpec.uri.getScheme();
      dataSource = TextUtils.isEmpty(scheme) || "file".equals(scheme)
          ? new FileDataSource(listener) : baseDataSource;
      return dataSource.open(dataSpec);
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
      return dataSource.read(buffer, offset, readLength);
    }

    @Override
    public Uri getUri() {
      return dataSource == null ? null : dataSource.getUri();
    }

    @Override
    public void close() throws IOException {
      if (dataSource != null) {
        try {
          dataSource.close();
        } finally {
          dataSource = null;
        }
      }
    }

  }

  /** Reads a local file. */
  private static final class FileDataSource implements DataSource {

    private final TransferListener<? super DataSource> listener;
    private RandomAccessFile file;
    private Uri uri;
    private long bytesRemaining;

    FileDataSource(TransferListener<? super DataSource> listener) {
      this.listener = listener;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
      uri = dataSpec.uri;
      file = new RandomAccessFile(new File(uri.getPath()), "r");
      file.seek(dataSpec.position);
      bytesRemaining = dataSpec.length == C.LENGTH_UNSET ? file.length() - dataSpec.position
          : dataSpec.length;
      if (bytesRemaining < 0) {
        throw new EOFException();
      }
      if (listener != null) {
        listener.onTransferStart(this, dataSpec);
      }
      return bytesRemaining;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
      if (readLength == 0) {
        return 0;
      }
      if (bytesRemaining == 0) {
        return -1;
      }
      int read = file.read(buffer, offset, (int) Math.min(bytesRemaining, readLength));
      if (read > 0) {
        bytesRemaining -= read;
        if (listener != null) {
          listener.onBytesTransferred(this, read);
        }
      }
      return read;
    }

    @Override
    public Uri getUri() {
      return uri;
    }

    @Override
    public void close() throws IOException {
      uri = null;
      if (file != null) {
        try {
          file.close();
        } finally {
          file = null;
          if (listener != null) {
            listener.onTransferEnd(this);
          }
        }
      }
    }

  }

}
