package com.lanvebex.vplmsecurity.model;

import com.lanvebex.plmsecurity.util.Logger;
import com.lanvebex.vplmsecurity.PLMSecurityLocationManager;
import com.lanvebex.vplmsecurity.PLMSecurityManager;
import com.lanvebex.vplmsecurity.util.MQL;
import com.lanvebex.vplmsecurity.util.PLMUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import matrix.db.Context;
import matrix.db.Person;
import matrix.db.Role;
import matrix.db.User;
import matrix.db.UserItr;
import matrix.db.UserList;
import matrix.util.MatrixException;
import matrix.util.StringItr;
import matrix.util.StringList;

/**
 * This class is in charge of user management.
 */
public class PLMPosPerson extends PLMPosUser
{
    private static final String
        TYPE_ADMIN_PERSON           = "person";

    private static final String
        PROPERTY_PREFERRED_CONTEXT  = "preference_VPLMIntegVPLMContext",
        PROPERTY_PREFERRED_LOCATION = "preference_Location",
        PREFERRED = "preferred";

    /** Actual Person handle through its admin API */
    private Person
        _hPerson                    = null;

    private static Logger
        _trace                      = Logger.getLogger("Security");
        
    /**
     * Fills the list with the Persons matching the name pattern.
     * @return true if at least one Person was found
     * @throws MatrixException
     */
    static public boolean query(Context context, String pattern, Vector list)
            throws IllegalArgumentException, MatrixException
    {
        if(list == null)
            throw new IllegalArgumentException("PLMPosPerson.query(): person list parameter is null");

        // verify the person name pattern and replace null pattern by '*' as any
        // person
        String final_pattern = pattern;
        if((null == final_pattern) || (0 == final_pattern.length()))
            final_pattern = "*";

        // List Persons
        String mql = "list " + TYPE_ADMIN_PERSON + " $1";
        String mqlRes[] = MQL.execListWithParams(context, mql, final_pattern);

        list.clear();
        for(int i = 0; i < mqlRes.length; i++) {
            String personId = mqlRes[i];
            if(0 < personId.length()) {
                PLMPosPerson person = new PLMPosPerson(context, personId);
                list.add(person);
            }
        }
        return 0 < list.size();
    }

    /**
     * Constructor from the Person Admin name.
     */
    public PLMPosPerson(Context context, String id)
            throws MatrixException
    {
        super(context, id);
        _hPerson = new Person(id);
        _hPerson.open(context);
    }

    @Override
    public String getM1Type()
    {
        return "Person";
    }

    /**
     * Tells whether the target person is a system administrator.
     * @return true if the specified person is a system administrator.
     */
    public boolean isSystemAdmin()
    {
        return _hPerson.isSystemAdmin();
    }

    /**
     * Creates a new user
     * @param sPassword Password to set e.g. '',null
     * @param bWithAdmin True if person should have admin capabilities
     * @param bWithSystem True if person should have system type
     * @param bWithBusiness True if person should have business type
     * @return true
     * @throws MatrixException
     */
    public boolean create(String sPassword, 
                          boolean bWithAdmin,
                          boolean bWithSystem,
                          boolean bWithBusiness)
            throws MatrixException
    {
        List<String> psArgs = new ArrayList<String>();
        StringBuilder mql = new StringBuilder("add person $1");
        psArgs.add(_id);
        // Password is optional
        if (null != sPassword && 0 < sPassword.length()) {
            mql.append(" password $2");
            psArgs.add(sPassword);
        }
        mql.append(" notpasswordexpired");
        mql.append(" notneverexpires");
        // Admin rights
        if (bWithAdmin) {
            mql.append(" admin all");
        }
        if (bWithSystem) {
            mql.append(" type system");
        }
        if (bWithBusiness) {
            mql.append(" type business");
        }
        mql.append(" type application");
        mql.append(" type full");
        mql.append(" access all");
        MQL.exec(_hContext, mql.toString(), false, psArgs.toArray(new String[0]));
        
        // re-open new person admin object
        _hPerson = new Person(_id);
        _hPerson.open(_hContext);
        return true;
    }

    @Override
    public boolean create()
            throws MatrixException
    {
        return create(null, false, false, false);
    }

    public String getFullName()
            throws MatrixException
    {
        String fn = MQL.exec(_hContext, "print person $1 select fullname dump", false, _id);
        if(0 == fn.length())
            fn = _id;
        return fn;
    }

