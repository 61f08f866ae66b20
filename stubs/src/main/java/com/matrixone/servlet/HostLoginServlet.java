// Stand-in for the ENOVIA framework's login (its login/logout servlets and an application URL): logs sessions in through the project's LoginService, see README
package com.matrixone.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import com.lanvebex.plmsecurity.login.IConnectedCallable;
import com.lanvebex.plmsecurity.login.LoginService;

import matrix.db.Context;

/**
 * /login: a new session logged in with the BASIC credentials and the security context of the request;
 * /whoami: a run in the logged-in session; /app/*: an application URL; /logout: the session logged out.
 * Each answers the user and role that run the request as text.
 */
public class HostLoginServlet extends FrameworkServlet
{
	private final LoginService _service = new LoginService("");

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		String path = req.getServletPath();
		if ("/logout".equals(path))
		{
			doLogout(req, resp);
			return;
		}
		if (!"/login".equals(path) && !"/whoami".equals(path))
		{
			Context ctx = Framework.getMainContext(req);
			HttpSession session = req.getSession(false);
			Object user = session == null ? null : session.getAttribute("currentUser");
			if (ctx != null)
				answer(resp, ctx.getUser(), ctx.getRole());
			else if (user != null)
				answer(resp, user.toString(), null);
			else
				resp.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Not logged in");
			return;
		}
		try
		{
			if ("/login".equals(path))
				_service.runInNewAuthenticatedSession(req, resp, false, new Answer(path));
			else
				_service.runAsAlreadyAuthenticated(req, resp, new Answer(path));
		}
		catch (Exception e)
		{
			// the LoginService has already sent the error
			log(path + " failed: " + e.getMessage());
			if ("/login".equals(path))
				_service.invalidateNewSession(req, resp);
		}
	}

	private static void answer(HttpServletResponse resp, String user, String role) throws IOException
	{
		resp.setContentType("text/plain");
		resp.getWriter().println("user=" + user);
		if (role != null)
			resp.getWriter().println("role=" + role);
	}

	/** Answers the user and the role of the connected Context. */
	private static class Answer implements IConnectedCallable
	{
		private final String _name;

		Answer(String name)
		{
			_name = name;
		}

		@Override
		public void run(HttpServletRequest req, HttpServletResponse resp, Context ctx, Object... args) throws Exception
		{
			answer(resp, ctx.getUser(), ctx.getRole());
		}

		@Override
		public String getName()
		{
			return _name;
		}
	}
}
