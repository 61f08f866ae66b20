// Stand-in for the ENOVIA web framework (com.matrixone.servlet.FrameworkServlet): session-held Context, see README
package com.matrixone.servlet;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import matrix.db.Context;

public class FrameworkServlet extends HttpServlet
{
	public static boolean isLoggedIn(HttpSession session)
	{
		return session.getAttribute(Framework.CONTEXT_ATTRIBUTE) != null;
	}

	/** Shuts the session's Context down and invalidates the session. */
	protected void doLogout(HttpServletRequest req, HttpServletResponse resp) throws IOException
	{
		HttpSession session = req.getSession(false);
		if (session == null)
		{
			resp.sendError(HttpServletResponse.SC_UNAUTHORIZED, "No session");
			return;
		}
		Context ctx = (Context) session.getAttribute(Framework.CONTEXT_ATTRIBUTE);
		String user = ctx == null ? null : ctx.getUser();
		if (ctx != null)
		{
			try
			{
				ctx.shutdown();
			}
			catch (Exception e)
			{
				// already disconnected
			}
		}
		session.invalidate();
		resp.setContentType("text/plain");
		resp.getWriter().println("logout=" + user);
	}
}
