// Stand-in for the ENOVIA server API (matrix.util.LicenseUtil): licences the seed grants to the context user, see README
package matrix.util;

import java.util.HashMap;
import java.util.Map;

import matrix.db.Context;
import matrix.db.Server;

public class LicenseUtil
{
	/** client (true) or server (false) licences of the context user */
	public static String[] getLicenses(Context ctx, boolean client) throws MatrixException
	{
		return Server.get().licenses(ctx.getUser(), client ? "license.client" : "license.server").toArray(new String[0]);
	}

	public static String[] getAuthorizedProducts(Context ctx, boolean client) throws MatrixException
	{
		return Server.get().licenses(ctx.getUser(), "license.product").toArray(new String[0]);
	}

	/** casual licences: product -> value (seeded as PRODUCT=VALUE) */
	public static Map getCasualLicenses(Context ctx, boolean client) throws MatrixException
	{
		final Map<String, String> map = new HashMap<String, String>();
		for (String s : Server.get().licenses(ctx.getUser(), "license.casual"))
			map.put(s.substring(0, s.indexOf('=')), s.substring(s.indexOf('=') + 1));
		return map;
	}
}
