/*
 * build ignores its arguments and always throws UnsupportedOperationException, so any caller fails
 * at runtime.
 */
package com.brirelin.template.util;

/**
 * Key part of the protected level-data path. Not worked out: levels are read as plain JSON
 * (isBooleanSettingSix() is false), so this exists only for the code to compile.
 */
public class KeyBuilder {

    public static String build(String levelPackId, int checkValue, String derivedPart) {
        throw new UnsupportedOperationException("protected level data is not supported");
    }
}
