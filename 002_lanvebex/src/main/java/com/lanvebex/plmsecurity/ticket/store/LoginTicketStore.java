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

public abstract class LoginTicketStore implements LoginTicketExceptionConstants
{
    /** Logger **/
    private static final Logger _log = Logger
        .getLogger(LoginTicketStore.class);

    // Default store
    private static LoginTicketStore _default = null;

    /**
     * Get the default ticket store instance
     **/
    @Deprecated
    public static LoginTicketStore getStore()
    {
        if (_default == null)
        {
            _default = new MemoryLoginTicketStore();
        }
        return _default;
    }

    /**
     * Get ticket store for the conversion algorithm of a given Ticket
     * 
     * @param ticket
     *            <code>LoginTicket</code> whose algorithm is used, may be null
     * @return The associated ticket store instance
     * @throws IllegalArgumentException
     **/
    public static LoginTicketStore getStore(Context context,
        LoginTicket ticket) throws IllegalArgumentException
    {
        String converter = (ticket != null ? ticket.getAlgorythm() : null);
        return LoginTicketStore.getStore(context, converter);
    }

    /**
     * Get ticket store for given Ticket conversion algorithm
     * 
     * @param algorythm
     *            <code>String</code> conversion algorithm, may be null
     * @return The associated ticket store instance
     * @throws IllegalArgumentException
     **/
    public static LoginTicketStore getStore(Context context,
        String algorythm) throws IllegalArgumentException
    {
        // Use connected ticket store if algorythm is null
        if (algorythm != null)
        {
            LoginTicketStore res = null;
            // find ticket store using algorithm name
            Class<?> loginTicketStoreClass = null;
            try
            {
                loginTicketStoreClass = Class
                    .forName(LoginTicketStore.class.getName() +
                             algorythm);
                Constructor<?> constructor = loginTicketStoreClass
                    .getConstructor(Context.class);
                res = (LoginTicketStore) constructor
                    .newInstance(context);

                _log.debug("getStore(algo={}) : found", algorythm);
                return res;
            }
            catch (Exception exc)
            {
                _log.error("Could not find valid LoginTicket converter for algorithm " +
                               algorythm,
                    exc);
                throw new IllegalArgumentException(
                    "Could not find valid LoginTicket store for algorithm " +
                                                   algorythm,
                    exc);
            }
        }
        return new ConnectedLoginTicketStore(context);
    }

    // Should encryption be used
    public boolean useEncryption()
    {
        return true;
    }

    /**
     * Get the login ticket corresponding to the given key.
     * 
     * @param key The key identifying the ticket
     *            
     * @return the ticket , or null if there is no such ticket
     * @throws Exception
     *             if anything goes wrong
     **/
    public abstract LoginTicket queryTicket(String key) throws Exception;

    /**
     * Store a ticket in the store.<br>
     * 
     * @param ticket
     *            the ticket to store
     * 
     * @throws IllegalArgumentException
     *             if the ticket is <code>null</code>
     * @throws LoginTicketException
     *             if the ticket already exist in the store
     **/
    public abstract void storeTicket(LoginTicket ticket)
        throws Exception;

    /**
     * Update the ticket in the store.
     * 
     * @param ticket
     *            the ticket to update
     * 
     * @throws Exception
     *             if the ticket does not exist in the store
     **/
    public abstract void updateTicket(LoginTicket ticket)
        throws Exception;

    /**
     * Remove the corresponding ticket, making it unusable.
     * 
     * @param ticket
     *            the ticket to be removed
     * 
     * @throws Exception
     *             if the ticket does not exist in the store
     **/
    public abstract void invalidateTicket(LoginTicket ticket)
        throws Exception;

