package com.briridor.exoplayer.com.google.android.exoplayer.extractor.mp4;

import com.briridor.exoplayer.com.google.android.exoplayer.extractor.ExtractorSampleSource.UnrecognizedInputFormatException;
import com.briridor.exoplayer.com.google.android.exoplayer.extractor.PsshAtomUtil;
import com.briridor.virtuososdk.client.drm.IDrmInitData;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Reads the DRM init data of a fragmented MP4 stream: the pssh boxes of its movie box (or of its
 * first movie fragment box when there is no movie box).
 */
public final class FragmentedMp4Extractor {

  private static final int TYPE_FTYP = 0x66747970; // 'ftyp'
  private static final int TYPE_STYP = 0x73747970; // 'styp'
  private static final int TYPE_SIDX = 0x73696478; // 'sidx'
  private static final int TYPE_MOOV = 0x6D6F6F76; // 'moov'
  private static final int TYPE_MOOF = 0x6D6F6F66; // 'moof'
  private static final int TYPE_MDAT = 0x6D646174; // 'mdat'
  private static final int TYPE_FREE = 0x66726565; // 'free'
  private static final int TYPE_SKIP = 0x736B6970; // 'skip'
  private static final int TYPE_EMSG = 0x656D7367; // 'emsg'
  private static final int TYPE_PSSH = 0x70737368; // 'pssh'

  private static final String MIME_TYPE_VIDEO_MP4 = "video/mp4";

  public FragmentedMp4Extractor() {}

  /**
   * Reads boxes from the start of the stream up to the end of the movie box (or first movie
   * fragment box) and maps the system id of each pssh box in it to the whole box.
   *
   * @param input The stream, positioned at the start of the init segment.
   * @return The DRM init data. It is empty when the stream carries no pssh box.
   * @throws UnrecognizedInputFormatException If the stream does not start with an ISO base media
   *     file format box, or a box size is invalid.
   * @throws IOException If reading fails.
   */
  public IDrmInitData readDrmInitData(InputStream input) throws IOException {
    DataInputStream data = new DataInputStream(input);
    final Map<UUID, IDrmInitData.SchemeInitData> schemeInitData = new HashMap<>();
    boolean firstBox = true;
    while (true) {
      long size;
      int type;
      try {
        size = data.readInt() & 0xFFFFFFFFL;
        type = data.readInt();
      } catch (EOFException e) {
        if (firstBox) {
          throw new UnrecognizedInputFormatException("Input too short for an MP4 box");
        }
        break;
      }
      long headerSize = 8;
      if (size == 1) {
        size = data.readLong();
        headerSize = 16;
      }
      if (firstBox && !isTopLevelBox(type)) {
        throw new UnrecognizedInputFormatException("Input does not start with an MP4 box");
      }
      firstBox = false;
      if (type == TYPE_MDAT) {
        break;
      }
      // A size of 0 means the box runs to the end of the stream.
      long bodySize = size == 0 ? -1 : size - headerSize;
      if (size != 0 && bodySize < 0) {
        throw new UnrecognizedInputFormatException("Invalid size " + size + " of box "
            + boxName(type));
      }
      if (type == TYPE_MOOV || type == TYPE_MOOF) {
        readPsshBoxes(readBody(data, bodySize), schemeInitData);
        break;
      }
      if (bodySize < 0) {
        break;
      }
      skipFully(data, bodySize);
    }
    return new IDrmInitData() {
      @Override
      public SchemeInitData get(UUID schemeUuid) {
        return schemeInitData.get(schemeUuid);
      }
    };
  }

  private static boolean isTopLevelBox(int type) {
    return type == TYPE_FTYP || type == TYPE_STYP || type == TYPE_SIDX || type == TYPE_MOOV
        || type == TYPE_MOOF || type == TYPE_FREE || type == TYPE_SKIP || type == TYPE_EMSG;
  }

  /**
   * Adds each well-formed pssh child of a container box body; the first box of a system wins.
   */
  private static void readPsshBoxes(byte[] container,
      Map<UUID, IDrmInitData.SchemeInitData> schemeInitData) {
    int position = 0;
    while (container.length - position >= 8) {
      long size = readUnsignedInt(container, position);
      int type = (int) readUnsignedInt(container, position + 4);
      if (size < 8 || size > container.length - position) {
        break;
      }
      if (type == TYPE_PSSH) {
        byte[] atom = new byte[(int) size];
        System.arraycopy(container, position, atom, 0, (int) size);
        UUID uuid = PsshAtomUtil.parseUuid(atom);
        if (uuid != null && !schemeInitData.containsKey(uuid)) {
          schemeInitData.put(uuid, new IDrmInitData.SchemeInitData(MIME_TYPE_VIDEO_MP4, atom));
        }
      }
      position += (int) size;
    }
  }

  /**
   * Reads a box body of the given size, or up to the end of the stream for a negative size. The
   * buffer grows with the data read, so a wrong size cannot cause a large allocation up front.
   */
  private static byte[] readBody(DataInputStream data, long bodySize) throws IOException {
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    long remaining = bodySize;
    while (bodySize < 0 || remaining > 0) {
      int toRead = bodySize < 0 ? buffer.length : (int) Math.min(buffer.length, remaining);
      int read = data.read(buffer, 0, toRead);
      if (read == -1) {
        if (bodySize < 0) {
          break;
        }
        throw new EOFException("Stream ended inside a box");
      }
      body.write(buffer, 0, read);
      remaining -= read;
    }
    return body.toByteArray();
  }

  private static void skipFully(DataInputStream data, long count) throws IOException {
    long remaining = count;
    while (remaining > 0) {
      long skipped = data.skip(remaining);
      if (skipped <= 0) {
        // skip may return 0 before the end; a read tells the end of the stream apart.
        if (data.read() == -1) {
          throw new EOFException("Stream ended inside a box");
        }
        skipped = 1;
      }
      remaining -= skipped;
    }
  }

  private static long readUnsignedInt(byte[] bytes, int position) {
    return ((bytes[position] & 0xFFL) << 24) | ((bytes[position + 1] & 0xFFL) << 16)
        | ((bytes[position + 2] & 0xFFL) << 8) | (bytes[position + 3] & 0xFFL);
  }

  private static String boxName(int type) {
    return new String(new char[] {(char) ((type >> 24) & 0xFF), (char) ((type >> 16) & 0xFF),
        (char) ((type >> 8) & 0xFF), (char) (type & 0xFF)});
  }

}
