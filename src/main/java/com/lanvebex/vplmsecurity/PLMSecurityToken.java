package com.lanvebex.vplmsecurity;

import com.lanvebex.vplmsecurity.model.PLMPosContext;

import matrix.db.Context;

/**
 * This class implements a PLM ENOVIA security token string wrapper.<BR>
 * This class gets, from the security context string:<BR>
 *   - the user login/ID,<BR>
 *   - the organization GID, <BR>
 *   - the collab space GID, <BR>
 *   - the role GID.<BR>
 * It also gets, if the feature is active, the security location GID.<BR>
 * Security context getters are provided.
 *
 */
public class PLMSecurityToken
{
    private static final String _gsSep = "|";

    private String _user     = null;
    private String _context  = null;
    private String _org      = null;
    private String _project  = null;
    private String _role     = null;
    private String _location = null;
    private String _locationFromCtx = null;
    private Context _ctx = null;

    /**
     * Constructor.<BR>
     * Calls setSecurityContext(String)
     *
     * @param user              The user login/ID
     * @param sSecurityContext  The security context string as got by Matrix
     * @throws java.lang.NullPointerException if sSecurityContext is null
     * @throws java.lang.IllegalArgumentException if sSecurityContext is wrong
     */
    public PLMSecurityToken(String user, String sSecurityContext)
    {
        _user = user;

        setSecurityContext(sSecurityContext);
    }

    /**
     * Constructor.<BR>
     * Calls setSecurityContext(String)
     *
     * @param user              The user login/ID
     * @param sSecurityContext  The security context string as got by Matrix
     * @param sLocation         The security location string
     * @throws java.lang.NullPointerException if sSecurityContext is null
     * @throws java.lang.IllegalArgumentException if sSecurityContext is wrong
     * @throws java.lang.IllegalArgumentException if sLocation is wrong
     */
    public PLMSecurityToken(String user, String sSecurityContext, String sLocation) throws IllegalArgumentException
    {
        _user = user;

        // The location is checked first, so a bad location throws before any context field is set.
        setLocation(sLocation);
        setSecurityContext(sSecurityContext);
    }

    /**
     * Constructor.<BR>
     * Calls setSecurityContext(String)<BR>
     * 
     * When the location feature is active, the location name is read from
     * the Matrix context and the location GID is resolved lazily in getLocation().
     *
     * @param ctx               Matrix context
     * @throws java.lang.IllegalArgumentException if ctx is null
     * @throws java.lang.IllegalArgumentException if the security context is wrong
     */
    public PLMSecurityToken(Context ctx) throws IllegalArgumentException
    {
        if (ctx == null)
        {
            throw new IllegalArgumentException("PLMSecurityToken: Matrix context is null");
        }

        _user = ctx.getUser();
        
        // The context is kept only for the deferred lookup in getLocation(); with the feature off
        // it is not held at all.
        if(PLMSecurityLocationManager.isActive())
        {
            _locationFromCtx = PLMSecurityLocationManager.getLocationFromContext(ctx);
            _ctx = ctx;
        }
        
        setSecurityContext(ctx.getRole());
    }

    /**
     * Constructor.<BR>
     * The string is supposed to be of the form <B>user | context [ | location]</B><BR>
     * with context: "role.organization.collabSpace" or "role.collabSpace" or "role".<BR>
     * The | separator is needed and the user cannot be empty
     * (<i>null is not allowed</i>); the location is only read when the
     * location feature is active.
     *
     * @param sSecurityContext  The security context string as got by Matrix
     * @throws java.lang.NullPointerException if sSecurityContext is null
     * @throws java.lang.IllegalArgumentException if sSecurityContext is wrong
     */
    public PLMSecurityToken(String sSecurityContext) throws IllegalArgumentException
    {

        // A separator at index 0 (empty user) or no separator at all gives -1 or 0 and is rejected
        // below, so the user part is never empty.
        int iSepUser = sSecurityContext.indexOf(_gsSep);

        if (iSepUser > 0) // there must be at least one element to define the user
        {
            _user = sSecurityContext.substring(0, iSepUser);
            
            int iSepCtx = sSecurityContext.indexOf(_gsSep, iSepUser+1);
            
            if(iSepCtx > 0)
            {
                if(PLMSecurityLocationManager.isActive())
                {
                    // the location ends at the next separator, or at the end of the string
                    int iSepCtx2 = sSecurityContext.indexOf(_gsSep, iSepCtx+1);
                    // indexOf searches from iSepCtx+1, so it returns either -1 or a value above
                    // iSepCtx; -1 means the location runs to the end of the string.
                    if (iSepCtx2 <= 0 )
                        iSepCtx2 = sSecurityContext.length();

                    if(iSepCtx2 > iSepCtx)
                    {
                        // With "jdoe|Role.Org.Space|Loc" this gives "Loc"; a trailing "|" gives an
                        // empty string, which getLocation() reports as null.
                        String sLocation = sSecurityContext.substring(iSepCtx+1, iSepCtx2);
                        _location = sLocation;
                    }
                }
            }
            else
                iSepCtx = sSecurityContext.length();

            // For "jdoe||Loc" or "jdoe|", iSepCtx equals iSepUser+1, so an empty context is
            // refused here.
            if (iSepCtx > iSepUser + 1) // a security context that is not empty
            {
                String sSecCtx = sSecurityContext.substring(iSepUser+1, iSepCtx);
                setSecurityContext(sSecCtx);
            }
            else
                throw new IllegalArgumentException("PLMSecurityToken: '" +
                        sSecurityContext + "' is not a valid security token (security context is null)");
        }
        else
            throw new IllegalArgumentException("PLMSecurityToken: '" +
                    sSecurityContext + "' is not a valid security token (no security context)");
    }