    // Ticket store based on the ENOVIA/V6 database
    private static class ConnectedLoginTicketStore extends
            LoginTicketStore
    {
        // Attributes of the LoginTicket object
        private static final String LT_TYPE = "LTLoginTicket";
        private static final String LT_POLICY = "LTLoginTicket";
        private static final String LT_REV = "0";
        private static final String LT_VAULT = "eService Production";

        private static final AttributeType LT_ATT_USER = new AttributeType(
            "LTUser");
        private static final AttributeType LT_ATT_PWD = new AttributeType(
            "LTCredentials");
        private static final AttributeType LT_ATT_RUNAS_USER = new AttributeType(
            "LTRunasUser");
        private static final AttributeType LT_ATT_CONTEXT = new AttributeType(
            "LTContext");

        private static final AttributeType LT_ATT_USE_MAX = new AttributeType(
            "LTNumberOfUse");
        private static final AttributeType LT_ATT_USE_COUNT = new AttributeType(
            "LTUseCount");
        private static final AttributeType LT_ATT_DATE_START = new AttributeType(
            "LTStartDate");
        private static final AttributeType LT_ATT_DATE_EXPIR = new AttributeType(
            "LTExpirationDate");
        private static final AttributeType LT_ATT_RESTRICTIONS = new AttributeType(
            "LTRestrictions");

        // Ticket map
        final HashMap<String, LoginTicket> _store = new HashMap<String, LoginTicket>();

        // Context
        final Context _ctx;

        /**
         * Create a ticket store connected to ENOVIA
         * 
         * @param context
         *            the context to use
         * @throws IllegalArgumentException
         *             if the context is <code>null</code>
         **/
        public ConnectedLoginTicketStore(Context context)
            throws IllegalArgumentException
        {
            if (context == null) throw new IllegalArgumentException(
                "Context is null");
            _ctx = context;
        }

        // Commit a current update transaction, abort any other one
        private void manageCurrentTransactionIfAny(Context ctx)
            throws Exception
        {
            try
            {
                int type = ctx.getTransactionType();
                if (type != 0)
                {
                    if (type == 2)
                    {
                        // The transaction is opened for writing so must commit
                        _log.debug("An update transaction is active : must commit");
                        ctx.commit();
                    }
                    else
                    {
                        _log.debug("A transaction is active : aborting it");
                        ctx.abort();
                    }
                }
            }
            catch (Exception exc)
            {
                _log.error("Could not manage previous transaction", exc);
                throw exc;
            }
        }

        // Debug attributes
        private void printAttributes(String text, AttributeList list)
        {
            _log.debug(text);
            Iterator<?> iter = list.iterator();
            while (iter.hasNext())
            {
                Attribute attr = (Attribute) iter.next();
                // Stored credentials are never written to the log
                String value = "LTCredentials".equals(attr.getName()) ? "****"
                    : attr.getValue();
                _log.debug("> attr[{}] = {}", attr.getName(), value);
            }
        }
        // Add a MQL attribute if the value is not null
        private void addAttribute(AttributeList attrs, AttributeType attr,
            Object value)
        {
            if (value == null) return;

            if (value instanceof String)
            {
                attrs.addElement(new Attribute(attr, (String) value));
            }
            else if (value instanceof Date)
            {
                Date date = (Date) value;
                attrs.addElement(new Attribute(attr, Long.toString(date
                    .getTime())));
            }
        }

        // Create a new LoginTicket business object
        private BusinessObject getLTObject(String key) throws MatrixException
        {
            return new BusinessObject(LT_TYPE, key, LT_REV, LT_VAULT);
        }

        // Generic query for Ticket
        @Override
        public LoginTicket queryTicket(String key) throws Exception
        {
            _log.debug("ConnectedStore.queryTicket({})", key);
            LoginTicket result = null;

            if (key == null || key.isEmpty())
            {
                throw new IllegalArgumentException("Login Ticket key is null");
            }

            try
            {
                // Check if the LoginTicket exists
                BusinessObject bo = getLTObject(key);
                if (!bo.exists(_ctx))
                {
                    _log.debug("Ticket ({}) does not exist", key);
                    return null;
                }
                _log.debug("Ticket was found: {}", bo.getName());

                // Get the stored values and initialize a ticket
                AttributeList values = bo.getAttributeValues(_ctx);
                printAttributes("Values:", values);

                Map<String, String> map = new HashMap<String, String>();
                for (int i = 0; i < values.size(); i++)
                {
                    Attribute adesc = (Attribute) values.get(i);
                    map.put(adesc.getName(), adesc.getValue());
                }

                // Principal values
                String user = map.get("LTUser");
                String pwd = map.get("LTCredentials");
                String runAsUser = map.get("LTRunasUser");
                String secured = map.get("LTContext");

                LoginTicketPrincipal ltp = new LoginTicketPrincipal(user, pwd,
                    runAsUser, secured, _ctx.getTenant());

                // Usage parameters
                String dateStart = map.get("LTStartDate");
                String dateExpire = map.get("LTExpirationDate");
                String clientRestrictions = map.get("LTRestrictions");
                String maxNumberOfUse = map.get("LTNumberOfUse");
                String currentNumberOfUse = map.get("LTUseCount");

                LoginTicketParam param = new LoginTicketParam();
                if (dateStart != null && !dateStart.isEmpty())
                {
                    try
                    {
                        long time = Long.parseLong(dateStart);
                        if (time > 0)
                        {
                            param.setStartDate(new Date(time));
                        }
                    }
                    catch (NumberFormatException e)
                    {
                    }
                }
                if (dateExpire != null && !dateExpire.isEmpty())
                {
                    try
                    {
                        long time = Long.parseLong(dateExpire);
                        if (time > 0)
                        {
                            param.setExpirationDate(new Date(time));
                        }
                    }
                    catch (NumberFormatException e)
                    {
                    }
                }
                if (clientRestrictions != null &&
                    !clientRestrictions.isEmpty())
                {
                    String split[] = clientRestrictions.split(",");
                    if (split != null && split.length > 0)
                    {
                        Set<String> set = new TreeSet<String>();
                        for (int i = 0; i < split.length; i++)
                        {
                            set.add(split[i]);
                        }
                        param.addClientsRestrictions(set);
                    }
                }
                if (maxNumberOfUse != null && !maxNumberOfUse.isEmpty())
                {
                    try
                    {
                        int val = Integer.parseInt(maxNumberOfUse);
                        param.setMaxNumberOfUse(val);
                    }
                    catch (NumberFormatException e)
                    {
                    }
                }
                if (currentNumberOfUse != null &&
                    !currentNumberOfUse.isEmpty())
                {
                    try
                    {
                        int val = Integer.parseInt(currentNumberOfUse);
                        param.setNumberOfUse(val);
                    }
                    catch (NumberFormatException e)
                    {
                    }
                }
                result = new LoginTicket(key, ltp, param);
            }
            catch (Exception exc)
            {
                _log.error("Querying ticket failed - Abort", exc);
                throw new LoginTicketException(
                    exc,
                    "PLMSecurityLoginTicket",
                    "Exception.TicketQueryFailed", key);
            }
            return result;
        }

        // Insertion of a LoginTicket
        @Override
        public void storeTicket(LoginTicket ticket)
            throws IllegalArgumentException, LoginTicketException
        {
            _log.debug("ConnectedStore.storeTicket({})", ticket);
            if (ticket == null)
            {
                throw new IllegalArgumentException("Login Ticket is null");
            }
            String key = ticket.getKey();

            boolean contextStarted = false;
            try
            {
                manageCurrentTransactionIfAny(_ctx);

                // Check if the LoginTicket already exist
                BusinessObject bo = this.getLTObject(key);
                if (bo.exists(_ctx))
                {
                    _log.error("Login Ticket [{}] already exists", key);
                    throw new LoginTicketException(
                        "PLMSecurityLoginTicket",
                        "Exception.TicketAlreadyExist", key);
                }

                // Get the creation info
                LoginTicketPrincipal principal = ticket.getPrincipal();
                String userId = principal.getName();
                String contextId = principal.getSecurityContext() == null ? _ctx
                    .getRole()
                    : principal.getSecurityContext();
                String token = ticket.getDescription();
                
                if (token == null && _log.isTraceEnabled())
                {
                    token = ticket.getToken();
                }

                // Check whether the context is valid
                StringList validCtx = null;
                try
                {
                    validCtx = new PLMPosPerson(_ctx, userId)
                        .getSecurityContextIds();
                }
                catch (MatrixException exc)
                {
                    throw new LoginTicketException(
                        exc,
                        "PLMSecurityLoginTicket",
                        "Exception.CouldNotGetPrincipalContexts",
                        key, userId);
                }
                boolean ctxOK = false;
                if (validCtx != null && validCtx.contains(contextId))
                    ctxOK = true;
                if (!ctxOK)
                {
                    throw new LoginTicketException(
                        "PLMSecurityLoginTicket",
                        "Exception.UserIsNotAssignedToContext",
                        userId, contextId);
                }

                // Start the context
                _ctx.start(true, true, true);
                contextStarted = true;

                // Creating the LoginTicket object
                bo.create(_ctx, LT_POLICY);

                // Set the attributes
                AttributeList attrList = new AttributeList();
                addAttribute(attrList, LT_ATT_USER, principal.getUser());
                if (!LoginTicketServices.isExternalAuthenticationMode())
                {
                    addAttribute(attrList, LT_ATT_PWD, principal.getPassword());
                }
                if (principal.getRunAsUser() != null)
                {
                    addAttribute(attrList, LT_ATT_RUNAS_USER, principal
                        .getRunAsUser());
                }
                addAttribute(attrList, LT_ATT_CONTEXT, contextId);

                // Generic usage parameters
                ILoginTicketParam param = ticket.getTicketParams();
                addAttribute(attrList, LT_ATT_USE_COUNT, "0");
                addAttribute(attrList, LT_ATT_USE_MAX, Integer
                    .toString(param.getMaxNumberOfUse()));
                if (param.getStartDate() != null)
                {
                    addAttribute(attrList, LT_ATT_DATE_START, param
                        .getStartDate());
                }
                if (param.getExpirationDate() != null)
                {
                    addAttribute(attrList, LT_ATT_DATE_EXPIR, param
                        .getExpirationDate());
                }
                Set<String> restrictions = param.getClientsRestrictions();
                if (restrictions != null)
                {
                    StringBuilder sb = null;
                    Iterator<String> iter = restrictions.iterator();
                    while (iter.hasNext())
                    {
                        String s = iter.next();
                        if (sb == null)
                        {
                            sb = new StringBuilder(s);
                        }
                        else
                        {
                            sb.append(',').append(s);
                        }
                    }
                    if (sb != null)
                    {
                        addAttribute(attrList, LT_ATT_RESTRICTIONS, sb
                            .toString());
                    }
                }
                printAttributes("Creating ticket with attributes:", attrList);
                bo.setAttributeValues(_ctx, attrList);

                // Set the description
                if (token != null)
                {
                    bo.setDescription(_ctx, token);
                }

                // Set the owner
                _log.debug("> owner = {}", principal.getName());
                bo.setOwner(_ctx, principal.getName());

                // Update the BO
                bo.update(_ctx);
                _ctx.commit();

                _log.debug("Ticket was successfully created");
            }
            catch (Exception exc)
            {
                _log.error("Creating ticket failed - Abort", exc);
                try
                {
                    if (contextStarted) _ctx.abort();
                }
                catch (Exception e2)
                {
                    _log.error("Could not abort transaction", e2);
                }
                if (!(exc instanceof LoginTicketException))
                {
                    throw new LoginTicketException(
                        exc,
                        "PLMSecurityLoginTicket",
                        "Exception.TicketCreateFailed", key);
                }
                else
                {
                    throw (LoginTicketException) exc;
                }
            }
        }

        // Modification of a LoginTicket
        @Override
        public void updateTicket(LoginTicket ticket) throws Exception
        {
            _log.debug("ConnectedStore.updateTicket({})", ticket);

            if (ticket == null)
            {
                throw new IllegalArgumentException("Login Ticket is null");
            }
            String key = ticket.getKey();

            boolean contextStarted = false;
            try
            {
                manageCurrentTransactionIfAny(_ctx);

                // Check if the LoginTicket exist
                BusinessObject bo = this.getLTObject(key);
                if (!bo.exists(_ctx))
                {
                    throw new LoginTicketException(
                        "PLMSecurityLoginTicket",
                        "Exception.TicketDoesNotExist", key);
                }

                // Start the context
                _ctx.start(true, true, true);
                contextStarted = true;

                // Set the attributes
                ILoginTicketParam principal = ticket.getTicketParams();
                AttributeList attrList = new AttributeList();
                addAttribute(attrList, LT_ATT_USE_COUNT, Integer
                    .toString(principal.getNumberOfUse()));
                printAttributes("Updating ticket with attributes:", attrList);
                bo.setAttributeValues(_ctx, attrList);

                // Commit the update
                _ctx.commit();

                _log.debug("Ticket was successfully updated");
            }
            catch (Exception exc)
            {
                _log.error("Updating ticket failed - Abort", exc);
                try
                {
                    if (contextStarted) _ctx.abort();
                }
                catch (Exception e2)
                {
                    _log.error("Could not abort transaction", e2);
                }
                if (!(exc instanceof LoginTicketException))
                {
                    throw new LoginTicketException(
                        exc,
                        "PLMSecurityLoginTicket",
                        "Exception.TicketModifyFailed", key);
                }
                else
                {
                    throw (LoginTicketException) exc;
                }
            }
        }

        // Removal of a LoginTicket
        @Override
        public void invalidateTicket(LoginTicket ticket) throws Exception
        {
            _log.debug("ConnectedStore.removeTicket({})", ticket);

            if (ticket == null)
            {
                throw new IllegalArgumentException("Login Ticket is null");
            }
            String key = ticket.getKey();

            boolean contextStarted = false;
            try
            {
                manageCurrentTransactionIfAny(_ctx);

                // Check if the LoginTicket exist
                BusinessObject bo = this.getLTObject(key);
                if (!bo.exists(_ctx))
                {
                    throw new LoginTicketException(
                        "PLMSecurityLoginTicket",
                        "Exception.TicketDoesNotExist", key);
                }

                // Start the context
                _ctx.start(true, true, true);
                contextStarted = true;
                // Remove the BO
                bo.remove(_ctx);

                _ctx.commit();

                _log.debug("Ticket was successfully removed");
            }
            catch (Exception exc)
            {
                _log.error("Invalidating ticket failed - Abort", exc);
                try
                {
                    if (contextStarted) _ctx.abort();
                }
                catch (Exception e2)
                {
                    _log.error("Could not abort transaction", e2);
                }
                if (!(exc instanceof LoginTicketException))
                {
                    throw new LoginTicketException(
                        exc,
                        "PLMSecurityLoginTicket",
                        "Exception.TicketRemoveFailed", key);
                }
                else
                {
                    throw (LoginTicketException) exc;
                }
            }
        }
    }
}
