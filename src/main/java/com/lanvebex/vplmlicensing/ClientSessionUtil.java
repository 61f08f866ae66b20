/*
 * Each of the four session operations returns at once without reading its arguments or throwing.
 * Registering, unregistering, checking or reconnecting a client session therefore has no effect,
 * in any call order.
 */
package com.lanvebex.vplmlicensing;

import com.lanvebex.m1sidlserver.m1sidlservlet.itf.CATSidlException;

import matrix.db.Context;

public final class ClientSessionUtil
{
	//
	// - Standard session operations for client sessions -
	//
	
	public static void register (Context context, String clientID, String clientName, String session) throws CATSidlException {
		// ignore
		return;
	}
	public static void unregister (Context context, String clientID, String session) throws CATSidlException {
		// ignore
		return;
	}
	public static void check (Context context, String clientID, String session) throws CATSidlException {
		// ignore
		return;
	}
	public static void reconnect (Context context, String clientID, String session) throws CATSidlException {
		// ignore
		return;
	}
}
