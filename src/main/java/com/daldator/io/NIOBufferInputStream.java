package com.daldator.io;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channel;

/**
 * Reads a byte buffer from its current position; closing the stream closes the channel the
 * buffer was mapped from.
 */
public class NIOBufferInputStream extends InputStream {

  ByteBuffer buffer;

  Channel channel;

  public NIOBufferInputStream(ByteBuffer buffer, Channel channel) {
    this.buffer = buffer;
    this.channel = channel;
  }

  @Override
  public int read() {
    // The mask maps bytes 0x80 to 0xFF to 128..255, so none reads back as -1, which means end of
    // stream.
    return buffer.hasRemaining() ? buffer.get() & 0xFF : -1;
  }

  @Override
  public int read(byte[] b, int off, int len) {
    // A zero length returns 0 even at the end, as InputStream requires.
    if (len == 0) {
      return 0;
    }
    if (!buffer.hasRemaining()) {
      return -1;
    }
    len = Math.min(len, buffer.remaining());
    buffer.get(b, off, len);
    return len;
  }

  @Override
  public int available() {
    return buffer.remaining();
  }

  @Override
  public void close() throws IOException {
    // With no channel, close does nothing and the buffer stays as it is.
    if (channel != null) {
      channel.close();
    }
  }
}
