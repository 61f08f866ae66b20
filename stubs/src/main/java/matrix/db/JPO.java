// Stand-in for the ENOVIA server API (matrix.db.JPO): in-memory, only the JPO method the project calls, see README
package matrix.db;

import matrix.util.MatrixException;

public class JPO
{
	/** emxcommonPushPopShadowAgent.getShadowAgentPassword: the password of the user agent */
	public static Object invoke(Context ctx, String program, String[] initArgs, String method, String[] args, Class<?> ret) throws MatrixException
	{
		if (!"emxcommonPushPopShadowAgent".equals(program) || !"getShadowAgentPassword".equals(method))
			throw new MatrixException("JPO " + program + "." + method + " does not exist");
		final Server s = Server.get();
		synchronized (s)
		{
			return s.agent().get("password");
		}
	}
}
