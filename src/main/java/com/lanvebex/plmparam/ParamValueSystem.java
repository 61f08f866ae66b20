/*
 * Parameter that stores a property name and reads that property through PLMUtil on each read made
 * with a context.
 */
package com.lanvebex.plmparam;

import com.lanvebex.vplmsecurity.util.PLMUtil;

import matrix.db.Context;

final class ParamValueSystem extends ParamValue 
{
	public ParamValueSystem(String strName, String strCategory, String strProperties) 
	{
		super(strName, strCategory,  strProperties) ;
	}

	@Override
	public String getValue(Context ctx, String name)
	{
		String strValue= null ;
		if (ctx != null)
		{
			try
			{
				strValue = PLMUtil.getProperty(_value) ;
			}
			catch(Exception e)
			{
				// silently get no value
			}
		}
		else
		{
			// Without a context, as in toString, a placeholder is returned instead of the
			// property.
			strValue = "<unknown yet>" ; 
		}

		return strValue ;
	}
}
