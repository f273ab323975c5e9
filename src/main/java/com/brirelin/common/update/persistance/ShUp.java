/*
 * Holds a string-to-string map that callers read and fill in place through the getter.
 */
package com.brirelin.common.update.persistance;

import java.util.HashMap;
import java.util.Map;

public class ShUp
{
	private Map<String, String> up = new HashMap<String, String>();

	public Map<String, String> getUp()
	{
		return up;
	}

	@Override
	public String toString()
	{
		return "ShUp{" +
				"up=" + up +
				'}';
	}
}
