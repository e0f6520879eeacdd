/*
 * Wraps a 12-byte STUN transaction id with equality and hashing by content, so equal ids match as
 * keys.
 */
package com.dravovio.eva.client.ice;

import java.util.Arrays;

/**
 * Stun Transaction ID(12 bytes)
 */
public final class TransactionId {
    byte[] bytes = new byte[12];

    public TransactionId() {
    }

    public TransactionId(final byte[] bytes) {
        // Copies exactly 12 bytes. Extra source bytes are ignored, and a shorter source array
        // throws ArrayIndexOutOfBoundsException.
        System.arraycopy(bytes, 0, this.bytes, 0, this.bytes.length);
    }

    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        final TransactionId other = (TransactionId) obj;
        if (!(Arrays.equals(this.bytes, other.bytes)))
            return false;
        return true;
    }

    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + Arrays.hashCode(this.bytes);
        return result;
    }

    /**
     * Two lowercase hex digits per byte, 24 characters in total. A negative byte such as -1 prints
     * as "ff".
     */
    public final String toString() {
        final StringBuilder buf = new StringBuilder(this.bytes.length * 2);
        for (int i = 0; i < this.bytes.length; ++i) {
            buf.append(String.format("%02x", this.bytes[i]));
        }
        return buf.toString();
    }
}
