/*
 * Two int constants, 26 and 33, used as row lengths.
 */
package com.bravaren.template;

/**
 * Sizes of the letter rows in Utils.getLetter.
 */
public final class Alphabets {
    public static final int LATIN_SIZE = 26;
    public static final int LOCAL_SIZE = 33;
}
