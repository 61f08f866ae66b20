// Stand-in for the ENOVIA web framework (com.matrixone.servlet.ServletUtil), see README
package com.matrixone.servlet;

import javax.servlet.http.HttpSession;

public class ServletUtil
{
	public static void putSessionValue(HttpSession session, String name, Object value)
	{
		session.setAttribute(name, value);
	}
}
