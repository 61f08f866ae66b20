package com.lanvebex.plmparam;

import com.lanvebex.plmparam.itf.IParam;
import com.lanvebex.plmsolution.SolutionObject;

import matrix.db.Context;

/**
 * Default implementation of the IParam interface.
 * It only stores the String value and attributes
 * 
 * 
 */
public class ParamValue extends SolutionObject implements IParam 
{
	/**
	 * Constant to define this type of object
	 */
	private static final String _gsPARAM = "param";

	/**
	 * Its value
	 */
	String _value ;

	/**
	 * Its category
	 */
	String _category ;

	/**
	 * Its visibility restriction
	 */
	boolean _bVisible= true ;

	/**
	 * Its rich client restriction
	 */
	boolean _bRichClient= true ;

	/**
	 * Encryption flag
	 */
	boolean _bEncrypted= false ;

	/**
	 * List flag
	 */
	boolean _bList= false ;


	/**
	 * Its visibility to other solutions
	 */
	boolean _bExternal= false ;
	
	/**
	 * Constructor
	 * @param strName
	 * @param strCategory
	 * @param strValue
	 */
	public ParamValue(String strName,String strCategory, String strValue) 
	{
		// Registered with type "param" and the name as id, which getName returns. The category is
		// null when the key has no dot.
		super(_gsPARAM,strName);
		_category = strCategory ;
		_value = strValue ;
	}

	/**
	 * Get the name
	 * @return name
	 */
	public String getName()
	{
		return getId();
	}

	/**
	 * Get the value
	 * @return value
	 */
	public String getValue(Context ctx, String name)
	{
		// Both arguments are ignored here; subclasses use them to resolve the value when it is
		// read.
		return _value;
	}

	/**
	 * Get the category
	 * @return category (can be null)
	 */
	public String getCategory()
	{
		return _category;
	}

	/**
	 * Get the rich client status
	 * @return true if the parameter is sent to the rich client
	 */
	public boolean isRichClient()
	{
		return _bRichClient;
	}


	/**
	 * Get the visibility
	 * @return true if the parameter is not internal only
	 */
	public boolean isVisible()
	{
		return _bVisible;
	}

	/**
	 * Get the visibility to other solutions
	 * @return true if the parameter is know for all solutions
	 * @warning default is false
	 */
	public boolean isExternal()
	{
		return _bExternal;
	}

	/**
	 * Get the encryption value
	 * @return true when parameter should never be sent "clear" to client
	 */
	public boolean isEncrypted()
	{
		return _bEncrypted;
	}

	/**
	 * Get the list value
	 * @return true when parameter regroup other values in a list
	 */
	public boolean isList()
	{
		return _bList;
	}


	/**
	 * Set the value of a parameter
	 * @warning the value is stored as is (no trim)
	 * @param strValue
	 */
	protected void setValue(String strValue)
	{
		_value = strValue ;
	}


	/**
	 * Set the encrypted status
	 */
	protected void setEncrypted()
	{
		_bEncrypted= true ;
	}

	/**
	 * Set the visibility to server only
	 */
	protected void setServerOnly()
	{
		// Server-only is stored as the negation of the rich-client flag. Each setter only turns a
		// flag one way, and none can be undone.
		_bRichClient= false ;
	}

	/**
	 * Set the visibility to internal only
	 */
	protected void setInternalOnly()
	{
		// The internal modifier maps to not visible.
		_bVisible= false ;
	}

	/**
	 * Set the visibility to other solutions
	 */
	protected void setExternal()
	{
		_bExternal= true ;
	}

	/**
	 * Set the 'list attribute'
	 */
	protected void setList()
	{
		_bList = true ;
	}
	
	/**
	 * Render as string
	 */
	public String toString()
	{
		// Passes a null context, so context-resolved subclasses print a placeholder instead of
		// doing a lookup.
		return "param [rich="+ isRichClient() + ", visible="+ isVisible() + ", encrypted="+ isEncrypted() + ", name="+ this.getName() + ", type="+ this.getType() + "] = " + this.getValue(null, null);
	}
}
