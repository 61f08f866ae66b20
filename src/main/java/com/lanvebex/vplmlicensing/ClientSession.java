/*
 * Parses or builds a client session record of four fields, namely client id, client name,
 * timestamp in milliseconds and session number, joined by "/". The string constructor reads the
 * form that getSessionID produces, with an optional trailing "|", and marks the record valid only
 * when both numbers parse. The other constructor stamps the current time and is always valid.
 */
package com.lanvebex.vplmlicensing;

import com.lanvebex.vplmsecurity.util.PLMUtil;

/**
 * Class used to report client's information for enterprise license tracking.
 */
public class ClientSession {

	private static final String _gsSEP = "/";

	private String _sClientID;
	private String _sClientName;
	private long _tTimeStamp = 0;
	private int _nSessionNumber = 0;

	private boolean _bValid = false;

	public ClientSession( String session ) {
		// A null session throws NullPointerException here; an empty one leaves the record invalid.
		int nLength = session.length();

		if (nLength > 0) {
			if (session.charAt(nLength - 1) == '|')
				session = session.substring(0, nLength - 1);

			String[] tokens = PLMUtil
					.split(session, _gsSEP);

			// Tokens past the fourth are ignored; fewer than four leave the record invalid.
			if (tokens.length >= 4) {
				_sClientID = tokens[0];
				_sClientName = tokens[1];
				// If a number fails to parse, id and name stay set and the timestamp may already
				// be set, but _bValid stays false.
				try {
					_tTimeStamp = (new Long(tokens[2])).longValue();
					_nSessionNumber = (new Integer(tokens[3])).intValue();

					_bValid = true;
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}
	}

	public ClientSession( String sID, String sName, int nSessionNumber ) {
		_sClientID = sID;
		_sClientName = sName;
		_tTimeStamp = System.currentTimeMillis();
		_nSessionNumber = nSessionNumber;

		_bValid = true;
	}

	public String getClientID() {
		return this._sClientID;
	}

	public String getClientName() {
		return this._sClientName;
	}

	public long getTimeStamp() {
		return this._tTimeStamp;
	}

	public void updateTimeStamp() {
		this._tTimeStamp = System.currentTimeMillis();
	}

	public int getSessionNumber() {
		return this._nSessionNumber;
	}

	public void setSessionNumber( int nNumber ) {
		// Zero or negative values are ignored and the previous number is kept.
		if (nNumber > 0)
			this._nSessionNumber = nNumber;
	}

	/**
	 * For id "A", name "B", stamp 1000 and number 3 this gives "A/B/1000/3".
	 */
	public String getSessionID() {
		return (_sClientID + _gsSEP + _sClientName + _gsSEP + _tTimeStamp
				+ _gsSEP + _nSessionNumber);
	}

	public boolean isValid() {
		return this._bValid;
	}
}
