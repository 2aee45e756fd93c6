/*
 * Holds a 64-bit database id paired with a 64-bit secret and converts between two 16-byte
 * encodings. The binary form is dbId then secret, while the hex form stores dbId XOR secret in its
 * first 8 bytes and the secret in its last 8. The string constructor, fromStringToBinary,
 * fromBinaryToString and asHex each apply or undo that XOR. The getters decode the bit layout that
 * Utils.generateDbId packs into dbId.
 */
package com.dortanex.sdk.internal;

import com.google.common.io.BaseEncoding;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class Zuid {

    private final long dbId;
    private final long secret;


    public Zuid(long dbId, long secret) {
        this.dbId = dbId;
        this.secret = secret;
    }


    /**
     * Reads dbId then secret big-endian with no XOR; any length other than 16 leaves both at 0,
     * and a null array throws NullPointerException.
     */
    public Zuid(final byte[] bytes) {
        if (bytes.length == 16) {
            ByteBuffer buffer = ByteBuffer.wrap(bytes);
            this.dbId = buffer.getLong();
            this.secret = buffer.getLong();
        } else {
            this.dbId = 0;
            this.secret = 0;
        }
    }


    /**
     * Hex whose first long is 6 and second long is 3 gives secret 3 and dbId 6 ^ 3 = 5, the
     * inverse of asHex; any other length gives 0 and 0.
     */
    public Zuid(String zuid) {
        if (zuid.length() == 32) {
            ByteBuffer buffer = ByteBuffer.wrap(BaseEncoding.base16().decode(zuid));
            long tempDbId = buffer.getLong();
            this.secret = buffer.getLong();
            this.dbId = tempDbId ^ this.getSecret();
        } else {
            this.dbId = 0;
            this.secret = 0;
        }
    }


    public Zuid(Zuid useAsCopyFrom) {
        this.dbId = useAsCopyFrom.dbId;
        this.secret = useAsCopyFrom.secret;
    }


    /**
     * Returns 16 zero bytes when the length is not 32; otherwise the first long is XORed back to
     * the plain dbId and the same buffer is rewritten in place.
     */
    public static byte[] fromStringToBinary(String hexZUID) {
        ByteBuffer buffer = ByteBuffer.allocate(16);
        if (hexZUID.length() == 32) {
            buffer = ByteBuffer.wrap(BaseEncoding.base16().decode(hexZUID));
            long tempDbId = buffer.getLong();
            long tempSecret = buffer.getLong();
            ((Buffer) buffer).clear();
            buffer.putLong(tempDbId ^ tempSecret);
            buffer.putLong(tempSecret);
        }

        return buffer.array();
    }


    /**
     * Copies the bytes, flips to read, then clears and rewrites the same buffer with dbId ^ secret
     * followed by secret; any other non-null length returns the literal below instead of 32 hex
     * characters.
     */
    public static String fromBinaryToString(final byte[] bytesZUID) {
        if (bytesZUID == null)
            return null;

        if (bytesZUID.length == 16) {
            ByteBuffer buffer = ByteBuffer.allocate(bytesZUID.length);
            for (byte b : bytesZUID) {
                buffer.put(b);
            }
            ((Buffer) buffer).flip();
            long dbId = buffer.getLong();
            long secret = buffer.getLong();
            ((Buffer) buffer).clear();
            buffer.putLong(dbId ^ secret);
            buffer.putLong(secret);

            return BaseEncoding.base16().encode(buffer.array());
        }

        return "0x0000000000000000";
    }


    public final byte[] asBinary() {
        ByteBuffer buffer = ByteBuffer.allocate(16);
        buffer.putLong(this.getDbId());
        buffer.putLong(this.getSecret());

        return buffer.array();
    }


    public final String asHex() {
        ByteBuffer buffer = ByteBuffer.allocate(16);
        buffer.putLong(this.getDbId() ^ this.getSecret());
        buffer.putLong(this.getSecret());
        
        return BaseEncoding.base16().encode(buffer.array());
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Zuid))
            return false;

        Zuid that = (Zuid) other;
        return this.dbId == that.dbId && this.secret == that.secret;
    }
    
    @Override
    public int hashCode() {
        // Equal Zuids share dbId and secret and so hash alike; the cast keeps the low 32 bits of
        // the XOR.
        return (int) (dbId ^ secret);
    }


    /**
     * Shifts out the 22 low bits laid down by generateDbId and adds the epoch back, giving the
     * creation time in milliseconds.
     */
    public long getCreated() {
        return (dbId >> 22) + Utils.TWEPOCH;
    }


    public int getDataCenter() {
        return (int) ((dbId >> 17) & 0x1F);
    }


    public long getDbId() {
        return this.dbId;
    }


    public long getSecret() {
        return this.secret;
    }


    public int getSequence() {
        return (int) (dbId & 0XFFF);
    }


    public int getWorkerId() {
        return (int) ((dbId >> 12) & 0x1F);
    }

}
