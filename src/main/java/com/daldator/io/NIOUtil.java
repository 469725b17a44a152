package com.daldator.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

/**
 * NIO helpers for mapped files.
 */
public class NIOUtil {

  /**
   * Moves the buffer position past the first lineCount lines ('\n' ended). Returns false when
   * the buffer holds fewer lines.
   */
  public static boolean goToLine(ByteBuffer buffer, int lineCount) {
    // Always starts from 0. On true, the position is just after the lineCount-th newline; on
    // false, it is at the limit.
    buffer.position(0);
    int lines = 0;
    while (lines < lineCount) {
      if (!buffer.hasRemaining()) {
        return false;
      }
      if (buffer.get() == '\n') {
        lines++;
      }
    }
    return true;
  }

  public static void copyFile(File src, File dst) throws IOException {
    try (FileChannel in = new FileInputStream(src).getChannel(); FileChannel out = new FileOutputStream(dst).getChannel()) {
      long position = 0;
      long size = in.size();
      while (position < size) {
        // transferTo may move fewer bytes than asked, so loop until the size read once above is
        // reached. Bytes appended later are not copied.
        position += in.transferTo(position, size - position, out);
      }
    }
  }

  /**
   * Releases the mapping of the buffer now instead of at garbage collection.
   */
  public static void clean(MappedByteBuffer buffer) throws Exception {
    if (buffer == null) {
      return;
    }
    // Needs a runtime whose Unsafe has invokeCleaner; otherwise a reflection exception reaches the
    // caller. The buffer must not be read after this call.
    Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
    Field theUnsafe = unsafeClass.getDeclaredField("theUnsafe");
    theUnsafe.setAccessible(true);
    Method invokeCleaner = unsafeClass.getMethod("invokeCleaner", ByteBuffer.class);
    invokeCleaner.invoke(theUnsafe.get(null), buffer);
  }
}
