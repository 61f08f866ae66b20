package com.lanvebex.vplmsecurity;

import com.lanvebex.plmsecurity.util.Logger;
import com.lanvebex.plmsecurity.util.Singleton;
import com.lanvebex.plmsecurity.util.TSTenant;
import com.lanvebex.vplmsecurity.model.PLMTraceableObject;
import com.lanvebex.vplmsecurity.util.MQL;
import com.lanvebex.vplmsecurity.util.PLMUtil;
import com.lanvebex.vplmsecurity.util.TCLDump;
import com.matrixone.jsystem.util.Sys;

import java.util.Collections;
import java.util.Comparator;

import matrix.db.Context;

/**
 * Provides the list of available Locations and Countries, and tells whether
 * the Location Aware Mode is active.
 * <p>
 * The mode is read from the environment variable "LocationAwareMode" or, if
 * it is not set, from the property "emxFramework.ExportControl.LocationAwareMode".
 */
public class PLMSecurityLocationManager extends PLMTraceableObject
{
	public static final String _gsCustomDataLocation = "login_location";
	
	private static final Logger _trace = Logger.getLogger("Security");

	/*
	 * Location Aware Mode setting from the environment variable, if set
	 */
	private static final String _gsIsLocationAwareActive = Sys.getEnvEx("LocationAwareMode");

	/** static member tracking the class active mode. If "true", means
	 * that it will be deploying the requiring logic in a location aware
	 * mode.	
	 */
	protected static boolean _bIsLocationAwareActive = _gsIsLocationAwareActive != null && !_gsIsLocationAwareActive.equalsIgnoreCase("false");
	
	/**
	 * static member tracking the class active mode. Along with the location
	 * aware mode, this control enforces one of the selected location to be
	 * selected as the "preferred location".
	 */
	protected static boolean _bIsPreferredLocationEnforced = _gsIsLocationAwareActive != null && _gsIsLocationAwareActive.equalsIgnoreCase("EnforcePreferred");

	/**
	 * One lock guards both mode initialisation and the per-tenant country cache.
	 */
	private static final Object _lockInit = new Object();
	private static boolean _bInitMode = false;
	
	/**
	 * List of countries (to avoid reloading the results for every login)
	 */
	protected static PLMSecurityLocationList _glCountries_ = new PLMSecurityLocationList();	

	/**
	 * List of countries (to avoid reloading the results for every login)<br>
	 * Cache for country list is tenant-based, as several tenants may be
	 * managed within the same JVM process.  
	 */
	protected static Singleton<TSTenant,PLMSecurityLocationList> _glCountries = new Singleton<TSTenant,PLMSecurityLocationList>();	
	
	/**
	 * Singleton declaration. 
	 */
	protected static PLMSecurityLocationManager _gManager = null;

	/**
	 * Get the most appropriate Location Manager runtime.
	 * 
	 * @return Object to be used.
	 */
	public static synchronized PLMSecurityLocationManager getManager()
	{
		if(_gManager == null)
			_gManager = new PLMSecurityLocationManager();
		return _gManager;
	}
	
	/**
	 * initMode runs first so the property is consulted when the environment variable is unset.
	 */
	public static boolean isActive()
	{
        initMode();
        return _bIsLocationAwareActive;
	}
	
	public static boolean isPreferredLocationEnforced()
	{
        initMode();
        return _bIsPreferredLocationEnforced;
	}
			
	public static String getLocationFromContext(Context context)	
	{
		if(context == null)
			return null;
		return context.getCustomData(_gsCustomDataLocation);
	}
	
	protected PLMSecurityLocationManager()
	{
	}

	public PLMSecurityLocationList getLocations(Context context)
	{
		// Null, not an empty list, when the mode is off.
		if(isActive() == false)
			return null;
		
		if(isTraceOn())
			traceIn("getLocations()");
		
		PLMSecurityLocationList locs = new PLMSecurityLocationList();

		PLMSecurityLocationList lcountrs = null;
		
		// Query Countries
		//
		try	
		{
			synchronized(_lockInit)
			{
				TSTenant tenant = new TSTenant(context);
				
				lcountrs = _glCountries.get(tenant);
				if(lcountrs == null)
				{
					lcountrs = new PLMSecurityLocationList();
					_glCountries.put(tenant, lcountrs);
				}
				
				// Runs on every call, even when the tenant's list is cached. It only adds
				// countries not yet present, so the cached list grows but never shrinks.
				// Re-entering _lockInit in the callee is allowed because Java monitors are
				// reentrant.
				initCountriesList(context, lcountrs);
			}				
		}
		catch(Exception ex)
		{
			// Non-blocking. Keep on and get at least the list of locations 
			// (along with an error trace), even if an error occurred
			debug("ERROR: Could not get list of countries",ex);
		}		

		// - - - - - Get the list of Locations - - - - - - - - - - -
		try
		{
			String[] loc = MQL.busQuery(context, "Location", null, "current == Active", new String[]{"name"}, true);
			if(loc != null && loc.length > 0)
			{
				TCLDump dloc = new TCLDump();
				for(int i=0; i<loc.length; i++)
				{
					dloc.set(loc[i]);
					// Rows with four fields or fewer are skipped; field 3 holds the selected name.
					if(dloc.size() > 3)
					{
						String sLocation = dloc.get(3).getValue();
						if(isTraceOn(1))
							debug("Location["+i+"]: "+sLocation);
						PLMSecurityLocation loc_t = new PLMSecurityLocation(sLocation,PLMSecurityLocation.TYPE_LOCATION);
						locs.add(loc_t);
					}
				}
			}
		}
		catch(Exception ex)
		{
			// Non-blocking. Keep on and get at least the list of country entries (along with an error trace)
			// even if an error occurred
			debug("ERROR: Could not get list of locations", ex);
		}
		
		if(lcountrs != null && lcountrs.size() > 0)
		{
			// Locations come first, then countries.
			locs.addAll(lcountrs);
		}
			
		// When active, the result is never empty: a placeholder location stands in when nothing
		// was found.
		if(locs.size() <= 0)
		{
			locs.add(new PLMSecurityLocation("NO_LOCATION_DEFINED",PLMSecurityLocation.TYPE_LOCATION));
		}
		
		traceOut();
		return locs;
	}	
	