    /**
     * Method to set the localized location GID.<BR>
     * The name should be a non-empty string.
     *
     * @param sLocation The name for the location
     * @throws java.lang.IllegalArgumentException if sLocation is wrong
     */
    public void setLocation(String sLocation) throws IllegalArgumentException
    {
        if(PLMSecurityLocationManager.isActive() && sLocation != null && sLocation.length() > 0)
        {
            // tries to instantiate a PLMSecurityLocation object that checks the location
            // and throw IllegalArgumentException if it cannot be interpreted
            new PLMSecurityLocation(sLocation);
            _location = sLocation;
        }
    }

    /**
     * Method to get the non-optimized security context GID.
     *
     * @returns The security context GID (role.organization.collabSpace)
     */
    public String getSecurityContextId()
    {
        return _context;
    }

    /**
     * Method to get the organization GID.
     *
     * @returns The organization GID
     */
    public String getOrganizationId()
    {
        return _org;
    }

    /**
     * Method to get the collab space GID.
     *
     * @returns The collab space GID
     */
    public String getProjectId()
    {
        return _project;
    }

    /**
     * Method to get the role GID.
     *
     * @returns The role GID
     */
    public String getRoleId()
    {
        return _role;
    }

    /**
     * Method to get the (localized convenience) security location of user.
     *
     * @returns the location of user (can be null)
     */
    public String getLocation()
    {
        if(!PLMSecurityLocationManager.isActive())
            return null;

        // An explicitly set location takes precedence; the name read from the Matrix context is
        // looked up at most once.
        if(_location == null 
        && _locationFromCtx != null)
        {
            if(_locationFromCtx.length()>0)
            {
                PLMSecurityLocationList locations = PLMSecurityLocationManager.getManager().getLocations(_ctx);
                PLMSecurityLocation loc = null;
                if(locations != null)
                    loc = locations.getLocationByName(_locationFromCtx);
                
                // A name not found in the list leaves no location, and no later call retries the
                // lookup.
                if(loc != null)
                    _location = loc.toString();
                else
                    _location = null;
            }

            // Clearing both fields marks the lookup as done and drops the reference to the Matrix
            // context.
            _locationFromCtx = null;
            _ctx = null;
        }
        
        // An empty location string is treated the same as no location.
        return (_location != null && _location.length()>0) ? _location : null;
    }

    /**
     * Method to get the user ID.
     *
     * @returns The user ID (can be null)
     */
    public String getUserId()
    {
        return _user;
    }

    /**
     * Method to get the security token as a String.<BR>
     * @return The security token in the form userLogin|securityContext|location.
     */
    public String toString()
    {
        // A null user is written as an empty string, so the output still begins with the
        // separator.
        StringBuffer buffer = new StringBuffer(_user == null ? "" : _user);
        buffer.append(_gsSep).append(_context);

        if(PLMSecurityLocationManager.isActive())
        {
            // This may trigger the one-time location lookup against the Matrix context.
            String sLocation = getLocation();
            if (sLocation != null)
            {
                buffer.append(_gsSep);
                buffer.append(sLocation);
            }
        }
        
        return buffer.toString();
    }

    /**
     * Method to set the security context and extract the organization,
     * collab space and role GIDs from it; a "ctx::" prefix is removed.
     *
     * @param sSecurityContextId  The security context string
     */
    private void setSecurityContext(String sSecurityContextId)
    {
        // goes to extract org ID, collab space ID, role ID

        String sCtxDef = sSecurityContextId;

        // A null argument throws NullPointerException here, as the public constructors document.
        if (sCtxDef.startsWith("ctx::")) {
            // Five is the length of "ctx::", so "ctx::Role.Org.Space" becomes "Role.Org.Space".
            sCtxDef = sCtxDef.substring(5);
        }

        // reuse the logic of PosContext
        PLMPosContext posCtx = new PLMPosContext(null, sCtxDef);

        // The stored context is the string without the prefix, and toString() writes it out the
        // same way.
        _context = sCtxDef;
        _org     = posCtx.getOrganizationId();
        _project = posCtx.getProjectId();
        _role    = posCtx.getRoleId();
    }
}
