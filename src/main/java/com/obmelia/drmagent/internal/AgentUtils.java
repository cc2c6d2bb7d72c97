/*
 * Holds agent-wide static state (configuration, native bridge and proxy, player engine type,
 * flags, timeouts) and a set of helpers the rest of the agent calls: MD5 hashing and hex
 * conversion, fixed-width byte encoding, header parsing, directory resolution and deletion, and
 * URI and error checks. Besides the fields other code assigns, two things are cached here:
 * dataDirectory, filled by the first successful resolveDataDirectory call and returned unchanged
 * afterwards, and one MessageDigest per thread. Failures are reported as DRMAgentException
 * carrying a DRMError code, and findAgentException lets callers recover such an exception from a
 * chain of wrapping causes.
 */
package com.obmelia.drmagent.internal;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.text.TextUtils;
import android.util.Xml;

import com.obmelia.drmagent.DRMAgentConfiguration;
import com.obmelia.drmagent.DRMAgentException;
import com.obmelia.drmagent.DRMError;
import com.obmelia.drmagent.HTTPConnectionHelper;
import com.obmelia.drmagent.internal.bridge.NativeBridge;
import com.obmelia.drmagent.internal.subtitle.ByteOrderMark;
import com.obmelia.drmagent.internal.logging.DRMAgentLogger;
import com.obmelia.drmagent.internal.nativeplayer.NativePlayerConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public final class AgentUtils {
  /**
   * Lowercase digits, so toHex and md5Hex always produce lowercase output.
   */
  private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();
  public static HTTPConnectionHelper connectionHelper;
  public static DRMAgentConfiguration configuration;
  public static NativeBridge nativeBridge;
  public static NativeBridge.AgentProxy proxy;
  public static PlayerEngineType playerEngineType;
  public static boolean loggingEnabled = false;
  public static boolean offlineMode = false;
  public static boolean ready = false;
  /**
   * Used by isNoSpaceError; the leading and trailing .* are needed because matches() must cover
   * the whole message, and since . does not match line breaks, a multi-line message will not
   * match.
   */
  public static Pattern noSpacePattern = Pattern.compile(".*(ENOSPC|No space left on device).*");
  public static String dataDirectory;
  /**
   * A MessageDigest keeps state between update and digest, so each thread gets its own map of
   * instances instead of sharing one; digest() resets the instance, which lets it be reused on the
   * next call.
   */
  private static ThreadLocal<Map<String, MessageDigest>> digestCache = new ThreadLocal<Map<String, MessageDigest>>() {
    protected final Map<String, MessageDigest> initialValue() {
      return new HashMap<String, MessageDigest>();
    }
  };
  public static final String defaultUserAgent = "ExampleVendor/" + Version.AGENT_VERSION + " (DRM Fusion Agent for Android)";
  public static int connectTimeout = 15;
  public static int readTimeout = 15;
  /**
   * Applied to the upper-cased key: one or more letters or digits, then one or more letters, dots
   * or hyphens, so at least two characters.
   */
  final static Pattern propertyKeyPattern = Pattern.compile("[A-Z0-9]+[A-Z.-]+");

  protected static void logNativeEvent(int code, String level, String message) {
    DRMAgentLogger.storeNativeLogEvent(code, level, message);
  }

  public static void checkNotNull(String name, Object value) {
    if(value == null) {
      throw new NullPointerException(name);
    }
  }

  /**
   * Falls back to defaultUserAgent both when no configuration is set and when the configuration
   * has no user agent.
   */
  public static String getUserAgent() {
    DRMAgentConfiguration currentConfiguration = configuration;
    if(currentConfiguration != null) {
      String userAgent = currentConfiguration.getUserAgent();
      if(userAgent != null) {
        return userAgent;
      }
    }
    return defaultUserAgent;
  }

  public static String md5Hex(byte[] data) {
    // MD5 yields 16 bytes, so the result is always 32 hex characters; a null array fails with
    // NullPointerException on data.length.
    byte[] digest = computeMd5(data, data.length);
    return toHex(digest);
  }

  private static byte[] computeMd5(byte[] data, int length) {
    try {
      // The digest is created lazily on this thread's first use and kept in its map under the
      // algorithm name.
      MessageDigest digest = digestCache.get().get("MD5");
      if(digest == null) {
        digest = MessageDigest.getInstance("MD5");
        digestCache.get().put("MD5", digest);
      }

      digest.update(data, 0, length);
      return digest.digest();
    } catch (Exception e) {
      // Any failure, including the algorithm being unavailable, surfaces as IO_ERROR.
      throw new DRMAgentException(e.getMessage(), DRMError.IO_ERROR);
    }
  }

  public static String toHex(byte[] bytes) {
    char[] hexChars = new char[bytes.length * 2];
    for (int j = 0; j < bytes.length; ++j) {
      // Masking stops sign extension: byte -1 becomes 255, giving 'f' and 'f'; without it, v >>> 4
      // would be far outside HEX_DIGITS.
      int v = bytes[j] & 0xFF;
      hexChars[j * 2] = HEX_DIGITS[v >>> 4];
      hexChars[j * 2 + 1] = HEX_DIGITS[v & 0x0F];
    }
    return new String(hexChars);
  }

  public static String resolveDataDirectory(Context context) {
    // Once cached, the context argument is ignored on later calls.
    if(dataDirectory != null) {
      return dataDirectory;
    } else {
      String appDataDirectory = null;

      try {
        // Reads the public dataDir field by reflection; if that fails, the parent of getFilesDir
        // is used instead, so "<dir>/files" gives "<dir>".
        appDataDirectory = (String)ApplicationInfo.class.getField("dataDir").get(context.getApplicationInfo());
      } catch (Exception e) {
        File appDir = context.getFilesDir();
        if(appDir != null) {
          appDataDirectory = appDir.getParent();
        }
      }

      if(appDataDirectory == null) {
        throw new DRMAgentException("Unable to resolve application data directory", DRMError.CONFIGURATION_REQUIRED_DATA_NOT_AVAILABLE);
      } else {
        File appDataDir = new File(appDataDirectory);
        if(!appDataDir.exists()) {
          throw new DRMAgentException("Application data directory not found: " + appDataDirectory, DRMError.IO_FILE_NOT_FOUND);
        } else if(!appDataDir.canRead()) {
          throw new DRMAgentException("Application data directory can not be read: " + appDataDirectory, DRMError.IO_FILE_ACCESS_DENIED);
        } else {
          // The trailing slash lets callers append file names directly.
          if(!appDataDirectory.endsWith("/")) {
            appDataDirectory = appDataDirectory + "/";
          }

          dataDirectory = appDataDirectory;
          return appDataDirectory;
        }
      }
    }
  }

  public static void addAkamaiCacheHeaders(HttpURLConnection connection) {
    if(((Boolean) NativePlayerConfig.get(NativePlayerConfig.Setting.Flag.AKAMAI_HEADERS)).booleanValue()) {
      connection.addRequestProperty("Pragma", "akamai-x-cache-on, akamai-x-cache-remote-on, akamai-x-check-cacheable, akamai-x-get-cache-key, akamai-x-get-extracted-values, akamai-x-get-nonces, akamai-x-get-ssl-client-session-id, akamai-x-get-true-cache-key, akamai-x-serial-no");
    }
  }

  public static void logAkamaiCacheHeaders(HttpURLConnection connection) {
    // The header reads happen only when debug logging and the same flag are both enabled.
    if(DRMAgentLogger.isLoggableD()) {
      if(((Boolean) NativePlayerConfig.get(NativePlayerConfig.Setting.Flag.AKAMAI_HEADERS)).booleanValue()) {
        connection.getHeaderField("X-Cache");
        connection.getHeaderField("X-Cache-Key");
        connection.getHeaderField("X-True-Cache-Key");
        connection.getHeaderField("X-Check-Cacheable");
        connection.getHeaderField("X-Akamai-Session-Info");
        connection.getHeaderField("X-Serial");
      }

    }
  }

  /**
   * Tries three candidates in order: the nativeLibraryDir field, then dataDir plus "/lib", then
   * the resolved data directory plus "/lib". Each must exist and be readable or the next one is
   * tried, and a failure of the last propagates as DRMAgentException.
   */
  public static String resolveNativeLibraryDirectory(Context context) {
    ApplicationInfo clientApplicationInfo = context.getApplicationInfo();
    String nativeLibraryDirectory = null;

    try {
      nativeLibraryDirectory = (String)ApplicationInfo.class.getField("nativeLibraryDir").get(clientApplicationInfo);
      // A missing or unreadable directory throws here and moves on to the next candidate, exactly
      // like a reflection failure.
      checkReadableDirectory(nativeLibraryDirectory);
    } catch (Exception e) {
      try {
        String clientDataDirectory = (String)ApplicationInfo.class.getField("dataDir").get(clientApplicationInfo);

        nativeLibraryDirectory = clientDataDirectory + "/lib";
        checkReadableDirectory(nativeLibraryDirectory);
      } catch (Exception e1) {
        nativeLibraryDirectory = null;
        String appDataDirectory = resolveDataDirectory(context);
        if(appDataDirectory != null && !TextUtils.isEmpty(appDataDirectory)) {
          nativeLibraryDirectory = appDataDirectory + "/lib";

          checkReadableDirectory(nativeLibraryDirectory);

        }
      }
    }
    // Every branch has already checked its candidate; this also guarantees the value is not null
    // before endsWith below.
    checkReadableDirectory(nativeLibraryDirectory);

    return nativeLibraryDirectory + (nativeLibraryDirectory.endsWith("/")?"":"/");
  }

  /**
   * Null means no candidate could be built; the error codes then separate a missing directory from
   * an unreadable one.
   */
  private static void checkReadableDirectory(String nativeLibraryDirectory) {
    if(nativeLibraryDirectory == null) {
      throw new DRMAgentException("Could not resolve a good native library directory", DRMError.CONFIGURATION_REQUIRED_DATA_NOT_AVAILABLE);
    } else {
      File nativeDirectory = new File(nativeLibraryDirectory);
      if(!nativeDirectory.exists()) {
        throw new DRMAgentException("Specified native library directory does not exist: " + nativeLibraryDirectory, DRMError.IO_FILE_NOT_FOUND);
      } else if(!nativeDirectory.canRead()) {
        throw new DRMAgentException("Specified native library directory can not be read: " + nativeLibraryDirectory, DRMError.IO_FILE_ACCESS_DENIED);
      }
    }
  }

  /**
   * Walks the cause chain starting at t itself and returns the first DRMAgentException found, or
   * null when t is null or no cause matches.
   */
  public static Throwable findAgentException(Throwable t) {
    Throwable throwable = t;

    do {
      if(throwable == null) {
        return null;
      }

      if(throwable instanceof DRMAgentException) {
        return throwable;
      }

      throwable = throwable.getCause();
    } while(true);
  }

  // Big-endian: the last byte holds the least significant bits.
  public static byte[] longToBytes(long longValue, int sizeOfBytes) {
    // Eight bytes is the width of a long; a negative size fails with NegativeArraySizeException
    // when the array is allocated.
    if(sizeOfBytes > 8) {
      throw new IllegalArgumentException("Argument length is to long: " + sizeOfBytes);
    } else {
      byte[] byteArray = new byte[sizeOfBytes];
      int sh = 0;

      // Fills from the last index with a growing shift, so higher bytes that do not fit are
      // dropped: longToBytes(0x010203, 2) gives {0x02, 0x03}.
      for(int i = sizeOfBytes - 1; i >= 0; --i) {
        byteArray[i] = (byte)(longValue >> sh);
        sh += 8;
      }

      return byteArray;
    }
  }

  public static void reverseBytes(byte[] byteArray) {
    // Swaps in place from both ends; for an odd length the middle byte stays where it is.
    int lengthOfByteArray = byteArray.length - 1;
    int arrayLength = byteArray.length / 2;

    for(int i = 0; i < arrayLength; ++i) {
      byte temp = byteArray[i];
      byteArray[i] = byteArray[lengthOfByteArray - i];
      byteArray[lengthOfByteArray - i] = temp;
    }

  }

  /**
   * Big-endian bytes reversed give little-endian output: 0x1234 is written as 0x34, 0x12.
   */
  public static void writeShort(OutputStream outputStream, int shortValue) throws IOException {
    byte[] shortBytes = longToBytes(shortValue, 2);
    reverseBytes(shortBytes);
    outputStream.write(shortBytes);
  }

  /**
   * Same little-endian order: 0x01020304 is written as 04 03 02 01.
   */
  public static void writeInt(OutputStream outputStream, int intValue) throws IOException {
    byte[] intBytes = longToBytes(intValue, 4);
    reverseBytes(intBytes);
    outputStream.write(intBytes);
  }

  public static long readLong(byte[] payload) {
    return readBigEndian(payload);
  }

  public static int readInt(byte[] payload) {
    // The value is read big-endian and only its low 32 bits are kept.
    return (int)readBigEndian(payload);
  }

  private static long readBigEndian(byte[] payload) {
    long longValue = 0L;
    int sh = 0;

    // The last byte gets shift 0 and each earlier byte 8 more: {0x01, 0x02} gives 0x0102 = 258.
    for(int i = payload.length - 1; i >= 0; --i) {
      long b = payload[i] & 255L;
      longValue += b << sh;
      sh += 8;
    }

    return longValue;
  }

  public static byte[] hexToBytes(String input) {
    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

    // i advances twice per pass, once in the body and once in the loop, so each pass takes two
    // characters: "0aff" gives {0x0a, 0xff}. A trailing odd character is ignored, and a non-hex
    // pair throws NumberFormatException.
    for(int i = 0; i < input.length() - 1; ++i) {
      String nextByte = "" + input.charAt(i) + input.charAt(++i);
      int value = Integer.parseInt(nextByte, 16);
      byteArrayOutputStream.write(value);
    }

    return byteArrayOutputStream.toByteArray();
  }

  /**
   * Splits on CRLF and skips blank lines, the request line and lines without a ':'. Name and value
   * are split at the first ':' and both are trimmed. A null input gives an empty list.
   */
  public static List<String[]> parseHeaders(String headers) {
    ArrayList<String[]> headersArray = new ArrayList<String[]>();
    if(headers != null) {
      Pattern statusPattern = Pattern.compile("^(POST|GET|HEAD) .* HTTP/1.[012]$");
      String[] headerLines = headers.split("\r\n");

      for(String line : headerLines) {
        if(!line.trim().equals("") && !statusPattern.matcher(line).matches() && line.indexOf(":") >= 0) {
          // Splitting at the first colon keeps colons inside values: "Host: example:8080" gives
          // name "Host" and value "example:8080".
          int keyEndIdx = line.indexOf(":");
          String name = line.substring(0, keyEndIdx).trim();
          String value = line.substring(keyEndIdx + 1).trim();

          headersArray.add(new String[]{name, value});
        }
      }
    }

    return headersArray;
  }

  /**
   * Removes everything inside the directory but leaves the directory itself; input that is missing
   * or is not a directory throws INVALID_STATE.
   */
  public static void deleteRecursively(File inputDirectory) {
    if(!inputDirectory.exists()) {
      throw new DRMAgentException("Input directory " + inputDirectory.getAbsolutePath() + " does not exist, check your logic?", DRMError.INVALID_STATE);
    } else if(!inputDirectory.isDirectory()) {
      throw new DRMAgentException("Input directory " + inputDirectory.getAbsolutePath() + " is not a directory, can not delete", DRMError.INVALID_STATE);
    } else {
      File[] dirContent = inputDirectory.listFiles();
      if(dirContent != null) {
        int directoryLength = dirContent.length;

        for(int i = 0; i < directoryLength; ++i) {
          File file = dirContent[i];
          deleteFile(file);
        }
      }

    }
  }

  /**
   * Children are deleted first so a directory is empty by the time it is deleted; a failed delete
   * is retried at JVM exit and returns false, which deleteRecursively does not check.
   */
  private static boolean deleteFile(File file) {
    if(file.exists()) {
      if(file.isDirectory()) {
        File[] files = file.listFiles();
        if(files != null) {
          int i = 0;
          int max = files.length;

          while(i < max) {
            File child = files[i++];
            deleteFile(child);
          }
        }
      }

      if(file.delete()) {
        return true;
      } else {
        file.deleteOnExit();
        return false;
      }
    } else {
      return false;
    }
  }

  /**
   * Maps the byte order mark to a charset name: none or UTF-8 gives "UTF-8", either UTF-16 byte
   * order gives "UTF-16" (the mark then tells the decoder the order), and any other detected mark
   * gives "US-ASCII".
   */
  public static String detectXmlEncoding(byte[] data) {
    String encodingName = "UTF-8";
    Xml.Encoding encoding;
    switch (ByteOrderMark.detect(data)) {

      case NONE:
      case UTF8:
        encoding = Xml.Encoding.UTF_8;
        break;
      case UTF16_BE:
      case UTF16_LE:
        encoding = Xml.Encoding.UTF_16;
        break;
      default:
        encoding = Xml.Encoding.US_ASCII;
    }

    switch(encoding) {
      case ISO_8859_1:
        encodingName = "ISO-8859-1";
        break;
      case US_ASCII:
        encodingName = "US-ASCII";
        break;
      case UTF_16:
        encodingName = "UTF-16";
        break;
      case UTF_8:
        encodingName = "UTF-8";
        break;
    }

    return encodingName;
  }

  public static PlayerEngineType getPlayerEngineType() {
    return playerEngineType;
  }

  public static boolean isNoSpaceError(IOException e) {
    String message = e.getMessage();
    // A null message counts as not a no-space error.
    return message != null && noSpacePattern.matcher(message).matches();
  }

  public static boolean isHttpUri(URI uri) {
    // The scheme comparison is case-sensitive, so an upper-case "HTTP" scheme returns false.
    return "http".equals(uri.getScheme()) || "https".equals(uri.getScheme());
  }

  /**
   * True when the URI names its scheme ("https://host/key", "skd://id"), so it needs no base to be
   * resolved against; "key.bin" or "/keys/1" are relative.
   */
  public static boolean isAbsoluteUri(URI uri) {
    return uri.getScheme() != null && uri.getScheme().length() > 0;
  }

  public static void validateDeviceProperties(Map<String, Object> propertiesMap) {
    for (Map.Entry<String, Object> entry : propertiesMap.entrySet()) {
      String key = entry.getKey();
      // Keys are upper-cased before matching, so "app.version" passes as "APP.VERSION", while "A1"
      // fails because a digit cannot end the key. An empty map passes.
      String ucKey = key.toUpperCase();
      if(!propertyKeyPattern.matcher(ucKey).matches()) {
        throw new DRMAgentException("Invalid device properties key \'" + key + "\'", DRMError.INVALID_CONFIGURATION_PARAMETER);
      }

      if(entry.getValue() == null) {
        throw new DRMAgentException("Invalid null device properties value for key \'" + key + "\'", DRMError.INVALID_CONFIGURATION_PARAMETER);
      }
    }

  }

  /**
   * An ordinary IOException on close is ignored; an interrupted close restores the thread's
   * interrupt flag and throws INTERRUPTED.
   */
  public static void closeQuietly(HttpURLConnection httpURLConnection, InputStream inputStream) {
    if(inputStream != null) {
      try {
        inputStream.close();
      } catch (InterruptedIOException ex) {
        Thread.currentThread().interrupt();
        throw new DRMAgentException("Interrupted while closing request objects: " + ex.getMessage(), DRMError.INTERRUPTED);
      } catch (IOException ex) {
      }
    }

    if(httpURLConnection != null) {
      httpURLConnection.disconnect();
    }

  }

  public static String formatByteSize(long sizeInBytes) {
    if(sizeInBytes <= 0L) {
      return "0";
    } else {
      String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};
      // The exponent is log base 1024, truncated: 1536 gives 1.06, so 1, and 1536 / 1024 formats
      // as "1.5 KB".
      int digitGroups = (int)(Math.log10(sizeInBytes) / Math.log10(1024.0D));
      DecimalFormat dec = new DecimalFormat("#,##0.#");
      return dec.format(sizeInBytes / Math.pow(1024.0D, digitGroups)) + " " + units[digitGroups];
    }
  }

  /**
   * Sized up front for a known total so that toByteArray can hand out the internal buffer without
   * copying.
   */
  public static final class ExactSizeByteArrayOutputStream extends ByteArrayOutputStream {
    private int expectedSize;

    public ExactSizeByteArrayOutputStream(int size) {
      super(size);
      this.expectedSize = size;
    }

    // Returns the internal buffer without copying; it must have exactly the expected size.
    public final synchronized byte[] toByteArray() {
      // Writing past the initial capacity makes the buffer grow, so its length no longer equals
      // expectedSize and this throws.
      if(this.buf.length != this.expectedSize) {
        throw new IllegalStateException("Buffer is not the exact size you\'d expected");
      } else {
        return this.buf;
      }
    }
  }
}
