/*
 * Holds the SDK version string as a constant; the class cannot be instantiated.
 */
package com.my.target;

public final class SDKVersion {
	public static final String VERSION = "4.6.0";

	private SDKVersion() {
	}
}
