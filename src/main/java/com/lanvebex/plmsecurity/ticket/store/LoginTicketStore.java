package com.lanvebex.plmsecurity.ticket.store;

import com.lanvebex.plmsecurity.ticket.ILoginTicketParam;
import com.lanvebex.plmsecurity.ticket.LoginTicket;
import com.lanvebex.plmsecurity.ticket.LoginTicketException;
import com.lanvebex.plmsecurity.ticket.LoginTicketExceptionConstants;
import com.lanvebex.plmsecurity.ticket.LoginTicketParam;
import com.lanvebex.plmsecurity.ticket.LoginTicketPrincipal;
import com.lanvebex.plmsecurity.ticket.LoginTicketServices;
import com.lanvebex.plmsecurity.util.Logger;
import com.lanvebex.vplmsecurity.model.PLMPosPerson;
import com.lanvebex.vplmsecurity.util.PLMUtil;

import java.lang.reflect.Constructor;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import matrix.db.Attribute;
import matrix.db.AttributeList;
import matrix.db.AttributeType;
import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * Used to store the {@link LoginTicket} in the ENOVIA database. The LoginTicket is stored using the following properties : <br/>
 * - An "LTLoginTicket" type with a specific revision "0" and in "eService Production" vault. <br/>
 * - It is promoted when created and its current state must be "used" to be queried. It is removed when invalidated. <br/>
 * - Dedicated object attributes are defined :
 * <ul>
 * <li>LTExpirationDate : string representation of the java long corresponding to the expiration date</li>
 * <li>LTStartDate : string representation of the java long corresponding to the start date.</li>
 * <li>LTUser : the user as defined in the security context (Person in ENOVIA). It must match the object owner.</li>
 * <li>LTContext : the security context for the user</li>
 * <li>LTRunasUser : if defined, the run-as user of the principal</li>
 * <li>LTCredentials : the password of the principal, not stored in external authentication mode</li>
 * <li>LTRestrictions : comma separated string representation of the clients allowed to use the ticket.</li>
 * <li>LTNumberOfUse : string representation of the java integer corresponding to the number of times the ticket can be used.</li>
 * <li>LTUseCount : string representation of the java integer corresponding to the number of times the ticket has been used.</li>
 * </ul>
 */
public abstract class LoginTicketStore implements LoginTicketExceptionConstants {

	private static final Logger _log = Logger.getLogger(LoginTicketStore.class);

	/**
	 * @return the default store instance
	 * @deprecated use {@link #getStore(Context, String)} instead.
	 */
	@Deprecated
	public static synchronized LoginTicketStore getStore() {
		// Created lazily on first call; synchronized so that concurrent first callers share one
		// instance.
		if (_default == null) {
			_default = new MemoryLoginTicketStore();
		}
		return _default;
	}

	/**
	 * @param ctx
	 *            the current valid context
	 * @param ticket
	 *            the ticket to integrate in a user context
	 * @return the store instance in function of the ticket encoding algorithm
	 */
	public static LoginTicketStore getStore(Context ctx, LoginTicket ticket) throws IllegalArgumentException {
		// A null ticket gives a null algorithm, which selects the connected store.
		return getStore(ctx, ticket != null? ticket.getAlgorythm() : null);
	}

	/**
	 * @param ctx
	 *            the current valid context
	 * @param algorythm
	 *            the algorithm used to crypt ticket
	 * @return the store in function of the encoding algorithm. Throws an IllegalArgumentException if no store found corresponding to the encoding
	 *         algorithm
	 */
	public static LoginTicketStore getStore(Context ctx, String algorythm) throws IllegalArgumentException {
		// The class name is this class's name with the algorithm appended; for "Xyz" that is
		// com.lanvebex.plmsecurity.ticket.store.LoginTicketStoreXyz. It needs a public constructor
		// taking a Context.
		if (algorythm != null) {
			try {
				Class<?> c = Class.forName(LoginTicketStore.class.getName() + algorythm);
				Constructor<?> constructor = c.getConstructor(Context.class);
				LoginTicketStore instance = (LoginTicketStore) constructor.newInstance(ctx);

				_log.debug("getStore(algo={}) : found", algorythm);
				return instance;
			} catch (final Exception e) {
				_log.error("Could not find valid LoginTicket converter for algorithm " + algorythm, e);
				throw new IllegalArgumentException("Could not find valid LoginTicket store for algorithm " + algorythm, e);
			}
		} else {
			// A new instance on every call; its constructor throws if ctx is null.
			return new ConnectedLoginTicketStore(ctx);
		}
	}

