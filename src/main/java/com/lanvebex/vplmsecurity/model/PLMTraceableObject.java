/*
 * Gives subclasses debug and entry/exit tracing helpers that send each message to the Logger from
 * log() or, when that is null, to the CATIMonitor from trace(). Both hooks are overridable; by
 * default log() yields null and trace() returns whatever log() yields. On the monitor path,
 * traceIn and traceOut bracket a block with braces and indentation, so each traceIn needs one
 * matching traceOut.
 */
package com.lanvebex.vplmsecurity.model;

import com.lanvebex.plmsecurity.util.Logger;
import com.matrixone.jsystem.traces.CATIMonitor;

public abstract class PLMTraceableObject
{
	private static final Logger _default_logger = Logger.getLogger( PLMTraceableObject.class );
	
	
	protected CATIMonitor
	trace()
	{
		return log();
	}

	protected Logger
	log()
	{
		return null;
	}
		
	protected void
	debug(String msg)
	{
		if ( log() != null )
		{
			log().debug(msg);
		}
		else
		{
			trace().traceText(msg);
		}
	}

	protected void
	debug(String msg, Throwable iExc)
	{
		if ( log() != null )
		{
			log().debug(msg, iExc);
		}
		else
		{
			trace().traceException(msg, iExc);
		}
	}

	protected void
	traceIn(String msg)
	{
		if ( log() != null )
		{
			log().traceIn(msg);
		}
		else
		{
			CATIMonitor tracer = trace();
			// Braces and indentation are written only at trace level 1 or higher; traceOut checks
			// the same level, so the unindent stays matched.
			if (tracer != null &&  tracer.isTracing(1))
			{
				tracer.traceText(msg);
				tracer.traceText("{");
				tracer.traceIndent();
			}
		}
	}

	protected void
	traceOut()
	{
		traceOut(null);
	}

	protected void
	traceOut(String msg)
	{
		if ( log() != null )
		{
			log().traceOut(msg);
		}
		else
		{
			CATIMonitor tracer = trace();
			if (tracer != null &&  tracer.isTracing(1))
			{
				tracer.traceUnindent();
				if (msg != null) tracer.traceText("} " + msg);
				else		     tracer.traceText("}");
			}
		}
	}

	protected void
	traceOut(String msg, Exception iExc)
	{
		if ( log() != null )
		{
			log().traceOut(msg, iExc);
		}
		else
		{
			CATIMonitor tracer = trace();
			if (tracer != null &&  tracer.isTracing(1))
			{
				tracer.traceException(msg, iExc);
				tracer.traceUnindent();
				tracer.traceText("}");
			}
		}
	}

	protected boolean
	isTraceOn()
	{
		if ( log() != null )
		{
			return log().isDebugEnabled();
		}
		else
		{
			return trace().isTracing(1);
		}
	}

	protected boolean
	isTraceOn(int level)
	{
		if ( log() != null )
		{
			// A level of 2 or more maps to trace-level logging; 1 or less maps to debug level.
			return ( level > 1 ? log().isTraceEnabled() :  log().isDebugEnabled() );
		}
		else
		{
			return trace().isTracing(level);
		}
	}
}
