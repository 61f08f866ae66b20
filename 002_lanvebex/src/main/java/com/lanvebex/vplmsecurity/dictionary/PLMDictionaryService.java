package com.lanvebex.vplmsecurity.dictionary;

import com.lanvebex.iPLMDictionaryCoreItf.IPLMDictionaryCoreEntityItf;
import com.lanvebex.iPLMDictionaryCoreItf.IPLMDictionaryCoreFactory;
import com.lanvebex.iPLMDictionaryCoreItf.IPLMDictionaryCoreItf;
import com.lanvebex.plmsecurity.util.Logger;
import com.lanvebex.vplmcoredictionaryinterfaces.IVPLMCoreDictionary;
import com.lanvebex.vplmcoredictionaryinterfaces.IVPLMCoreDictionaryType;
import com.lanvebex.vplmcoredictionaryinterfaces.VPLMCoreDictionaryFactory;
import com.lanvebex.vplmsecurity.Initializer;
import com.lanvebex.vplmsecurity.PLMSecurityManager;
import com.matrixone.jsystem.util.Sys;

import matrix.db.Context;

/**
 * Provides methods to get access to type informations.
 */
public class PLMDictionaryService {
    private static final Logger _trace = Logger.getLogger("DictionaryService");

	// set "RuntimeDictionary" to "old" to get the 'old' runtime dictionary implementation
	private static final String 
		_sRTDictionary = Sys.getEnvEx("RuntimeDictionary");
	private static final boolean
	    _bNewDictionary = !"old".equalsIgnoreCase(_sRTDictionary);

	IVPLMCoreDictionary _dic;

	/**
	 * Connect to the dictionary engine. This is needed in order
	 * to get the latest dictionary from the database.
	 * @param sUser user used to get the anonymous context
	 */
	public void connect (String sUser) throws Exception
	{
		Context ctx = Initializer.getAnonymousContext(sUser);
		if (ctx == null)
			return;
		try {
			connectCtx(ctx);
		} finally { 
			ctx.shutdown();
		}
	}
	private void connectCtx (Context iContext) throws Exception
	{
		PLMSecurityManager mgr = new PLMSecurityManager(iContext);
		mgr.pushUserAgentContext();
		try {
			getCoreDictionary().addUnicornModelerFromDatabase(iContext);
		} finally {
			mgr.popUserAgentContext();
		}
	}
	
	/**
	 * Get access to the dictionary object. 
	 * @return dictionary entry
	 */
	public IVPLMCoreDictionary getCoreDictionary ()
	{	
		if (_dic == null) {
			_dic = VPLMCoreDictionaryFactory.createInstance().getDictionary();
		}		
		return _dic;
	}

	public PLMDictionary getObsoleteRuntimeDictionary(Context iContext)
	{
		return new Dictionary (getCoreDictionary());
	}
	
	public PLMDictionary getRuntimeDictionary(Context iContext) throws Exception {
	    _trace.traceText("getRuntimeDictionary");
	    if (false == _bNewDictionary)
	        return getObsoleteRuntimeDictionary(iContext);
	    IPLMDictionaryCoreFactory cf = new IPLMDictionaryCoreFactory();
	    IPLMDictionaryCoreItf _dic = cf.getDictionary();
	    return new NewDictionary(_dic);
	}
	

	// -----------------------------------------------------------
	private class Dictionary extends PLMDictionary
	{
		IVPLMCoreDictionary _dic;
		public Dictionary (IVPLMCoreDictionary iDic)
		{
			_dic = iDic;
		}
		public PLMDictionaryEntity getType(Context iContext, String sTypeName)
		{
			IVPLMCoreDictionaryType type = null;
			if(_dic != null)
				type = _dic.getType(sTypeName);
			PLMDictionaryEntity pde = null;
			if(type == null)
				pde = new NamedDictionaryEntity(sTypeName);
			else
				pde = new OldDictionaryEntity(type);
			return pde;
		} 
	}


