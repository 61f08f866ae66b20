// Stand-in for the ENOVIA server API (matrix.db.Environment): in-memory, see README
package matrix.db;

import matrix.util.MatrixException;

public class Environment
{
	/** the Java system property of that name when set, else the seed's env record, else null */
	public static String getValue(Context ctx, String name) throws MatrixException
	{
		final String value = System.getProperty(name);
		if (value != null)
			return value;
		for (String[] r : Seed.records("env"))
			if (r[0].equals(name))
				return r[1];
		return null;
	}
}
