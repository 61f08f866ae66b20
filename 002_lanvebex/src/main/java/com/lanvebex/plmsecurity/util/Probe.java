package com.lanvebex.plmsecurity.util;

import com.lanvebex.vplmsecurity.PLMSecurityLocationManager;

import java.util.HashMap;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import matrix.db.Context;

import org.slf4j.MDC;

/**
 * Measure a step by creating beginning and end an instance of this class.
 */
public class Probe {
	public enum LEVEL {
		NONE, DEBUG, UNKNOWN, INFO, WARNING, ERROR
	}

	protected static final Logger _logProbe = Logger.getLogger("probe");
	protected static final String UNKNOWN = "unknown";
	protected static final String CTX_LOCATION = "login_location";

	protected static final String MDC_HASH = "hash";
	protected static final String MDC_SESSION = "session";

	protected static final String MAP_USER = "#user";
	protected static final String MAP_CTX = "#ctx";
	protected static final String MAP_LOCATION = "#location";
	protected static final String MAP_SESSION = "#session";
	protected static final String MAP_CLIENT_IP = "#clientIP";
	protected static final String MAP_CLIENT_MAC = "#clientMAC";
	protected static final String MAP_CLIENT_HOST = "#clientHost";

	protected final Logger _logEnd;

	private final String _probeName;
	private final String _className;
	private String _eventName;
	private LEVEL _level = LEVEL.INFO;
	private final HashMap<String, String> _map = new HashMap<String, String>();
	protected long _startTime = 0;
	private Throwable _error;

	public Probe(String probeName, Object classOrClassName, Logger logger) {
		_probeName = probeName;
		_logEnd = logger;
		if (classOrClassName != null) {
			_className = classOrClassName instanceof String ? (String) classOrClassName
					: classOrClassName.getClass().getSimpleName();
		} else
			_className = "";
	}

	public final String get(String name) {
		return _map.get(name);
	}

	public final Probe put(String attribute, String value) {
		_map.put(attribute, value);
		return this;
	}

	// conditionnal put
	public final Probe putIfNotNull(String attribute, String value) {
		if (value != null) {
			_map.put(attribute, value);
		}
		return this;
	}

	public static String getMDC(String attribute) {
		return MDC.get(attribute);
	}

	public final Probe setFailure(Throwable error) {
		_error = error;
		_level = error == null ? LEVEL.UNKNOWN : LEVEL.ERROR;
		return this;
	}

	protected final void setEvent(LEVEL level, String eventName) {
		_eventName = eventName;
		_level = level;
	}

	public final Probe setSessionId(String sessionId) {
		put(MAP_SESSION, sessionId);
		return this;
	}

	public Probe setRequestInfos(HttpServletRequest request) {
		if (request != null) {
			String remoteHost = request.getRemoteHost();

			putIfNotNull(MAP_CLIENT_IP, request.getRemoteAddr());
			putIfNotNull(MAP_CLIENT_HOST, remoteHost);
		}
		return this;
	}

	public Probe setContext(Context context) {
		if (context != null) {
			// users
			putIfNotNull(MAP_USER, context.getUser());
			String roleName = context.getRole();
			if (roleName != null) {
				put(MAP_CTX, roleName.startsWith("ctx::") ? roleName.substring(5): roleName);
			}
			putIfNotNull(MAP_CLIENT_IP, context.getIPAddress());
			putIfNotNull(MAP_CLIENT_HOST, context.getClientHost());
			try {
				putIfNotNull(MAP_CLIENT_MAC, context.getMACAddress());
			} catch (Exception e) {
			}
			String location = context.getCustomData(Probe.CTX_LOCATION);
			if (location != null || PLMSecurityLocationManager.isActive())
				put(MAP_LOCATION, location);
		}
		return this;
	}

	/**
	 * Trigger an event to be filled with low priority[log info level].
	 */
	public void sendEvent(LEVEL level, String eventName, String sessionId) {
		try {
			if (_logEnd.isInfoEnabled()) {
				MDC.put(MDC_SESSION, sessionId);
				setSessionId(sessionId);
				setEvent(level, eventName);
				write(_logEnd, true);
				MDC.remove(MDC_SESSION);
			}
		} catch (Exception e) {
			// nothing to do
		}
	}