	/**
	 * @return indicates that encryption is used. By default, returns true.
	 */
	public boolean useEncryption() {
		return true;
	}

	/**
	 * @param key
	 *            the key of the ticket.
	 * @return the current value of the ticket
	 * @throws an
	 *             exception if the ticket query failed.
	 */
	public abstract LoginTicket queryTicket(String key) throws Exception;

	/**
	 * @param ticket
	 *            the ticket to store
	 * @throws an
	 *             exception if the ticket already exists or failed to store
	 */
	public abstract void storeTicket(LoginTicket ticket) throws Exception;

	/**
	 * Update the ticket in the store when it is proceeded by the service
	 * 
	 * @param ticket
	 *            the ticket to update
	 * @throws an
	 *             exception if the ticket does not exist or the update failed
	 */
	public abstract void updateTicket(LoginTicket ticket) throws Exception;

	/**
	 * Invalidate the ticket
	 * 
	 * @param ticket
	 *            the ticket to invalidate
	 * @throws an
	 *             exception if the ticket does not exist or the removal failed
	 */
	public abstract void invalidateTicket(LoginTicket ticket) throws Exception;

	/**
	 * Used only by the deprecated getStore(); getStore(Context, ...) never returns it.
	 */
	private static LoginTicketStore _default = null;

	/**
	 * This is the store used in connected mode. Handles the serialization/deserialization of the ticket<br/>
	 */
	private static class ConnectedLoginTicketStore extends LoginTicketStore {
		/**
		 * Type, revision and vault are fixed, so the ticket key, used as the object name,
		 * identifies one object.
		 */
		private static final String LT_TYPE = "LTLoginTicket";
		private static final String LT_POLICY = "LTLoginTicket";
		private static final String LT_REV = "0";
		private static final String LT_VAULT = "eService Production";

		private static final AttributeType LT_ATT_USER = new AttributeType("LTUser");
		private static final AttributeType LT_ATT_PWD = new AttributeType("LTCredentials");
		private static final AttributeType LT_ATT_RUNAS_USER = new AttributeType("LTRunasUser");
		private static final AttributeType LT_ATT_CONTEXT = new AttributeType("LTContext");
		private static final AttributeType LT_ATT_USE_MAX = new AttributeType("LTNumberOfUse");
		private static final AttributeType LT_ATT_USE_COUNT = new AttributeType("LTUseCount");
		private static final AttributeType LT_ATT_DATE_START = new AttributeType("LTStartDate");
		private static final AttributeType LT_ATT_DATE_EXPIR = new AttributeType("LTExpirationDate");
		private static final AttributeType LT_ATT_RESTRICTIONS = new AttributeType("LTRestrictions");

		final HashMap<String, LoginTicket> _store = new HashMap<String, LoginTicket>();
		final Context _ctx;

		public ConnectedLoginTicketStore(Context ctx) throws IllegalArgumentException {
			super();
			// Rejected here so that every operation can use _ctx without a null check.
			if (ctx == null) {
				throw new IllegalArgumentException("Context is null");
			}
			_ctx = ctx;
		}

		/**
		 * Runs before each write opens its own transaction. A pending update transaction is
		 * committed and any other active one is aborted. Errors are rethrown, so the caller fails
		 * before it starts a transaction.
		 */
		private void manageCurrentTransactionIfAny(Context ctx) throws Exception {
			try {
				int type = ctx.getTransactionType();
				// 0: no transaction, 2: update transaction
				if (type != 0) {
					if (type == 2) {
						_log.debug("An update transaction is active : must commit");
						ctx.commit();
					} else {
						_log.debug("A transaction is active : aborting it");
						ctx.abort();
					}
				}
			} catch (final Exception e) {
				_log.error("Could not manage previous transaction", e);
				throw e;
			}
		}

