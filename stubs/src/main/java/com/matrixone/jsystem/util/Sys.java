// Stand-in for the MatrixOne jsystem utilities (com.matrixone.jsystem.util.Sys): JDK system properties and environment, see README
package com.matrixone.jsystem.util;

public class Sys
{
	/** The system property of that name when set, else the environment variable, else null. */
	public static String getEnvEx(String name)
	{
		String value = System.getProperty(name);
		return value != null ? value : System.getenv(name);
	}

	/** The environment variable of that name, or null. */
	public static String getEnv(String name)
	{
		return System.getenv(name);
	}
}
