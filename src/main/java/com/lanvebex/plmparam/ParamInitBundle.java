package com.lanvebex.plmparam;

import com.lanvebex.plmparam.itf.IParamAccessor;
import com.lanvebex.plmsolution.Solution;
import com.lanvebex.plmsolution.SolutionInit;
import com.lanvebex.plmsolution.SolutionServices;
import com.lanvebex.vplmsecurity.util.PLMUtil;
import com.matrixone.jsystem.util.Sys;

import java.util.Enumeration;
import java.util.List;
import java.util.ResourceBundle;

/**
 * Class to read parameters for a given solution from a properties file.
 * The file must be named vplm.param.ParamInitXXX
 * The keys must be named param/Name or param/Category.Name
 * The value may start with modifiers denoted by {...}= (comma separated)
 * - encrypted for encryption
 * - internal for internal only
 * - external for external need
 * - list for list values
 * - server for server only
 *
 * The value may then start with a special mark ($special:param)
 * - ENV for environment value,
 * - SYSTEM for system property,
 * - SYSINFO for system information,
 * - CLASS for class name
 * Else the value is taken as is
 * 
 */
class ParamInitBundle extends SolutionInit 
{
	// Constants
	private static final String gsDOT = "." ;

	// $ mark is for special values (i.e. env, class)
	private static final String gsSPECIAL_BEGIN= "$" ;
	private static final String gsSPECIAL_END= ":" ;
	private static final String gsSPECIAL_Env= "ENV" ;
	private static final String gsSPECIAL_System= "SYSTEM" ;
	private static final String gsSPECIAL_Class= "CLASS" ;
	private static final String gsSPECIAL_SysInfo= "SYSINFO" ;

	// Mark is used to define attributes (encryption, visibility, external)
	private static final String gsMODIFIER_BEGIN= "{" ;
	private static final String gsMODIFIER_SEP= "," ;
	private static final String gsMODIFIER_END= "}=" ;

	// Define attributes
	private static final String gsMODIFIER_Server= "server" ;
	private static final String gsMODIFIER_Encrypted= "encrypted" ;
	private static final String gsMODIFIER_Internal= "internal" ;
	private static final String gsMODIFIER_External= "external" ;
	private static final String gsMODIFIER_List= "list" ;

	// Members
	ResourceBundle _rb ;

	/**
	 * Constructor. Find the file.
	 * @param solutionId
	 */
	public ParamInitBundle(String solutionId) 
	{
		// Bundle base name is vplm.param.ParamInit plus the solution id; getBundle throws
		// MissingResourceException when none matches.
		String strClassName = "vplm.param.ParamInit"+solutionId ;
		_rb = ResourceBundle.getBundle(strClassName);
	}