		private void printAttributes(String message, AttributeList lst) {
			_log.debug(message);

			final Iterator<Attribute> it = lst.iterator();
			while (it.hasNext()) {
				final Attribute attr = it.next();
				// credentials are never written to the log
				final String value = "LTCredentials".equals(attr.getName()) ? "********" : attr.getValue();
				_log.debug("> attr[{}] = {}", attr.getName(), value);
			}
		}

		/**
		 * Null values are skipped, so that attribute is not written at all. A Date is stored as
		 * epoch milliseconds, e.g. 1000 ms becomes "1000". Any other type is dropped, so callers
		 * pass numbers as strings.
		 */
		private void addAttribute(AttributeList list, AttributeType type, Object value) {
			if (value == null) {
				return;
			}

			if (value instanceof String) {
				list.addElement(new Attribute(type, (String) value));
			} else if (value instanceof Date) {
				list.addElement(new Attribute(type, Long.toString(((Date) value).getTime())));
			}

		}

		private BusinessObject getLTObject(String key) throws MatrixException {
			return new BusinessObject(LT_TYPE, key, LT_REV, LT_VAULT);
		}

		/**
		 * @param key
		 *            the key of the ticket.
		 * @return the current value of the ticket, or null if it does not exist
		 * @throws an
		 *             exception if the ticket is not valid for usage or the query failed.
		 */
		@Override
		public LoginTicket queryTicket(String key) throws Exception {
			// Stays null only when the object does not exist; every other failure throws.
			LoginTicket ticket = null;

			_log.debug("ConnectedStore.queryTicket({})", key);

			// An empty key is rejected like a null one.
			if (key == null || key.isEmpty()) {
				throw new IllegalArgumentException("Login Ticket key is null");
			}

			try {

				final BusinessObject ltObject = getLTObject(key);
				if (!ltObject.exists(_ctx)) {
					_log.debug("Ticket ({}) does not exist", key);
					return ticket;
				}

				_log.debug("Ticket was found: {}", ltObject.getName());

				// Check the object is valid : current state must be "used"
				final String currentState = ltObject.select(_ctx, "current");
				// An object that has not been promoted to "used" is refused.
				if (!currentState.equals("used")) {
					_log.debug("Ticket ({}) is not  valid for usage - current state is incorrect", ltObject.getName());
					throw new LoginTicketException("PLMSecurityLoginTicket", "Exception.TicketQueryFailed", key);
				}

				final AttributeList attrList = ltObject.getAttributeValues(_ctx);
				printAttributes("Values:", attrList);
				final Map<String, String> values = new HashMap<String, String>();
				{
					for (int i = 0; i < attrList.size(); i++) {
						final Attribute attr = (Attribute) attrList.get(i);
						values.put(attr.getName(), attr.getValue());
					}
				}

				// owner and LTUser must be the same
				final String nodeOwner = values.get("LTUser");
				final String objectOwner = ltObject.select(_ctx, "owner");
				// A missing LTUser yields null, which never equals the owner, so the ticket is
				// refused.
				if (!objectOwner.equals(nodeOwner)) {
					_log.debug("Ticket ({}) is not valid for usage - owner and LTUser are different", ltObject.getName());
					throw new LoginTicketException("PLMSecurityLoginTicket", "Exception.TicketQueryFailed", key);
				}

				final String pwd = values.get("LTCredentials");
				final String runAsUser = values.get("LTRunasUser");
				final String securityCtx = values.get("LTContext");

				LoginTicketPrincipal user = null;
				// The tenant is taken from the store context; it is not stored on the object.
				user = new LoginTicketPrincipal(nodeOwner, pwd, runAsUser, securityCtx, _ctx.getTenant());

				final String sStartDate = values.get("LTStartDate");
				final String sExpirationDate = values.get("LTExpirationDate");
				final String sClientRestrictions = values.get("LTRestrictions");
				final String sNumberOfUse = values.get("LTNumberOfUse");
				final String sUseCount = values.get("LTUseCount");

				final LoginTicketParam params = new LoginTicketParam();

				// Unparseable or non-positive values are ignored and the parameter keeps its
				// default; "0" and "abc" both leave the date unset.
				if (sStartDate != null && !sStartDate.isEmpty()) {
					try {
						final long date = Long.parseLong(sStartDate);
						if (date > 0l) {
							params.setStartDate(new Date(date));
						}
					} catch (final NumberFormatException nfe) {
					}
				}
				if (sExpirationDate != null && !sExpirationDate.isEmpty()) {
					try {
						final long date = Long.parseLong(sExpirationDate);
						if (date > 0l) {
							params.setExpirationDate(new Date(date));
						}
					} catch (final NumberFormatException nfe) {
					}
				}
				if (sClientRestrictions != null && !sClientRestrictions.isEmpty()) {
					// The comma-joined form written by storeTicket is split back; the TreeSet
					// sorts and removes duplicates, so "b,a,a" gives [a, b].
					final String[] elements = sClientRestrictions.split(",");
					if (elements != null && elements.length > 0) {
						Set<String> restrictions = new TreeSet<String>();
						for (int i = 0; i < elements.length; i++) {
							restrictions.add(elements[i]);
						}
						params.addClientsRestrictions(restrictions);
					}
				}
				// Unparseable counts are ignored. LTUseCount is the value last written by
				// updateTicket.
				if (sNumberOfUse != null && !sNumberOfUse.isEmpty()) {
					try {
						params.setMaxNumberOfUse(Integer.parseInt(sNumberOfUse));
					} catch (final NumberFormatException nfe) {
					}
				}
				if (sUseCount != null && !sUseCount.isEmpty()) {
					try {
						params.setNumberOfUse(Integer.parseInt(sUseCount));
					} catch (final NumberFormatException nfe) {
					}
				}

				ticket = new LoginTicket(key, user, params);

			} catch (Exception e) {
				_log.error("Querying ticket failed - Abort", e);
				// Every failure is wrapped again, including the LoginTicketExceptions thrown
				// above, which become the cause of a new TicketQueryFailed.
				throw new LoginTicketException(e, "PLMSecurityLoginTicket", "Exception.TicketQueryFailed", key);
			}

			return ticket;
		}

