// Stand-in for the 3DEXPERIENCE platform audit log (com.lanvebex.i3dx.log): one slf4j line per event, see README
package com.lanvebex.i3dx.log;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class I3DXAuditLog
{
	private static final Logger _log = LoggerFactory.getLogger("I3DXAuditLog");

	/** Logs a successful event (severity 0). */
	public static void logEvent(String type, Map<String, Object> data)
	{
		logEvent(type, data, 0, null);
	}

	public static void logEvent(String type, Map<String, Object> data, int severity, String msg)
	{
		if (severity == 0)
		{
			_log.info("event={} severity={} message={} data={}", type, severity, msg, data);
		}
		else
		{
			_log.warn("event={} severity={} message={} data={}", type, severity, msg, data);
		}
	}
}
