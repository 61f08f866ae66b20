// Stand-in for the MatrixOne jsystem utilities (com.matrixone.jsystem.util.UUID): java.util.UUID, see README
package com.matrixone.jsystem.util;

public class UUID
{
	/** A new random UUID as 32 upper-case hex characters. */
	public static String getNewUUIDHEXString()
	{
		return java.util.UUID.randomUUID().toString().replace("-", "").toUpperCase();
	}
}
