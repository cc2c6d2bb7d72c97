package com.obmelia.android.exoplayer.upstream;

import java.io.IOException;

/**
 * Allows throwing an error resulting from a failing {@link Loader}.
 */
public interface LoaderErrorThrower {

  /**
   * Throws the error associated with {@link Loader#maybeThrowError()}.
   *
   * @throws IOException The error.
   */
  void maybeThrowError() throws IOException;

  /**
   * Throws the error associated with {@link Loader#maybeThrowError(int)}.
   *
   * @param minRetryCount The argument passed to {@link Loader#maybeThrowError(int)}.
   * @throws IOException The error.
   */
  void maybeThrowError(int minRetryCount) throws IOException;

  /**
   * Dummy {@link LoaderErrorThrower} that throws nothing.
   */
  final class Dummy implements LoaderErrorThrower {

    /**
     * Both methods return normally, so this suits places that expect a thrower but have no loader
     * errors to report.
     */
    @Override
    public void maybeThrowError() throws IOException {
      // Do nothing.
    }

    @Override
    public void maybeThrowError(int minRetryCount) throws IOException {
      // Do nothing.
    }

  }

}
