// Stand-in for the ENOVIA server API (matrix.util.ServerIdentity): the seed's server identity, see README
package matrix.util;

import java.util.List;

import matrix.db.Context;
import matrix.db.Seed;

public class ServerIdentity
{
	public static String getServerIdentity(Context ctx) throws MatrixException
	{
		final List<String[]> r = Seed.records("server");
		if (r.isEmpty())
			throw new MatrixException("No server identity");
		return r.get(0)[0];
	}
}