		/**
		 * @param ticket
		 *            the ticket to store
		 * @throws an
		 *             exception if the ticket already exists or failed to store
		 */
		@Override
		public void storeTicket(LoginTicket ticket) throws IllegalArgumentException, LoginTicketException {

			_log.debug("ConnectedStore.storeTicket({})", ticket);

			if (ticket == null) {
				throw new IllegalArgumentException("Login Ticket is null");
			}

			boolean bTxStarted = false;
			final String key = ticket.getKey();

			try {
				manageCurrentTransactionIfAny(_ctx);

				final BusinessObject ltObject = getLTObject(key);
				// A duplicate key fails before any transaction starts, so nothing is written and
				// nothing is aborted.
				if (ltObject.exists(_ctx)) {
					_log.error("Login Ticket [{}] already exists", key);
					throw new LoginTicketException("PLMSecurityLoginTicket", "Exception.TicketAlreadyExist", key);
				}

				// check the user is valid
				final LoginTicketPrincipal principal = ticket.getPrincipal();
				final String nodeOwner = principal.getName();
				String securityCtx = principal.getSecurityContext();
				// Without an explicit security context, one is derived from the store context's
				// role.
				if (securityCtx == null) {
					securityCtx = PLMUtil.M1RoleToContext(_ctx.getRole());
				}

				String token = ticket.getDescription();
				if (token == null) {
					// description not set. The token can be used to populate the description
					if (_log.isTraceEnabled()) {
						token = ticket.getToken();
					}
				}

				final StringList userCtxs;
				try {
					userCtxs = new PLMPosPerson(_ctx, nodeOwner).getSecurityContextIds();
				} catch (MatrixException mse) {
					throw new LoginTicketException(mse, "PLMSecurityLoginTicket", "Exception.CouldNotGetPrincipalContexts", key, nodeOwner);
				}
				// The user must be assigned to the chosen context. This is checked before the
				// transaction starts, so a refusal leaves nothing to roll back.
				if (userCtxs == null || !userCtxs.contains(securityCtx)) {
					throw new LoginTicketException("PLMSecurityLoginTicket", "Exception.UserIsNotAssignedToContext", nodeOwner, securityCtx);
				}

				_ctx.start(true, true, true);
				// Set just after start so that the catch block aborts only a transaction opened
				// here.
				bTxStarted = true;
				ltObject.create(_ctx, LT_TYPE);
				// Create the LT object attributes
				AttributeList lst = new AttributeList();

				addAttribute(lst, LT_ATT_USER, principal.getUser());
				// In external authentication mode no password is stored, and queryTicket then
				// reads null credentials.
				if (!LoginTicketServices.isExternalAuthenticationMode()) {
					addAttribute(lst, LT_ATT_PWD, principal.getPassword());
				}

				if (principal.getRunAsUser() != null) {
					addAttribute(lst, LT_ATT_RUNAS_USER, principal.getRunAsUser());
				}
				addAttribute(lst, LT_ATT_CONTEXT, securityCtx);
				final ILoginTicketParam param = ticket.getTicketParams();
				// The stored use count always starts at "0", whatever count the ticket carries.
				addAttribute(lst, LT_ATT_USE_COUNT, "0");
				// Converted to a string because addAttribute drops values that are neither String
				// nor Date.
				addAttribute(lst, LT_ATT_USE_MAX, Integer.toString(param.getMaxNumberOfUse()));
				if (param.getStartDate() != null) {
					addAttribute(lst, LT_ATT_DATE_START, param.getStartDate());
				}
				if (param.getExpirationDate() != null) {
					addAttribute(lst, LT_ATT_DATE_EXPIR, param.getExpirationDate());
				}
				// Clients are joined with commas, {a, b} becoming "a,b", which queryTicket splits
				// apart again, so a client name must not contain a comma. An empty set writes no
				// attribute.
				final Set<String> clients = param.getClientsRestrictions();
				if (clients != null) {
					StringBuilder sbClients = null;
					Iterator<String> it = clients.iterator();
					while (it.hasNext()) {
						final String client = it.next();
						if (sbClients == null) {
							sbClients = new StringBuilder(client);
						} else {
							sbClients.append(',').append(client);
						}
					}
					if (sbClients != null) {
						addAttribute(lst, LT_ATT_RESTRICTIONS, sbClients.toString());
					}
				}

				printAttributes("Creating ticket with attributes:", lst);
				ltObject.setAttributeValues(_ctx, lst);
				if (token != null) {
					ltObject.setDescription(_ctx, token);
				}
				_log.debug(">principal user = {}", principal.getUser());
				if (principal.getRunAsUser() != null) {
					_log.debug(">principal RunasUser = {}", principal.getRunAsUser());
				}
				_log.debug(">principal Name = owner or runas = {}", principal.getName());
				ltObject.setOrganizationOwner(_ctx, "");
				ltObject.setProjectOwner(_ctx, "");
				ltObject.update(_ctx);
				// Promotion comes after the attributes are written and moves the object to the
				// state queryTicket requires.
				ltObject.promote(_ctx);

				// Commit happens only after promotion; any earlier failure aborts, so no partly
				// built ticket is kept.
				_ctx.commit();
				_log.debug("Ticket was successfully created");
			} catch (final Exception e) {
				_log.error("Creating ticket failed - Abort", e);
				try {
					// A failure to abort is only logged, and the original exception is still
					// thrown.
					if (bTxStarted) {
						_ctx.abort();
					}
				} catch (final Exception ae) {
					_log.error("Could not abort transaction", ae);
				}

				// LoginTicketExceptions pass through unchanged; any other exception is wrapped as
				// TicketCreateFailed.
				if (!(e instanceof LoginTicketException)) {
					throw new LoginTicketException(e, "PLMSecurityLoginTicket", "Exception.TicketCreateFailed", key);
				} else {
					throw (LoginTicketException) e;
				}
			
			}
		}