	private class NewDictionary extends PLMDictionary
	{
		IPLMDictionaryCoreItf _dic;
		public NewDictionary (IPLMDictionaryCoreItf iDic)
		{
			_dic = iDic;
		}
		public PLMDictionaryEntity getType(Context iContext, String sTypeName)
		{
			_trace.traceText("NewDictionary.getType("+sTypeName+")");
			IPLMDictionaryCoreEntityItf type = null;
			if(_dic != null) {
			    try { 
	                type = _dic.getClass(iContext, sTypeName);
	                
	                if (null == type) { // try with a rel
	                    type = _dic.getRelationClass(iContext, sTypeName);
	                    _trace.traceText("NewDictionary.getType("+sTypeName+") => "
	                            + ( (null == type) ?
	                                    "<null>" : "relation = " + type.getName()) );
	                }
	                else {
	                    _trace.traceText("NewDictionary.getType("+sTypeName+") => "
	                            + ( (null == type) ?
	                                    "<null>" : "class = " + type.getName()));
	                }
			    }
			    catch (Exception e) {
			        e.printStackTrace();
			    }
			}
			PLMDictionaryEntity pde = null;
			if(type == null)
				pde = new NamedDictionaryEntity(sTypeName);
			else
				pde = new NewDictionaryEntity(type);
			return pde;
		} 
	}

	
	// -----------------------------------------------------------
	/** Implements simplest entity, i.e 'only' name of the type */
	private class NamedDictionaryEntity extends PLMDictionaryEntity
	{
		protected static final String
			NULL_TYPE = "Dictionary Type is null";
		protected String
			_typeName = "";
		
		public NamedDictionaryEntity() {
		}

		public NamedDictionaryEntity(String sTypeName) {
			_typeName = sTypeName;
			_trace.traceText("DictionaryEntity<string>(" + _typeName + ")");
		}
		public String getName() {
			return _typeName;
		}
		public PLMDictionaryEntity getSuperType(Context iContext) {
			return null;
		}
	}


	// -----------------------------------------------------------
	private class OldDictionaryEntity extends NamedDictionaryEntity
	{
		IVPLMCoreDictionaryType
			_type = null;
			
		public OldDictionaryEntity (IVPLMCoreDictionaryType iType) {
			super();
			if (iType == null)
				throw new IllegalArgumentException(NULL_TYPE);
			_type = iType;
			_typeName = iType.getName();
			_trace.traceText("DictionaryEntity<old>(" + _typeName + ")");
		}

		public PLMDictionaryEntity getSuperType(Context iContext) {
			_trace.traceText("DictionaryEntity.getSuperType("+_typeName+"):");
			OldDictionaryEntity pde = null;
			IVPLMCoreDictionaryType parent = _type.getSuperType();
			if(null != parent) {
				_trace.traceText("DictionaryEntity<old>.getSuperType(" + _typeName
							        + ") = " + parent.getName());
				pde = new OldDictionaryEntity(parent);
			}
			else
				_trace.traceText("DictionaryEntity<old>.getSuperType(" + _typeName
				        									+ ") = <null>");
			return pde;
		}
	}

	// -----------------------------------------------------------
	private class NewDictionaryEntity extends NamedDictionaryEntity
	{
		IPLMDictionaryCoreEntityItf
			_new_type = null;
		
		public NewDictionaryEntity (IPLMDictionaryCoreEntityItf iType) {
			super();
			if (iType == null)
				throw new IllegalArgumentException(NULL_TYPE);
			_new_type = iType;
			_typeName = iType.getName();
			_trace.traceText ("DictionaryEntity<core>("+_typeName+")");
		}

		public PLMDictionaryEntity getSuperType(Context iContext) {
			_trace.traceText("DictionaryEntity.getSuperType("+_typeName+"):");
			NewDictionaryEntity pde = null;
			try {
				IPLMDictionaryCoreEntityItf parent = _new_type.getParent(iContext);
				if(null != parent) { 
					_trace.traceText("DictionaryEntity<core>.getSuperType(" + _typeName
								        + ") = " + parent.getName());
					pde = new NewDictionaryEntity(parent);
				}
				else
					_trace.traceText("DictionaryEntity<core>.getSuperType(" + _typeName
				  															+ ") = <null>");
			}
			catch (Exception e) {
				_trace.traceText("DictionaryEntity<core>.getSuperType(" + _typeName
						+ ") => EXCEPTION: " + e.getMessage());
			}
			return pde;
		}
	}
}
