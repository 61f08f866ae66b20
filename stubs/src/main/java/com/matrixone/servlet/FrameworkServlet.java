// Stand-in for the ENOVIA web framework (com.matrixone.servlet.FrameworkServlet): session-held Context, see README
package com.matrixone.servlet;

import javax.servlet.http.HttpSession;

public class FrameworkServlet
{
	public static boolean isLoggedIn(HttpSession session)
	{
		return session.getAttribute(Framework.CONTEXT_ATTRIBUTE) != null;
	}
}