	/**
	 * Send an exception to the administration logging.
	 */
	public void sendEvent(Throwable error, String eventName, String sessionId) {
		try {
			if (_logEnd.isInfoEnabled()) {
				MDC.put(MDC_SESSION, sessionId);
				setFailure(error);
				setSessionId(sessionId);
				setEvent(LEVEL.ERROR, eventName);
				write(_logEnd, true);
				MDC.remove(MDC_SESSION);
			}
		} catch (Exception e) {
			// nothing to do
		}
	}

	protected final void fillParameter(StringBuilder logText, String name, Object value) {
		logText.append(";" + name + "=" + value);
	}

	protected final void fillParameter(StringBuilder logText, String name, Object value, String defaultValue) {
		logText.append(";" + name + "=" + value + defaultValue);
	}

	protected final void fillParameterOrUnknown(StringBuilder logText, String name, Object value) {
		logText.append(";" + name + "=" + (value == null ? "unknown" : value));
	}

	/**
	 * Append user profile informations.
	 * 
	 * @param logText
	 */
	protected void addUserProfile(boolean longLog, StringBuilder logText, Logger log) {
		// get users
		String user = _map.get(MAP_USER);
		if (!longLog) {
			fillParameterOrUnknown(logText, "user", user);
		} else {
			String role = _map.get(MAP_CTX);
			fillParameterOrUnknown(logText, "user", user);
			fillParameterOrUnknown(logText, "context", role);
			String location = _map.get(MAP_LOCATION);
			if (PLMSecurityLocationManager.isActive())
				fillParameterOrUnknown(logText, "location", location);
			else if (location != null)
				fillParameter(logText, "location", location);
		}
	}

	protected void addServerInfo(boolean longLog, StringBuilder logText, Logger log) {
		// Export session if allowed
		if (log.isTraceEnabled()) {
			String sessionId = _map.get(MAP_SESSION);
			if (sessionId != null) {
				fillParameter(logText, "session", sessionId);
			}
		}
	}

	protected void addClientInfo(boolean longLog, StringBuilder logText, Logger log) {
		String clientIP = _map.get(MAP_CLIENT_IP);
		String clientMac = _map.get(MAP_CLIENT_MAC);
		String clientHost = _map.get(MAP_CLIENT_HOST);

		fillParameterOrUnknown(logText, "clientIP", clientIP);
		fillParameterOrUnknown(logText, "clientHost", clientHost);
		fillParameterOrUnknown(logText, "clientMac", clientMac);
	}

	protected void write(Logger log, boolean longLog) {
		final StringBuilder logText = new StringBuilder();
		Thread currentThread = Thread.currentThread();
		logText.append("tid=" + currentThread.getId());

		fillParameter(logText, MDC_HASH, Integer.toHexString(((int) (_startTime > 0 ? _startTime : System
				.currentTimeMillis())) % this.hashCode()));

		// define current class
		fillParameter(logText, "class", _className);
		if (_probeName != null)
			fillParameter(logText, "probe", _probeName);
		if (_eventName != null)
			fillParameter(logText, "event", _eventName);

		if (longLog) {
			// measure
			if (_startTime > 0) {
				fillParameter(logText, "elapsed", System.currentTimeMillis() - _startTime, "ms");
			}
			fillParameter(logText, "mem", (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1000, "kb");
		}

		// span user profile informations
		addUserProfile(longLog, logText, log);

		// write status code
		if (longLog) {
			if (_error == null) {
				if (_level.compareTo(LEVEL.DEBUG) > 0)
					fillParameter(logText, "status", _level == LEVEL.INFO ? "ok" : _level.toString().toLowerCase());
			} else {
				fillParameter(logText, "status", "error");
			}
		}

		addServerInfo(longLog, logText, log);
		addClientInfo(longLog, logText, log);

		// Write other params.
		Set<String> keySet = _map.keySet();
		for (String param : keySet) {
			if (!param.startsWith("#")) {
				fillParameter(logText, param, _map.get(param));
			}
		}

		if (longLog) {
			// write trace
			if (_error == null) {
				switch (_level) {
				case ERROR:
					log.error(logText.toString());
					break;
				case WARNING:
					log.warn(logText.toString());
					break;
				case INFO:
				case UNKNOWN:
				case NONE:
					log.info(logText.toString());
					break;
				default:
					log.debug(logText.toString());
				}
			} else {
				log.error(logText.toString() + ";", _error);
			}
		} else {
			log.info(logText.toString());
		}
	}
}
