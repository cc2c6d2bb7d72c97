package com.obmelia.drmagent.internal.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Copies streams, checking for interruption between reads.
 */
public final class StreamUtils {

    private StreamUtils() {
    }

    /**
     * Copies the input to the output until the input ends or limit bytes are copied.
     *
     * @param limit Most bytes to copy; 0 or less copies everything
     * @param bufferSize Size of the read buffer
     * @return The number of bytes copied
     * @throws InterruptedException if the thread is interrupted between reads
     */
    public static long copy(InputStream in, OutputStream out, long limit, int bufferSize)
            throws IOException, InterruptedException {
        byte[] buffer = new byte[bufferSize];
        long copied = 0;
        while (limit <= 0 || copied < limit) {
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException("Interrupted while copying stream");
            }
            int wanted = limit <= 0 ? bufferSize : (int) Math.min(bufferSize, limit - copied);
            int read = in.read(buffer, 0, wanted);
            if (read == -1) {
                break;
            }
            out.write(buffer, 0, read);
            copied += read;
        }
        return copied;
    }

    /**
     * Reads up to length bytes, fewer if the input ends first, into the buffer at its position.
     *
     * @return The number of bytes read
     * @throws InterruptedException if the thread is interrupted between reads
     */
    public static long readIntoBuffer(InputStream in, int length, ByteBuffer buffer)
            throws IOException, InterruptedException {
        byte[] chunk = new byte[Math.min(length, 16384)];
        long total = 0;
        while (total < length) {
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException("Interrupted while reading stream");
            }
            int read = in.read(chunk, 0, (int) Math.min(chunk.length, length - total));
            if (read == -1) {
                break;
            }
            buffer.put(chunk, 0, read);
            total += read;
        }
        return total;
    }
}
