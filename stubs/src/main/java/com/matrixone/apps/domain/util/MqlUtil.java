// Stand-in for the ENOVIA framework API (com.matrixone.apps.domain.util.MqlUtil): the in-memory MQL interpreter matrix.db.Mql, see README
package com.matrixone.apps.domain.util;

import matrix.db.Context;
import matrix.db.Mql;
import matrix.util.MatrixException;

public class MqlUtil
{
	/** runs the command with $1..$n bound to args; unknown commands throw */
	public static String mqlCommand(Context ctx, String cmd, String[] args) throws FrameworkException
	{
		try
		{
			return Mql.run(ctx, cmd, args);
		}
		catch (FrameworkException e)
		{
			throw e;
		}
		catch (MatrixException | RuntimeException e)
		{
			throw new FrameworkException(e);
		}
	}
}
