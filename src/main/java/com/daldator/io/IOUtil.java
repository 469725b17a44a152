package com.daldator.io;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;

/**
 * Stream and file helpers.
 */
public class IOUtil {

  /**
   * Returned by downloadFile when the transfer itself failed (no HTTP status).
   */
  public static final int DOWNLOAD_ERROR = -1;

  /**
   * Reads the stream past the first lineCount lines ('\n' ended). Returns false when the stream
   * ends first.
   */
  public static boolean goToLine(BufferedInputStream in, int lineCount) throws IOException {
    // A lineCount of zero or less reads nothing and returns true. On false the stream has been
    // read to its end.
    int lines = 0;
    while (lines < lineCount) {
      int b = in.read();
      if (b == -1) {
        return false;
      }
      if (b == '\n') {
        lines++;
      }
    }
    return true;
  }

  /**
   * Sets the file pointer past the first lineCount lines ('\n' ended). Returns false when the file
   * holds fewer lines.
   */
  public static boolean goToLine(RandomAccessFile raf, int lineCount) throws IOException {
    // Always counts from the start of the file, whatever the current pointer. A lineCount of zero
    // leaves the pointer at 0.
    raf.seek(0);
    byte[] buffer = new byte[8192];
    long position = 0;
    int lines = 0;
    while (lines < lineCount) {
      int n = raf.read(buffer);
      if (n == -1) {
        return false;
      }
      // Stops counting at the lineCount-th newline, so position excludes the rest of the buffer.
      for (int i = 0; i < n && lines < lineCount; i++) {
        position++;
        if (buffer[i] == '\n') {
          lines++;
        }
      }
    }
    // Reading left the pointer at the end of the last block, so seek back to just after the
    // counted newline. For example, with "a\nb\nc" and lineCount 2, the pointer goes to 4.
    raf.seek(position);
    return true;
  }

  /**
   * Moves src onto dst, replacing it; across file systems the file is copied then deleted.
   * Returns false when the move failed.
   */
  public static boolean moveFile(File src, File dst) {
    try {
      Files.move(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
      return true;
    } catch (IOException e) {
      // When the move throws, fall back to copy then delete. If the delete fails, both files
      // remain and false is returned.
      try {
        copyFile(src, dst);
        return src.delete();
      } catch (IOException e2) {
        return false;
      }
    }
  }

  public static void copyFile(File src, File dst) throws IOException {
    Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
  }

  public static void copy(InputStream in, OutputStream out) throws IOException {
    byte[] buffer = new byte[8192];
    int n;
    while ((n = in.read(buffer)) != -1) {
      out.write(buffer, 0, n);
    }
  }

  public static void closeQuietly(Closeable closeable) {
    if (closeable != null) {
      try {
        closeable.close();
      } catch (IOException e) {
        // ignored
      }
    }
  }

  public static HttpURLConnection openConnection(URL url, boolean doInput, boolean doOutput, String method)
      throws IOException {
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    connection.setDoInput(doInput);
    connection.setDoOutput(doOutput);
    connection.setRequestMethod(method);
    return connection;
  }

  /**
   * The response body, or null when the peer did not answer in time.
   */
  public static InputStream getInputStream(HttpURLConnection connection) throws IOException {
    // Only a timeout gives null; other IOExceptions reach the caller.
    try {
      return connection.getInputStream();
    } catch (SocketTimeoutException e) {
      return null;
    }
  }

  /**
   * Path of file relative to dir, with '/' separators, e.g. "docs/a.gif".
   */
  public static String getRelativePath(File dir, File file) {
    // Both paths are absolute and normalised so "." and ".." segments cancel out. A file outside
    // dir yields a path starting with "..".
    return dir.getAbsoluteFile().toPath().normalize().relativize(file.getAbsoluteFile().toPath().normalize()).toString()
        .replace(File.separatorChar, '/');
  }

  /**
   * Ticket of a file: the hex MD5 digest of its content, or null when it cannot be read. It goes
   * with each download request.
   */
  public static String getDownloadTicket(File file) {
    try (InputStream in = new FileInputStream(file)) {
      MessageDigest md5 = MessageDigest.getInstance("MD5");
      byte[] buffer = new byte[8192];
      int n;
      while ((n = in.read(buffer)) != -1) {
        md5.update(buffer, 0, n);
      }
      StringBuffer sb = new StringBuffer();
      for (byte b : md5.digest()) {
        // High nibble first, masked so a negative byte still gives two digits; for example, byte
        // -1 gives "ff". The 16 digest bytes give 32 characters.
        sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
      }
      return sb.toString();
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Downloads url into dest (parent directories created) and gives it lastModified. Returns the
   * HTTP status, or DOWNLOAD_ERROR when the transfer failed.
   */
  public static int downloadFile(URL url, File dest, long lastModified, String ticket) {
    HttpURLConnection connection = null;
    try {
      connection = openConnection(url, true, false, "GET");
      if (ticket != null) {
        connection.setRequestProperty("ticket", ticket);
      }
      int status = connection.getResponseCode();
      // Any other status is returned as is, and dest is left untouched.
      if (status != 200) {
        return status;
      }
      // Files.copy does not create missing directories.
      dest.getParentFile().mkdirs();
      try (InputStream in = connection.getInputStream()) {
        Files.copy(in, dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
      }
      // Stamped after the copy, since writing the content sets the modification time.
      dest.setLastModified(lastModified);
      return status;
    } catch (IOException e) {
      return DOWNLOAD_ERROR;
    } finally {
      // Runs on every path, including early returns and failures.
      if (connection != null) {
        connection.disconnect();
      }
    }
  }
}
