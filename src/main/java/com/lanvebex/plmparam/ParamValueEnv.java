/*
 * Parameter whose value is read once from the environment at construction.
 */
package com.lanvebex.plmparam;

import com.matrixone.jsystem.util.Sys;

final class ParamValueEnv extends ParamValue 
{
	public ParamValueEnv(String strName, String strCategory, String strEnv) 
	{
		super(strName, strCategory, null) ;
		setValue(Sys.getEnvEx(strEnv));
	}


}
