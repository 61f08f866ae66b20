// Stand-in for the ENOVIA server API (matrix.db.Context): in-memory, every Context reaches the one shared Server state, see README
package matrix.db;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import com.matrixone.jdl.MatrixSession;

import matrix.util.MatrixException;

public class Context
{
	final String _host;
	String _user = "";
	String _password = "";
	String _tenant;
	String _role = "";
	String _application = "";
	String _vault;
	private String _sessionId;
	private boolean _connected;
	private int _transaction;
	/** business objects as they were before the current transaction changed them (null value: did not exist) */
	Map<String, Server.Obj> _undo;
	/** saved identities of pushContext */
	final Deque<String[]> _stack = new ArrayDeque<String[]>();
	private MatrixSession _session;
	private Map _credentials;
	private Map<Object, Object> _customData = new HashMap<Object, Object>();
	private Locale _locale;
	private String _language;
	private String _timezone;
	private String _cookie;

	public Context(String host) { _host = host; }

	/**
	 * Checks user and password against the server. Without a user: the PAM class named by
	 * MX_PAM_AUTHENTICATE_CLASS authenticates the credentials when there are some, else the
	 * connection is anonymous (getUser() is "").
	 */
	public void connect() throws MatrixException
	{
		final Server s = Server.get();
		final String pam = Environment.getValue(this, "MX_PAM_AUTHENTICATE_CLASS");
		if (_user.isEmpty() && _credentials != null && pam != null && !pam.isEmpty())
		{
			final String arg = Environment.getValue(this, "MX_PAM_AUTHENTICATE_ARG");
			final String[] args = (arg == null || arg.trim().isEmpty()) ? new String[0] : arg.trim().split(" +");
			final Object login;
			try
			{
				final Class<?> c = Class.forName(pam);
				final Object plugin = c.getConstructor(Context.class, String[].class).newInstance(this, args);
				login = c.getMethod("authenticate", Context.class, String[].class).invoke(plugin, this, args);
			}
			catch (java.lang.reflect.InvocationTargetException e)
			{
				throw new MatrixException("Authentication failed (" + pam + "): " + e.getCause().getMessage());
			}
			catch (Exception e)
			{
				throw new MatrixException(e);
			}
			if (login == null || login.toString().isEmpty())
				throw new MatrixException("Authentication failed (" + pam + "): no user");
			setUser(login.toString());
			synchronized (s)
			{
				s.person(_user);
			}
		}
		else if (!_user.isEmpty())
		{
			synchronized (s)
			{
				final Server.Obj p = s.find("person", _user);
				if (p == null || !p.get("password").equals(_password == null ? "" : _password))
					throw new MatrixException("Authentication failed for user '" + _user + "'");
			}
		}
		_connected = true;
	}

	/**
	 * Shutting down only marks this stub's context as disconnected and leaves its user, role and
	 * any open transaction in place; the real Context also closes its connection to the server.
	 */
	public void shutdown() throws MatrixException { _connected = false; }

	public boolean isConnected() { return _connected; }

	public boolean checkContext() { return _connected; }

	public boolean isInitialized() { return _connected; }

	public boolean isContextSet() { return _connected; }

	/** "login" or "login@@tenant" */
	public void setUser(String user)
	{
		final int at = (user == null) ? -1 : user.indexOf("@@");
		_user = (user == null) ? "" : (at < 0 ? user : user.substring(0, at));
		_tenant = (at < 0) ? null : user.substring(at + 2);
	}

	public String getUser() { return _user; }

	public void setPassword(String password) { _password = password; }

	public String getPassword() { return _password; }

	public String getTenant() { return _tenant; }

	public boolean isTenant() { return _tenant != null && !_tenant.isEmpty(); }

	public String getRole() { return _role; }

	/** only a role the user is assigned to (directly or through groups); a system admin may take any role */
	public void resetRole(String role) throws MatrixException
	{
		final String r = (role == null) ? "" : role;
		final Server s = Server.get();
		synchronized (s)
		{
			if (!r.isEmpty() && (s.find("role", r) == null || !(s.isAdmin(_user) || s.closure(_user).contains(r))))
				throw new MatrixException("User '" + _user + "' cannot take role '" + r + "'");
		}
		_role = r;
	}

	public String getApplication() throws MatrixException { return _application; }

	public void setApplication(String application) { _application = application; }

	public void setVault(String vault) { _vault = vault; }

	public void setSessionId(String sessionId) { _sessionId = sessionId; }

	public synchronized MatrixSession getSession()
	{
		if (_session == null)
			_session = new MatrixSession(UUID.randomUUID().toString());
		return _session;
	}

	public void setCredentials(Map credentials) { _credentials = credentials; }

	public Map getCredentials() { return _credentials; }

	public void setCustomData(Map data) { _customData = (data == null) ? new HashMap<Object, Object>() : new HashMap<Object, Object>(data); }

	public void setCustomData(String key, String value) { _customData.put(key, value); }

	public String getCustomData(String key)
	{
		final Object v = _customData.get(key);
		return v == null ? null : v.toString();
	}

	public void setLocale(Locale locale) { _locale = locale; }

	public Locale getLocale() { return _locale == null ? Locale.getDefault() : _locale; }

	public void setLanguage(String language) { _language = language; }

	public void setTimezone(String timezone) { _timezone = timezone; }

	public void setRequestCookie(String cookie) { _cookie = cookie; }

	/** the client address is not known to an in-process context */
	public String getIPAddress() { return null; }

	public String getClientHost() { return null; }

	public String getMACAddress() { return null; }

	public void start(boolean update, boolean a, boolean b) throws MatrixException
	{
		if (_transaction != 0)
			throw new MatrixException("A transaction is already active");
		_transaction = update ? 2 : 1;
		_undo = new HashMap<String, Server.Obj>();
	}

	public void commit() throws MatrixException
	{
		if (_transaction == 0)
			throw new MatrixException("No active transaction");
		_transaction = 0;
		_undo = null;
	}

	/** undoes the business-object changes of the transaction */
	public void abort() throws MatrixException
	{
		if (_transaction == 0)
			throw new MatrixException("No active transaction");
		final Server s = Server.get();
		synchronized (s)
		{
			s.rollback(this);
		}
		_transaction = 0;
		_undo = null;
	}

	public int getTransactionType() throws MatrixException { return _transaction; }
}
