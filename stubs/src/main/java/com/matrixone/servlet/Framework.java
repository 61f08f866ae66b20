// Stand-in for the ENOVIA web framework (com.matrixone.servlet.Framework): session-held Context, see README
package com.matrixone.servlet;

import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import matrix.db.Context;
import matrix.util.MatrixException;

public class Framework
{
	/** Session attribute holding the main Context of a logged-in session. */
	public static final String CONTEXT_ATTRIBUTE = "ematrix.context";

	public static boolean isLoggedIn(HttpServletRequest req)
	{
		return getMainContext(req) != null;
	}

	public static Context getMainContext(HttpServletRequest req)
	{
		return getMainContext(req.getSession(false));
	}

	public static void setContext(HttpSession session, Context ctx)
	{
		session.setAttribute(CONTEXT_ATTRIBUTE, ctx);
	}

	public static Context getFrameContext(HttpServletRequest req) throws MatrixException
	{
		return getFrameContext(req.getSession(false));
	}

	/** A new connected Context for the user of the session's main Context (null when not logged in); the caller shuts it down. */
	public static Context getFrameContext(HttpSession session) throws MatrixException
	{
		Context main = getMainContext(session);
		if (main == null)
		{
			return null;
		}
		String tenant = main.getTenant();
		Context ctx = new Context("");
		ctx.setUser(tenant == null || tenant.isEmpty() ? main.getUser() : main.getUser() + "@@" + tenant);
		ctx.setPassword(main.getPassword());
		ctx.setCredentials(main.getCredentials());
		ctx.connect();
		String role = main.getRole();
		if (role != null && !role.isEmpty())
		{
			ctx.resetRole(role);
		}
		return ctx;
	}

	/** The preferred locale of an Accept-Language header, or the default locale. */
	public static Locale getLocale(String acceptLanguage)
	{
		try
		{
			List<Locale.LanguageRange> ranges = Locale.LanguageRange.parse(acceptLanguage);
			Locale locale = Locale.forLanguageTag(ranges.get(0).getRange());
			if (!locale.getLanguage().isEmpty())
			{
				return locale;
			}
		}
		catch (RuntimeException e)
		{
			// no or malformed header
		}
		return Locale.getDefault();
	}

	private static Context getMainContext(HttpSession session)
	{
		return session == null ? null : (Context) session.getAttribute(CONTEXT_ATTRIBUTE);
	}
}
