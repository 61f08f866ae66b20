// Stand-in for the CAS sign-in server (Jasig CAS) that CASAuthenticator calls: login ticket, login, logout; see README
package casserver;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import matrix.db.Context;

/**
 * GET  login?type=1 : a new login ticket, between quotes
 * POST login        : username, password, lt; on success the cookie CASTGC (ticket granting ticket)
 * POST logout       : ends the ticket granting ticket of the CASTGC cookie and removes the cookie
 * The user and password are checked by connecting to the ENOVIA stand-in.
 */
public class CasServerServlet extends HttpServlet
{
	private static final String TGC = "CASTGC";

	private final Set<String> _loginTickets = ConcurrentHashMap.newKeySet();
	private final Map<String, String> _grantingTickets = new ConcurrentHashMap<String, String>();

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException
	{
		if (!"/login".equals(req.getPathInfo()))
		{
			resp.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		String lt = "LT-" + UUID.randomUUID();
		_loginTickets.add(lt);
		resp.setContentType("text/plain");
		resp.getWriter().print("\"" + lt + "\"");
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException
	{
		resp.setContentType("text/plain");
		if ("/login".equals(req.getPathInfo()))
		{
			String user = req.getParameter("username");
			String lt = req.getParameter("lt");
			if (lt == null || !_loginTickets.remove(lt) || !checkPassword(user, req.getParameter("password")))
			{
				resp.getWriter().print("Authentication failed");
				return;
			}
			String tgt = "TGT-" + UUID.randomUUID();
			_grantingTickets.put(tgt, user);
			resp.addCookie(tgc(req, tgt, -1));
			resp.getWriter().print("Logged in: " + user);
		}
		else if ("/logout".equals(req.getPathInfo()))
		{
			if (req.getCookies() != null)
				for (Cookie cookie : req.getCookies())
					if (TGC.equals(cookie.getName()))
						_grantingTickets.remove(cookie.getValue());
			resp.addCookie(tgc(req, "", 0));
			resp.getWriter().print("Logged out");
		}
		else
			resp.sendError(HttpServletResponse.SC_NOT_FOUND);
	}

	private static Cookie tgc(HttpServletRequest req, String value, int maxAge)
	{
		Cookie cookie = new Cookie(TGC, value);
		cookie.setPath(req.getContextPath() + req.getServletPath());
		cookie.setMaxAge(maxAge);
		return cookie;
	}

	/** user and password are right when an ENOVIA Context connects with them */
	private static boolean checkPassword(String user, String password)
	{
		if (user == null || password == null)
			return false;
		Context ctx = new Context("");
		ctx.setUser(user);
		ctx.setPassword(password);
		try
		{
			ctx.connect();
			ctx.shutdown();
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}
}