	/**
	 * Add the active countries not yet in the list, sorted by code.
	 * @param context
	 * @param lcountrs
	 */
	private static void initCountriesList(Context context, PLMSecurityLocationList lcountrs) 
	{
		// Thrown into getLocations, which treats a country failure as non-blocking.
		if(context == null)
			throw new IllegalArgumentException("Unexpected null context");
			
		synchronized(_lockInit)
		{
			int nLookedCountries = 0;
			try	
			{
				String[] contry = MQL.busQuery(context, "Country", null, "current == Active", new String[]{"name","attribute[Country Code (2 Letter)]"}, true);					
				if(contry != null && contry.length > 0)
				{
					TCLDump d_t = new TCLDump();
					for (int i=0; i<contry.length; i++) 
					{
						d_t.set(contry[i]);
						// Fields 3 and 4 hold the selected name and 2-letter code. Rows without a
						// code are skipped.
						if(d_t.size() > 4)
						{
							String sCountry = d_t.get(3).getValue();
							String sCountryCode = d_t.get(4).getValue();
							if(sCountryCode.isEmpty() == false)
							{
								// To List
								//
								PLMSecurityLocation loc2 = new PLMSecurityLocation(sCountryCode,PLMSecurityLocation.TYPE_COUNTRY);
								loc2.setCustomData(sCountry);
								// The key is "country/<code>"; it stops reuse of a cached list
								// from adding the same country twice.
								PLMSecurityLocation dup = lcountrs.getLocation(loc2.toString());
								if(dup != null)
								{
									if(_trace.isTracing(2)) _trace.traceText("Country["+i+"]: skip "+sCountryCode+"="+sCountry);
								}
								else
								{
									if(_trace.isTracing(1)) _trace.traceText("Country["+i+"]: add  "+sCountryCode+"="+sCountry);
									lcountrs.add(loc2);
									nLookedCountries++;
								}
							}
						}
					}
				}
			}
			catch(Exception e)
			{
				System.out.println("ERROR during Country query - Reason: "+e);
				e.printStackTrace();				
			}
			finally
			{
				// Sort the list of Countries by alphabetical name
				//
				if(lcountrs.size() > 0)
				{
					// Sorts only when this call added something, and in finally, so a partly
					// loaded list is sorted too.
					if(nLookedCountries > 0)
					{
						Collections.sort(lcountrs, new LocationComparator());
					}
				}				
				_trace.traceText("Loaded countries: "+lcountrs.size());
			}
		}
	}
	
	/**
	 * Check out if the application is configured as LAC (Location Aware Compliant).
	 */
	private static void initMode()
	{
		synchronized(_lockInit)
		{
			if(_bInitMode)
				return;
		
			// Check out if the Location Aware Mode is configured
			// either as a JAVA environment variable, or MX
			// system property.
			// - - - - - - - - - - - - - - - - - - - - - - - - - -
			if(_gsIsLocationAwareActive == null)
			{    	
				try
				{
					String sProp = null;				
					try		
					{
						sProp = PLMUtil.getProperty("emxFramework.ExportControl.LocationAwareMode");
					}
					catch(Exception ex)
					{
						_trace.traceText("INFO: [emxFramework.ExportControl.LocationAwareMode] property is not set");
					}
					// Same rule as the environment variable: any value but "false" activates, and
					// "EnforcePreferred" also enforces.
					_bIsLocationAwareActive = sProp == null ? false : !(sProp.equalsIgnoreCase("false"));
					_bIsPreferredLocationEnforced = sProp == null ? false : sProp.equalsIgnoreCase("EnforcePreferred");
					_trace.traceText("INFO: Location Mode (properties) = "+sProp);
				}
				catch(Exception ex)
				{
					// Non-blocking
				}
			}
			else
			{
				_trace.traceText("INFO: Location Mode (JAVA variable) = "+_bIsLocationAwareActive);
			}	
			// Set even when the property could not be read, so the mode stays off and is not
			// retried.
			_bInitMode = true;
			if(_bIsLocationAwareActive)
				System.out.println("INFO: Location Mode is active (enforced mode = "+_bIsPreferredLocationEnforced+")");
		}
	}
		
	@Override
	protected Logger log()
	{
		return _trace;
	}

    private static class LocationComparator implements Comparator 
    {
		@Override
		public int compare(Object arg0, Object arg1) 
		{
			PLMSecurityLocation l0 = (PLMSecurityLocation)arg0;
			PLMSecurityLocation l1 = (PLMSecurityLocation)arg1;

			// Country entries are named by their 2-letter code, so countries sort by code, not by
			// full name.
			String s0 = l0.getName();
			String s1 = l1.getName();
			return s0.compareTo(s1);
		}
    	
    }
}
