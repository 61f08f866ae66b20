/*
 * A login exception that keeps its own cause field, so a cause can be set once later when none was
 * given at construction.
 */
package com.lanvebex.vplmsecurity;

import com.lanvebex.m1sidlserver.m1sidlservlet.itf.CATSidlException;

public class PLMSecurityLoginException extends CATSidlException
{
	/**
	 * Holds this object itself as a marker meaning no cause yet; only the two-argument constructor
	 * sets that marker.
	 */
	private Throwable _initCause;

	// constructeur
	public PLMSecurityLoginException (Throwable cause, String pInternalMessage, String pLocalMessage)
	{
		super (cause, pInternalMessage, pLocalMessage);
		_initCause = cause;
	}
	public PLMSecurityLoginException (String pInternalMessage, String pLocalMessage)
	{
		super (pInternalMessage, pLocalMessage);
		_initCause = this;
	}



	/**
	 * Accepted only while the marker is in place, so a cause given to the constructor or an
	 * earlier call is never replaced.
	 */
	public Throwable initCause (Throwable cause)
	{
		if (_initCause != this)  		// Can't overwrite cause
			throw new IllegalStateException ("Can't overwrite cause");

		if (cause == this)			// Self-causation not permitted
			throw new IllegalArgumentException ("Self-causation not permitted");

		_initCause = cause;
		return this;
	}

	/**
	 * Translates the marker back to null for callers.
	 */
	public Throwable getCause()
	{
		return (_initCause==this ? null : _initCause);
	}

}