	@Override
	public void onInit(Solution solution, List list) throws Exception 
	{
		if (_rb == null)
			throw new IllegalAccessException("No resource was previously found for solution");
		
		
		// Read all keys
		Enumeration<String> keys= _rb.getKeys() ;

		// An empty bundle is only reported; nothing is added to the list.
		if (! keys.hasMoreElements() )
		{
			SolutionServices.printInfo("The \""+ solution.getId() + "\" solution resource is empty");
			return;
		}
	
		while (keys.hasMoreElements())
		{
			String key= keys.nextElement();
			if (key.startsWith("param/"))
			{
				// 6 is the length of "param/"; keys without that prefix are ignored.
				String strParam= key.substring(6);
				// Splits at the first dot only: "param/A.B.C" gives category A and name B.C, and
				// "param/A" gives a null category.
				int pos= strParam.indexOf( gsDOT );
				String name= null;
				String cat= null;
				if (pos < 0)
				{
					// If no category assume it is unknown
					name= strParam;
				}
				else
				{
					cat= strParam.substring(0, pos);
					name= strParam.substring(pos+1);
				}
				
				// Check modifier
				boolean bEncrypted= false;
				boolean bExternal= false;
				boolean bInternal= false;
				boolean bServerOnly= false;
				boolean bList= false;
				
				String value= _rb.getString(key) ;

				// A modifier block counts only at the very start of the value.
				if (value.startsWith(gsMODIFIER_BEGIN))
				{
					// Find the first occurrence
					int iEnd= value.indexOf(gsMODIFIER_END);
					// Without the closing "}=", the entry is reported and skipped, not added.
					if (iEnd< 0)
					{
						SolutionServices.printError("key \""+ key+ "\" has an invalid value \""+ value+ "\" - Expected '"+ gsMODIFIER_END + "'", null);
						continue;
					}

					// Read the value
					String strModifiers[]= PLMUtil.split(value.substring(1, iEnd), gsMODIFIER_SEP);
					// Skips the two characters of "}="; e.g. "{encrypted,list}=abc" leaves "abc".
					value= value.substring(iEnd+2);

					for(int j=0;j<strModifiers.length;j++)
					{
						String strMod= strModifiers[j];
						if (gsMODIFIER_Encrypted.equalsIgnoreCase(strMod))
						{
							bEncrypted= true;
						}
						else if (gsMODIFIER_Internal.equalsIgnoreCase(strMod))
						{
							bInternal= true;
						}
						else if (gsMODIFIER_External.equalsIgnoreCase(strMod))
						{
							bExternal= true;
						}
						else if (gsMODIFIER_List.equalsIgnoreCase(strMod))
						{
							bList= true;
						}
						else if (gsMODIFIER_Server.equalsIgnoreCase(strMod))
						{
							bServerOnly= true;
						}
					}
				}

				// unpack special value
				String spValue= null;
				// The special mark is checked after the modifiers are stripped, so
				// "{list}=$ENV:VAR" is valid.
				if (value.startsWith(gsSPECIAL_BEGIN))
				{
					// Find the first occurrence
					int iEnd= value.indexOf(gsSPECIAL_END);
					if (iEnd< 0)
					{
						SolutionServices.printError("key \""+ key+ "\" has an invalid special value \""+ value+ "\" - Expected '"+ gsSPECIAL_BEGIN + "special" + gsSPECIAL_END + "param" +"'", null);
						continue;
					}

					// Read the special tag
					spValue= value.substring(1, iEnd);
					value= value.substring(iEnd+1);
				}

				// Choose the way to create the value
				ParamValue pv= null;
				if (spValue == null)
				{
					pv= new ParamValue(name, cat, value);
				}
				else if (gsSPECIAL_Env.equalsIgnoreCase(spValue))
				{
					// The environment is read now, at init time, whereas SYSTEM values are read on
					// each getValue call.
					pv= new ParamValue(name, cat, Sys.getEnvEx(value));
				}
				else if (gsSPECIAL_System.equalsIgnoreCase(spValue))
				{
					pv= new ParamValueSystem(name, cat, value);
				}
				else if (gsSPECIAL_SysInfo.equalsIgnoreCase(spValue))
				{
					pv= new ParamValueSystemInfo(name, cat, value);
				}
				else if (gsSPECIAL_Class.equalsIgnoreCase(spValue))
				{
					try
					{
						// The class must implement IParamAccessor and have a no-arg constructor.
						// Any failure is logged and leaves pv null, so the entry is dropped.
						IParamAccessor pa= (IParamAccessor)Class.forName(value).newInstance();
						pv= new ParamValueClass(name, cat, pa);
					}
					catch (Exception e)
					{
						SolutionServices.printError("key \""+ key+ "\" has an unknown class \""+ value + "\"", e);
					}
				}
				else
				{
					// Unknown tags are logged and the entry is dropped.
					SolutionServices.printError("key \""+ key+ "\" has an unsupported special value \""+ spValue+ "\"", null);
				}

				// Apply modifiers and add to the list
				if (pv != null)
				{
					// Modifiers only set flags and never change the value, which stays as read
					// from the bundle.
					if (bEncrypted)
						pv.setEncrypted();

					if (bInternal)
						pv.setInternalOnly();
					if (bExternal)
						pv.setExternal();
					if (bServerOnly)
						pv.setServerOnly();
					
					if (bList)
						pv.setList();

					pv.setSolution(solution);

					// With a null list, the flags and solution are still applied, but the entry is
					// discarded.
					if (list != null)
					{
						list.add(pv);
					}
				}
			}
		}
	}
}