    /**
     * Get identifiers of security contexts the specified person is registered
     * in.
     */
    public StringList getSecurityContextIds()
            throws MatrixException
    {
        if(_trace.isTracing(2))
        {
            _trace.traceText("getSecurityContextIds(), person=" + _id);
            _trace.traceIndent();
        }
        StringList lst = new StringList();

        UserList assigs = _hPerson.getAssignments(_hContext);
        for(UserItr itr = new UserItr(assigs); itr.next();)
        {
            User user = itr.obj();
            // only roles are considered
            if(!(user instanceof Role))
                continue;
            String ctxRole = user.toString();
            if(!ctxRole.startsWith("ctx::"))
                continue;
            String ctxId = ctxRole.substring(5);
            try {
                PLMPosContext ctx = new PLMPosContext(_hContext, ctxId);
                lst.addElement(ctxId);
                if(_trace.isTracing(2))
                    _trace.traceText("| add: " + ctxId);
            }
            catch(IllegalArgumentException e) {
                // silently ignore role which is not an Security Context role
            }
        }
        if(_trace.isTracing(2))
        {
            _trace.traceUnindent();
            _trace.traceText("getSecurityContextIds(), returns " + lst.size() + " element(s)");

        }
        return lst;
    }

    /**
     * Get the vector of security contexts the specified person is registered
     * in.
     */
    public Vector getSecurityContexts()
            throws MatrixException
    {
        StringList lst = getSecurityContextIds();
        Vector vct = new Vector();
        for(StringItr itr = new StringItr(lst); itr.next();)
        {
            String ctxId = itr.obj();
            if((null != ctxId) && (0 < ctxId.length()))
                try {
                    PLMPosContext ctx = new PLMPosContext(_hContext, ctxId);
                    vct.addElement(ctx);
                }
                catch(IllegalArgumentException e) {
                    // silently ignore : just skip that one...
                }
        }
        return vct;
    }

    /**
     * Grant the given context to the current person as security context.
     * @param ctx The security context to add.
     * @return There is something to notify
     */
    public boolean addContext(PLMPosContext ctx)
            throws MatrixException, IllegalArgumentException
    {
        String ctxId = ctx.getId();

        // unplugged context cannot be assigned
        if(!ctx.isValidAdminObject())
            throw new IllegalArgumentException("Context '" + ctxId + "' does not exist");

        StringList current = getSecurityContextIds();
        for(StringItr itr = new StringItr(current); itr.next();)
        {
            String str = itr.obj();
            if((str != null) && str.equals(ctxId))
                return false;
        }
        String ctxRole = PLMUtil.ContextToM1Role(ctxId);
        MQL.exec(_hContext, "modify person $1 assign role $2", false, _id, ctxRole);
        return true;
    }

    /**
     * Revoke the current person from the specified context.
     * @param ctx The security context to remove.
     * @return There is something to notify
     */
    public boolean removeContext(PLMPosContext ctx)
            throws MatrixException, IllegalArgumentException
    {
        String ctxId = ctx.getId();

        // unplugged context cannot be managed
        if(!ctx.isValidAdminObject())
            throw new IllegalArgumentException("Context '" + ctxId + "' does not exist");

        StringList current = getSecurityContextIds();
        for(StringItr itr = new StringItr(current); itr.next();)
        {
            String str = itr.obj();
            if((str != null) && str.equals(ctxId))
            {
                String ctxRole = PLMUtil.ContextToM1Role(ctxId);
                MQL.exec(_hContext, "modify person $1 remove assign role $2", false, _id, ctxRole);
                return true;
            }
        }
        return false;
    }

    /**
     * Gets the prefered security context for the current person.
     * @return the preferred security context, or an empty string
     * @throws MatrixException
     */
    public String getPreferredSecurityContext()
            throws MatrixException
    {
        String mql = "print person $1 select $2 dump";
        String pressCtx = "property[" + PROPERTY_PREFERRED_CONTEXT + "].value";
        String mqlRes[] = MQL.execListWithParams(_hContext, mql, _id, pressCtx);
        return null != mqlRes && 0 < mqlRes.length ? mqlRes[0] : "";
    }

