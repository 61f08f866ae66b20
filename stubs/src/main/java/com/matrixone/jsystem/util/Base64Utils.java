// Stand-in for the MatrixOne jsystem utilities (com.matrixone.jsystem.util.Base64Utils): java.util.Base64, see README
package com.matrixone.jsystem.util;

import java.util.Base64;

public class Base64Utils
{
	public static String encode(byte[] bytes)
	{
		return Base64.getEncoder().encodeToString(bytes);
	}

	/** Throws IllegalArgumentException when the text is not Base64. */
	public static byte[] decode(String text)
	{
		return Base64.getDecoder().decode(text);
	}
}