		/**
		 * Update the ticket in the store when it is proceeded by the service
		 * 
		 * @param ticket
		 *            the ticket to update
		 * @throws an
		 *             exception if the ticket does not exist or the update failed
		 */
		@Override
		public void updateTicket(LoginTicket ticket) throws Exception {
			_log.debug("ConnectedStore.updateTicket({})", ticket);

			if (ticket == null) {
				throw new IllegalArgumentException("Login Ticket is null");
			}

			boolean bTxStarted = false;
			String key = ticket.getKey();

			try {
				manageCurrentTransactionIfAny(_ctx);
				final BusinessObject ltObject = getLTObject(key);
				// Checked before the transaction starts, so a missing ticket needs no abort.
				if (!ltObject.exists(_ctx)) {
					throw new LoginTicketException("PLMSecurityLoginTicket", "Exception.TicketDoesNotExist", key);
				}

				_ctx.start(true, true, true);
				bTxStarted = true;

				// update its param
				final ILoginTicketParam param = ticket.getTicketParams();
				AttributeList lst = new AttributeList();
				// Only the use count is rewritten; the other attributes keep the values set at
				// creation.
				addAttribute(lst, LT_ATT_USE_COUNT, Integer.toString(param.getNumberOfUse()));
				printAttributes("Updating ticket with attributes:", lst);
				ltObject.setAttributeValues(_ctx, lst);
				_ctx.commit();

				_log.debug("Ticket was successfully updated");

			} catch (final Exception e) {
				_log.error("Updating ticket failed - Abort", e);
				try {
					if (bTxStarted) {
						_ctx.abort();
					}
				} catch (final Exception ae) {
					_log.error("Could not abort transaction", ae);
				}

				if (!(e instanceof LoginTicketException)) {
					throw new LoginTicketException(e, "PLMSecurityLoginTicket", "Exception.TicketModifyFailed", key);
				} else {
					throw (LoginTicketException) e;
				}
			
			}
		}

