package com.evsaro.common.datastore;

import java.io.Serializable;

/**
 * A binary value stored as a serialized field.
 */
public class Blob implements Serializable {

    /**
     * Stored chunks hold serialized Blobs, so changing this makes them unreadable.
     */
    private static final long serialVersionUID = 1L;

    private final byte[] bytes;

    /**
     * Keeps the given array itself, so changes to that array show in the blob.
     */
    public Blob(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
