/*
 * Holds one option value of any type under an id, typed "option", and returns it either raw or as
 * a boolean.
 */
package com.lanvebex.plmoption;

import com.lanvebex.plmsolution.SolutionObject;

/**
 * Implementation of an Option
 *
 */
public class OptionObject extends SolutionObject implements IOption  
{
	private static final String _gsOPTION="option";
	
	private Object  _value ;
	
	public OptionObject(String strId,Object value) 
	{
		super(_gsOPTION, strId);
		_value = value ;
	}

	public Object getValue() 
	{
		return _value ;
	}
	
	public boolean getBooleanValue() 
	{
		// A null value also fails instanceof, so an unset option throws here too.
		if( !(_value instanceof Boolean) )
			throw new IllegalArgumentException( "Option '" + getId() + "' is not boolean" ) ;

		
		Boolean b = (Boolean)_value ;
		return b.booleanValue() ;
	}
}
