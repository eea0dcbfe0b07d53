package com.briridor.exoplayer.com.google.android.exoplayer.extractor;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Reads pssh (Protection System Specific Header) boxes: box size, type 'pssh', version and
 * flags, the 16 byte system id, the key id list (version 1 only), then the size and bytes of the
 * system specific data.
 */
public final class PsshAtomUtil {

  private static final int TYPE_PSSH = 0x70737368; // 'pssh'

  private PsshAtomUtil() {} // Prevent instantiation.

  /**
   * Returns the scheme specific data of a pssh box.
   *
   * @param atom The whole pssh box.
   * @param uuid The UUID of the scheme the data is wanted for.
   * @return The scheme specific data, or null if the box is malformed or belongs to another
   *     scheme.
   */
  public static byte[] parseSchemeSpecificData(byte[] atom, UUID uuid) {
    PsshAtom psshAtom = parsePsshAtom(atom);
    if (psshAtom == null || !psshAtom.uuid.equals(uuid)) {
      return null;
    }
    return psshAtom.schemeData;
  }

  /**
   * Returns the system id of a pssh box.
   *
   * @param atom The whole pssh box.
   * @return The system id, or null if the box is malformed.
   */
  public static UUID parseUuid(byte[] atom) {
    PsshAtom psshAtom = parsePsshAtom(atom);
    return psshAtom == null ? null : psshAtom.uuid;
  }

  private static PsshAtom parsePsshAtom(byte[] atom) {
    // Header (8), version and flags (4), system id (16) and data size (4) at least.
    if (atom == null || atom.length < 32) {
      return null;
    }
    ByteBuffer buffer = ByteBuffer.wrap(atom);
    if (buffer.getInt() != atom.length || buffer.getInt() != TYPE_PSSH) {
      return null;
    }
    int version = (buffer.getInt() >>> 24) & 0xFF;
    if (version > 1) {
      return null;
    }
    UUID uuid = new UUID(buffer.getLong(), buffer.getLong());
    if (version == 1) {
      int keyIdCount = buffer.getInt();
      if (keyIdCount < 0 || buffer.remaining() < 4 || keyIdCount > (buffer.remaining() - 4) / 16) {
        return null;
      }
      buffer.position(buffer.position() + keyIdCount * 16);
    }
    int dataSize = buffer.getInt();
    if (dataSize != buffer.remaining()) {
      return null;
    }
    byte[] schemeData = new byte[dataSize];
    buffer.get(schemeData);
    return new PsshAtom(uuid, schemeData);
  }

  private static final class PsshAtom {

    private final UUID uuid;
    private final byte[] schemeData;

    private PsshAtom(UUID uuid, byte[] schemeData) {
      this.uuid = uuid;
      this.schemeData = schemeData;
    }

  }

}
