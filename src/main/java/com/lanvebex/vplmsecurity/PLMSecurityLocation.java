package com.lanvebex.vplmsecurity;

/**
 * Data structure that embeds either a Country or a Location.
 *  
 * As a string, a location is prefixed with its type
 * (i.e. - "country" or "location"). The mapped value can be got by calling
 * the getCustomData() method.

 * The string is formatted as a concatenation of
 * the (type + "/" + value).<br>
 * Example: 
 * <ul>
 * <li>"country/US" for the Country Code 2 letters: US 
 * <li>"location/United States" for the location named: United States
 * </ul>
 */
public class PLMSecurityLocation 
{
	public static final int TYPE_LOCATION = 0;
	public static final int TYPE_COUNTRY  = 1;
	
	private static final String S_LOCATION = "location";
	private static final String S_COUNTRY  = "country";
	private static final String S_SEP      = "/";
	
	private String _sName; 
	private int    _nType;
	private String _sCustomData;

	public PLMSecurityLocation(String sCodedLocation)
	{
		// Split at the first "/" only, so "location/A/B" gives the name "A/B".
		int idx = sCodedLocation.indexOf(S_SEP);
		if(idx < 0)
		{
			throw new IllegalArgumentException("Location '"+sCodedLocation+"' is not a valid - Expected <type>/<location>");
		}
		String sType = sCodedLocation.substring(0,idx);
		_sName = sCodedLocation.substring(idx+1);
		if(S_LOCATION.equals(sType))
			_nType = TYPE_LOCATION;
		else if(S_COUNTRY.equals(sType))
			_nType = TYPE_COUNTRY;
		else 
		{
			throw new IllegalArgumentException("Location '"+sCodedLocation+"' has an invalid type: "+sType);
		}
	}

	/**
	 * nType is not checked. Any value other than TYPE_COUNTRY behaves as a location.
	 */
	public PLMSecurityLocation(String sName, int nType)
	{
		_sName = sName;
		_nType = nType;
	}

	public String getName()
	{
		return _sName;
	}
		
	public boolean isCountry()
	{
		return _nType == TYPE_COUNTRY;
	}
	
    /**
     * Inverse of the parsing constructor: a country named "US" gives "country/US".
     */
    public String toString()
    {
    	StringBuilder sb = new StringBuilder(isCountry() ? S_COUNTRY : S_LOCATION);
    	sb.append(S_SEP);
    	sb.append(_sName);
    	return sb.toString();
    }
    
    public void setCustomData(String sMapping)
    {
    	_sCustomData = sMapping;
    }
    
    public String getCustomData()
    {
    	// Falls back to the name when no mapping was set.
    	return _sCustomData == null ? _sName : _sCustomData;
    }
}
