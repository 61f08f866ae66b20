// Stand-in for the ENOVIA web framework (com.matrixone.servlet.MatrixBindingListener): shuts the session's Context down, see README
package com.matrixone.servlet;

import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import matrix.db.Context;
import matrix.util.MatrixException;

public class MatrixBindingListener implements HttpSessionBindingListener
{
	private final Context _ctx;

	public MatrixBindingListener(Context ctx)
	{
		_ctx = ctx;
	}

	@Override
	public void valueBound(HttpSessionBindingEvent event)
	{
	}

	/** Removed from the session or session invalidated: the Context is shut down. */
	@Override
	public void valueUnbound(HttpSessionBindingEvent event)
	{
		try
		{
			_ctx.shutdown();
		}
		catch (MatrixException e)
		{
			// already disconnected
		}
	}
}
