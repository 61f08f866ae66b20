/*
 * Locates a named security mask as a classpath resource under /vplm/mask/ with the suffix
 * .SecurityMask and keeps its URL. The constructor throws FileNotFoundException when no such
 * resource exists, tracing it first when tracing is on.
 */
package com.lanvebex.vplmsecurity;

import com.lanvebex.plmsecurity.util.Logger;
import com.lanvebex.vplmsecurity.model.PLMTraceableObject;

import java.io.FileNotFoundException;
import java.net.URL;

import matrix.db.Context;

public class PLMSecurityMask extends PLMTraceableObject
{
	private static final String	_relativeMaskResourceRoot	= "/vplm/mask/";
	private static final Logger	_trace										  = Logger.getLogger ("SecurityMask");

	private	URL			_url;
	private String 	_name;

	public PLMSecurityMask (Context ctx, String maskName)
		throws FileNotFoundException
	{
		_name	= maskName;
		_url	= null;

		String	sResource = _relativeMaskResourceRoot+maskName+".SecurityMask";
		// Class.getResource with a leading slash resolves from the classpath root. Example: mask
		// "Default" looks for /vplm/mask/Default.SecurityMask.
		_url = getClass().getResource (sResource);
		if (_url == null)
		{
			FileNotFoundException	ffe = new FileNotFoundException ("Could not find resource '"+sResource+"'");
			if (isTraceOn() == true)
				debug ("new("+maskName+")", ffe);
			throw ffe;
		}
		if (isTraceOn() == true)
			debug ("new("+_name+"): mask was found in = "+_url);
	}

	@Override
	protected Logger
	log()
	{	return _trace;	}
}
