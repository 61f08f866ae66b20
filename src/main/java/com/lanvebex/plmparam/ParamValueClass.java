/*
 * Parameter whose value is computed on each read by a delegated IParamAccessor, with placeholder
 * strings when no accessor or no context is available.
 */
package com.lanvebex.plmparam;

import com.lanvebex.plmparam.itf.IParamAccessor;

import matrix.db.Context;

final class ParamValueClass extends ParamValue 
{
	private static final String INVALID_VALUE = "<invalid>" ;
	private static final String UNKNOWN_YET_VALUE = "<unknown yet>";

	IParamAccessor _delegated ;

	public ParamValueClass(String strName, String strCategory, IParamAccessor pa) 
	{
		super(strName, strCategory, null) ;

		_delegated = pa ;
	}

	@Override
	public String getValue(Context ctx, String name)
	{
		if (_delegated == null)
		{
			return INVALID_VALUE ;			
		}

		String v= UNKNOWN_YET_VALUE;
		if (ctx != null)
		{
			// Passes this parameter's own name, not the name argument.
			v = _delegated.getValue(ctx, this.getName()) ;
		}

		return v;
	}
}
