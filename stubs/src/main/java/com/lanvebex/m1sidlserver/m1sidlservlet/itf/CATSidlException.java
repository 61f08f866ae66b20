// Stand-in for the SIDL server interfaces (com.lanvebex.m1sidlserver.m1sidlservlet.itf): in-memory exception, see README
package com.lanvebex.m1sidlserver.m1sidlservlet.itf;

import java.util.HashMap;
import java.util.Map;

/**
 * SIDL error: a message id in a component (message catalog), with message parameters per type
 * (2 = request, 4 = diagnostic), indices starting at 1.
 */
public class CATSidlException extends Exception
{
	private final String _component;
	private final String _msgId;
	private final Map<Integer, String[]> _params = new HashMap<Integer, String[]>();

	public CATSidlException(String component, String msgId)
	{
		super(msgId);
		_component = component;
		_msgId = msgId;
	}

	public CATSidlException(Throwable cause, String component, String msgId)
	{
		super(msgId, cause);
		_component = component;
		_msgId = msgId;
	}

	public String getComponent()
	{
		return _component;
	}

	public String getMsgId()
	{
		return _msgId;
	}

	public int getNbParam(int type)
	{
		String[] params = _params.get(type);
		return params == null ? 0 : params.length;
	}

	public void setNbParam(int type, int n)
	{
		String[] params = new String[n];
		String[] old = _params.get(type);
		if (old != null)
		{
			System.arraycopy(old, 0, params, 0, Math.min(n, old.length));
		}
		_params.put(type, params);
	}

	public String getMessageParam(int type, int idx)
	{
		String[] params = _params.get(type);
		return params == null || idx < 1 || idx > params.length ? null : params[idx - 1];
	}

	public void setMessageParam(int type, int idx, String value)
	{
		if (idx > getNbParam(type))
		{
			setNbParam(type, idx);
		}
		_params.get(type)[idx - 1] = value;
	}
}
