package com.brirelin.core;

import java.io.IOException;

/**
 * Turns one byte array into another.
 */
public interface ByteTransform {

    /**
     * Throws IOException when the input bytes cannot be turned into output.
     */
    public byte[] transform(byte[] data) throws IOException;

}
