// Stand-in for the ENOVIA framework API (com.matrixone.apps.domain.util.FrameworkProperties): system property, else the seed's framework records, see README
package com.matrixone.apps.domain.util;

import matrix.db.Seed;

public class FrameworkProperties
{
	public static String getProperty(String name) throws FrameworkException
	{
		final String value = System.getProperty(name);
		if (value != null)
			return value;
		for (String[] r : Seed.records("framework"))
			if (r[0].equals(name))
				return r[1];
		return null;
	}
}