    /**
     * Check a preferred security context for the current person.
     * @param securityCtxName name of the security context to check
     * @return the checked security context name
     * @throws MatrixException An error occured or 'sSecurityCtxName' is <b>null</b> and
     *                  the current person has no preferred security context.
     */
    public String checkAndSetPreferredSecurityContext(String securityCtxName) 
            throws MatrixException
    {
        String personId = _id;
        StringBuilder trc = new StringBuilder("person.setPreferredSecurityContext(");
        trc.append(personId).append(",").append(securityCtxName).append(")");
        debug(trc.toString());
        String securityCtxId = null != securityCtxName ? PLMUtil.M1RoleToContext(securityCtxName) : "";
        try {
            String preferredSecurityCtx = getPreferredSecurityContext();
            debug(trc.toString() + ", preferred: " + preferredSecurityCtx);
            if (0 == securityCtxId.length()) {
                // Use preferred security context
                securityCtxId = preferredSecurityCtx;
                if (0 == securityCtxId.length()) {
                    // No preferred && no param provided...
                    String errMsg = "User [" + personId + "] has no preferred security context";
                    trc.append(": FAILED (" + errMsg  + ")");
                    debug(trc.toString());
                    throw new MatrixException(errMsg);
                }
            }
            StringList current = getSecurityContextIds();
            boolean ctxCurrent = false;
            for (Iterator<String> itr = current.iterator(); !ctxCurrent && itr.hasNext(); ) {
                String str = itr.next();
                if((str != null) && str.equals(securityCtxId))
                    ctxCurrent = true;
            }
            if (!ctxCurrent) {
                // User is not assigned to security context
                String errMsg = "User [" + personId + "] is not assigned to [" + securityCtxId + "] context";
                trc.append(": FAILED (" + errMsg  + ")");
                debug(trc.toString());
                throw new MatrixException(errMsg);
            }
            // Set preferred security context for the current user
            if (null != securityCtxName &&
                    0 < securityCtxName.length() &&
                    ! securityCtxId.equals(preferredSecurityCtx)) {
                debug(trc.toString() + ": INFO: preferred context is different from preivous one - Changing it...");
                PLMSecurityManager mgr = new PLMSecurityManager(_hContext);
                mgr.pushUserAgentContext();
                try {
                    PLMUtil.setAdminProperty(_hContext, TYPE_ADMIN_PERSON, personId, PROPERTY_PREFERRED_CONTEXT, securityCtxId);
                }
                catch (Exception e) {
                    String errMsg = "Couldn't set [" + securityCtxId + "] as preferred context of user [" + personId + "]" +
                            " - Reason: " + e.getMessage();
                    trc.append(": FAILED (" + errMsg  + ")");
                    debug(trc.toString());
                    throw e;
                }
                finally {
                    mgr.popUserAgentContext();
                }
            }
            trc.append(": OK, returning context: " + securityCtxId);
            debug(trc.toString());
            return securityCtxId;
        }
        catch (MatrixException me) {
            throw me;
        }
        catch (Exception e) {
            throw new MatrixException(e);
        }
    }

    /**
     * Gets the prefered location for the current person.
     * @return the preferred location name
     * @throws MatrixException
     */
    public String getPreferredLocation() 
            throws MatrixException
    {
        String mql = "print person $1 select $2 dump";
        String ploc = "property[" + PROPERTY_PREFERRED_LOCATION + "].value";
        String res[] = MQL.execListWithParams(_hContext, mql, _id, ploc);
        return null != res && 0 < res.length ? res[0] : "";
    }

    /**
     * Check a preferred location for the current person.
     * @param locationName name of the location to check
     * @return the checked location name
     * @throws MatrixException An error occured or 'locationName' is <b>null</b> and
     *                  the current person has no preferred location.
     */
    public String checkAndSetPreferredLocation(String locationName) 
            throws MatrixException
    {
        String personId = _id;
        StringBuilder trc = new StringBuilder("person.checkAndSetPreferredLocation(");
        trc.append(personId).append(",").append(locationName).append(")");
        debug(trc.toString());
        String bsLocation = null != locationName ? locationName : "";
        try {
			boolean explicitlySelectLocation =
				0 == bsLocation.length() || PREFERRED.equals(bsLocation);
			if(explicitlySelectLocation && PLMSecurityLocationManager.isPreferredLocationEnforced()) {
				// <param> is either empty or "preferred" string
				// => a real location must be selected
				String errMsg = "A Location must be EXPLICITELY selected";
				trc.append(": FAILED (" + errMsg  + ")");
				debug(trc.toString());
				throw new MatrixException(errMsg);
			}
            String preferredLocation = getPreferredLocation();
            debug(trc.toString() + ", preferred: " + preferredLocation);
            if (explicitlySelectLocation) {
                // bsLocation = empty or "preferred" string
                // Use preferred Location
                bsLocation = preferredLocation;
                if (0 == bsLocation.length()) {
                    // No preferred && no param provided...
                    String errMsg = "User [" + personId + "] has no preferred location";
                    trc.append(": FAILED (" + errMsg  + ")");
                    debug(trc.toString());
                    throw new MatrixException(errMsg);
                }
            }
            // Set preferred location for the current user
            if (null != locationName &&
                    0 < locationName.length() && ! bsLocation.equals(preferredLocation)) {
                debug(trc.toString() + ": INFO: preferred location is different from previous one - Changing it...");
                PLMSecurityManager mgr = new PLMSecurityManager(_hContext);
                mgr.pushUserAgentContext();
                try {
                    PLMUtil.setAdminProperty(_hContext, TYPE_ADMIN_PERSON, personId, PROPERTY_PREFERRED_LOCATION, bsLocation);
                }
                catch (Exception e) {
                    String errMsg = "Couldn't set [" + bsLocation + "] as preferred location of user [" + personId + "]" +
                            " - Reason: " + e.getMessage();
                    trc.append(": FAILED (" + errMsg  + ")");
                    debug(trc.toString());
                    throw e;
                }
                finally {
                    mgr.popUserAgentContext();
                }
            }
            trc.append(": OK, returning location: " + bsLocation);
            debug(trc.toString());
            return bsLocation;
        }
        catch (MatrixException me) {
            throw me;
        }
        catch (Exception e) {
            throw new MatrixException(e);
        }
    }

    //-------------------------------------------------------------------------
    // Debug methods
    //-------------------------------------------------------------------------
    private void debug(String trc) {
        if (_trace.isTracing(1))
            _trace.traceText(trc);
    }
}
