// Stand-in for the ENOVIA framework API (com.matrixone.apps.domain.util.ContextUtil): in-memory, see README
package com.matrixone.apps.domain.util;

import matrix.db.Context;
import matrix.db.Server;
import matrix.util.MatrixException;

public class ContextUtil
{
	public interface Callable
	{
		Object call(Context ctx) throws Exception;
	}

	/** switches to the super user (the user agent, schema property person_UserAgent) */
	public static void pushContext(Context ctx) throws FrameworkException { pushContext(ctx, null, null, null); }

	/** user null: the user agent with its password; else that user (password checked only when given) */
	public static void pushContext(Context ctx, String user, String pwd, String vault) throws FrameworkException
	{
		try
		{
			Server.get().push(ctx, user, pwd, vault);
		}
		catch (MatrixException e)
		{
			throw new FrameworkException(e);
		}
	}

	/** restores the identity saved by the last pushContext */
	public static void popContext(Context ctx) throws FrameworkException
	{
		try
		{
			Server.get().pop(ctx);
		}
		catch (MatrixException e)
		{
			throw new FrameworkException(e);
		}
	}

	public static Object runInAnonymousContext(Callable callable) throws Exception
	{
		final Context ctx = new Context("");
		ctx.connect();
		try
		{
			return callable.call(ctx);
		}
		finally
		{
			ctx.shutdown();
		}
	}
}
