/*
 * Checks that a WAV file holds 16-bit mono 16 kHz PCM and locates its sample data. It can then
 * copy a byte range of that data into a standalone WAV, or search for a quiet point at which to
 * split a long recording. The constructor walks the RIFF chunks once and stores the data chunk's
 * position and length. Both slice and nextBoundary use byte positions measured from the start of
 * the sample data.
 */
package cn.zentavo.memoir;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

final class PcmWaveFile {
  final File file;
  final long offset;
  final long bytes;

  PcmWaveFile(File file) throws IOException {
    this.file = file;
    long offset = -1;
    long bytes = 0;
    boolean format = false;
    try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
      // Chunk ids are read big-endian as written, while sizes and format fields are little-endian
      // and so are byte-reversed.
      if (input.readInt() != 0x52494646) throw new IOException("Invalid RIFF");
      input.skipBytes(4);
      if (input.readInt() != 0x57415645) throw new IOException("Invalid WAVE");
      while (input.getFilePointer() + 8 <= input.length()) {
        int id = input.readInt();
        long size = Integer.toUnsignedLong(Integer.reverseBytes(input.readInt()));
        long start = input.getFilePointer();
        // A chunk claiming more bytes than remain in the file is rejected rather than read past
        // the end.
        if (size > input.length() - start) throw new IOException("Incomplete WAV");
        if (id == 0x666d7420) {
          if (size < 16) throw new IOException("Invalid PCM format");
          int encoding = Short.toUnsignedInt(Short.reverseBytes(input.readShort()));
          int channels = Short.toUnsignedInt(Short.reverseBytes(input.readShort()));
          int rate = Integer.reverseBytes(input.readInt());
          // Skips the byte rate and block align fields to reach bits per sample.
          input.skipBytes(6);
          int sample = Short.toUnsignedInt(Short.reverseBytes(input.readShort()));
          format = encoding == 1 && channels == 1 && rate == 16000 && sample == 16;
        } else if (id == 0x64617461) {
          bytes = size;
          offset = start;
        }
        // Chunks with an odd size have one pad byte, so the next chunk starts at an even position.
        input.seek(start + size + (size & 1));
      }
    }
    // An odd data length cannot hold whole 16-bit samples.
    if (!format || offset < 0 || (bytes & 1) != 0) throw new IOException("Unsupported WAV format");
    this.offset = offset;
    this.bytes = bytes;
  }

  /**
   * The range must be even and lie inside the data. The 44-byte header's byte rate of 32000 is
   * 16000 samples times 2 bytes.
   */
  byte[] slice(long start, int length) throws IOException {
    if (start < 0 || length < 0 || start + length > bytes || (length & 1) != 0)
      throw new IOException("Invalid WAV slice");
    byte[] output = new byte[44 + length];
    try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
      input.seek(offset + start);
      input.readFully(output, 44, length);
    }
    ByteBuffer buffer = ByteBuffer.wrap(output).order(ByteOrder.LITTLE_ENDIAN);
    buffer.put(new byte[]{'R', 'I', 'F', 'F'})
        .putInt(36 + length)
        .put(new byte[]{'W', 'A', 'V', 'E', 'f', 'm', 't', ' '})
        .putInt(16)
        .putShort((short) 1)
        .putShort((short) 1)
        .putInt(16000)
        .putInt(32000)
        .putShort((short) 2)
        .putShort((short) 16)
        .put(new byte[]{'d', 'a', 't', 'a'})
        .putInt(length);
    return output;
  }

  long nextBoundary(long target) throws IOException {
    // The limit is 240 s after target (7,680,000 bytes), or the data end if that comes first, in
    // which case the end itself is returned.
    long limit = Math.min(bytes, target + 240L * 16000 * 2);
    if (limit == bytes) return limit;
    long window = 100L * 16 * 2;
    byte[] frame = new byte[(int) window];
    try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
      // The search covers at most the last 6 s before the limit and starts no sooner than 1 s
      // after target. For example, with target 0 and a long file it scans 7,488,000 to 7,680,000
      // in 3200-byte (100 ms) frames.
      long start = Math.max(target + 32000, limit - 6L * 16000 * 2);
      long best = limit;
      double quiet = Double.MAX_VALUE;
      // Pick the quietest frame in the search range as the split point.
      for (long position = start; position + window <= limit; position += window) {
        input.seek(offset + position);
        input.readFully(frame);
        double energy = 0;
        for (int index = 0; index < frame.length; index += 2) {
          // Builds each little-endian signed sample: the low byte is masked, and the high byte
          // keeps its sign through the shift.
          double sample = (short) ((frame[index] & 255) | (frame[index + 1] << 8));
          energy += sample * sample;
        }
        if (energy < quiet) {
          quiet = energy;
          // The split point is the middle of the quietest frame. If no whole frame fits, best
          // stays at limit.
          best = position + window / 2;
        }
      }
      return best;
    }
  }
}
