package com.lanvebex.plmsecurity.ticket.store;

import com.lanvebex.plmsecurity.ticket.LoginTicket;

import java.util.HashMap;

/*
 * This is the store when no connection is used.<br/>
 */
class MemoryLoginTicketStore extends LoginTicketStore {

	/**
	 * Tickets live only in this map, keyed by getKey(), and are lost with this store instance.
	 */
	HashMap<String, LoginTicket> _store = new HashMap<String, LoginTicket>();

	/**
	 * @param ticket
	 *            the ticket to store, replacing any ticket with the same key
	 * @see com.lanvebex.plmsecurity.ticket.store.LoginTicketStore#storeTicket(com.lanvebex.plmsecurity.ticket.LoginTicket)
	 */
	@Override
	public void storeTicket(LoginTicket ticket) throws Exception {
		String key = ticket.getKey();
		_store.put(key, ticket);
	}

	/**
	 * Update the ticket in the store when it is proceeded by the service
	 * 
	 * @param ticket
	 *            the ticket to update
	 * @see com.lanvebex.plmsecurity.ticket.store.LoginTicketStore#updateTicket(com.lanvebex.plmsecurity.ticket.LoginTicket)
	 */
	@Override
	public void updateTicket(LoginTicket ticket) throws Exception {
		// Same as storing: the ticket replaces any one under its key, and a key not yet stored is
		// added rather than rejected.
		storeTicket(ticket);
	}

	/**
	 * @param key
	 *            the key of the ticket.
	 * @return the current value of the ticket, or null if it is not stored
	 * @see com.lanvebex.plmsecurity.ticket.store.LoginTicketStore#queryTicket(java.lang.String)
	 */
	@Override
	public LoginTicket queryTicket(String key) throws Exception {
		LoginTicket ticket = _store.get(key);
		return ticket;
	}

	/**
	 * Invalidate the ticket
	 * 
	 * @param ticket
	 *            the ticket to invalidate
	 * @see com.lanvebex.plmsecurity.ticket.store.LoginTicketStore#invalidateTicket(com.lanvebex.plmsecurity.ticket.LoginTicket)
	 */
	@Override
	public void invalidateTicket(LoginTicket ticket) throws Exception {
		String key = ticket.getKey();
		// A ticket whose key is not stored leaves the store unchanged, with no error.
		if (_store.containsKey(key)) {
			_store.remove(key);
		}
	}

}