		/**
		 * Invalidate the ticket
		 * 
		 * @param ticket
		 *            the ticket to invalidate
		 * @throws an
		 *             exception if the ticket does not exist or the removal failed
		 */
		@Override
		public void invalidateTicket(LoginTicket ticket) throws Exception {
			String key = null;

			_log.debug("ConnectedStore.removeTicket({})", ticket);

			if (ticket == null) {
				throw new IllegalArgumentException("Login Ticket is null");
			}

			boolean bTxStarted = false;
			key = ticket.getKey();

			try {
				manageCurrentTransactionIfAny(_ctx);
				final BusinessObject ltObject = getLTObject(key);
				if (!ltObject.exists(_ctx)) {
					throw new LoginTicketException("PLMSecurityLoginTicket", "Exception.TicketDoesNotExist", key);
				}

				_ctx.start(true, true, true);
				bTxStarted = true;
				// After removal, queryTicket returns null for this key instead of throwing.
				ltObject.remove(_ctx);
				_ctx.commit();

				_log.debug("Ticket was successfully removed");

			} catch (final Exception e) {
				_log.error("Invalidating ticket failed - Abort", e);
				try {
					if (bTxStarted) {
						_ctx.abort();
					}
				} catch (final Exception ae) {
					_log.error("Could not abort transaction", ae);
				}

				// LoginTicketExceptions pass through unchanged; any other exception is wrapped as
				// TicketRemoveFailed.
				if (!(e instanceof LoginTicketException)) {
					throw new LoginTicketException(e, "PLMSecurityLoginTicket", "Exception.TicketRemoveFailed", key);
				} else {
					throw (LoginTicketException) e;
				}
			
			}
		}

	}
}
