/*
 * Offers one static step that always throws UnsupportedOperationException, so any call to it fails
 * at once.
 */
package com.bravaren.template;

/**
 * Byte step of the protected level-data path. Not worked out: levels are read as plain JSON
 * (isBooleanSettingSix() is false), so this exists only for the code to compile.
 */
public class ByteTransform {

    public static void apply(byte[] data, int seed, int code) {
        throw new UnsupportedOperationException("protected level data is not supported");
    }
}
