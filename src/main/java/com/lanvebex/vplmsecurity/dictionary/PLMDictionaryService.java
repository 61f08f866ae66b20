/*
 * Supplies the runtime type dictionary used to resolve type names and walk their supertype chains.
 * The RuntimeDictionary environment value picks the backend once: "old" selects the legacy core
 * dictionary, and anything else selects the newer core interface. Both wrappers never return null
 * from getType, because unresolved names become name-only entities whose supertype is null. The
 * legacy dictionary is cached in _dic and filled by connect or initContext, which load modeler
 * data while the user agent context is pushed. That cached instance is shared by later lookups.
 */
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

public class PLMDictionaryService {
	private static final Logger _trace = Logger.getLogger("DictionaryService");
		
    /**
     * Read once when the class is initialized, so later changes to the environment have no effect
     * on a running process.
     */
    private static final String _sRTDictionary = Sys.getEnvEx("RuntimeDictionary");
    /**
     * True unless the value equals "old" ignoring case. A null value also gives true, since
     * equalsIgnoreCase(null) is false.
     */
    private static final boolean _bNewDictionary =  ! ("old".equalsIgnoreCase (_sRTDictionary) );
    
	/**
	 * Legacy dictionary shared by connect, initContext and every Dictionary wrapper built from
	 * this service, so models loaded through one context remain visible afterwards.
	 */
	IVPLMCoreDictionary _dic;
	
	//
	// public methods
	//
	
	// Gets a new anonymous Context and loads the core dictionary from the database with it
	// (loading errors are ignored)
	//
    public Context initContext (String iTxName) throws Exception {
    	Context ctx = Initializer.getAnonymousContext (iTxName);
    	// With no anonymous context available, nothing is loaded and the caller receives null.
    	if ( ctx == null ) return null;
    	try {
    		connectCtx(ctx);
    	} catch (Throwable t) {	
    	}
    	// The context is returned still open, so the caller must shut it down. This differs from
    	// connect, which closes its own context.
    	return ctx;
    }
	
	// Loads the core dictionary using a temporary anonymous Context
	public void connect (String iTxName) throws Exception {
		// Unlike initContext, loading errors propagate to the caller here.
		Context context = Initializer.getAnonymousContext (iTxName);
		if ( context == null ) return;
		try {
			connectCtx(context);
		} finally {
			// Runs even when loading throws. Whatever was added to _dic before that point stays
			// loaded.
			context.shutdown ();
		}
	}
	
	private void connectCtx (Context hCtx) throws Exception {
		PLMSecurityManager mgr = new PLMSecurityManager (hCtx);
		// The user agent context must be pushed before loading and popped in the finally block, so
		// the context's previous user is restored even if loading fails.
		mgr.pushUserAgentContext ();
		try {
			// NB: dictionary object outlives its context
			IVPLMCoreDictionary dic = getCoreDictionary ();
			dic.addUnicornModelerFromDatabase (hCtx);
		} finally {
			mgr.popUserAgentContext ();
		}
	}
	
	// Lazily creates the core dictionary
	public IVPLMCoreDictionary getCoreDictionary () {
		// Created on first use. Every later call returns the same instance, including any models
		// added by connectCtx.
		if ( _dic == null )
			_dic = VPLMCoreDictionaryFactory.createInstance ().getDictionary ();
		return _dic;
	}

	public PLMDictionary getObsoleteRuntimeDictionary (Context iContext) {		
		// No loading happens here, so lookups only see what the cached dictionary already holds.
		// Unknown names fall back to name-only entities.
		return new Dictionary (getCoreDictionary ());
	}

	public PLMDictionary getRuntimeDictionary (Context iContext) throws Exception {
		_trace.traceText("getRuntimeDictionary");
		if (_bNewDictionary) {
			// A new factory is built on each call on this branch, and the context is supplied
			// later to each getType lookup.
			IPLMDictionaryCoreItf dict = (new IPLMDictionaryCoreFactory()).getDictionary();
			return new NewDictionary(dict);
		}
		else {
			return getObsoleteRuntimeDictionary (iContext);
		}
	}
	private class NewDictionary extends PLMDictionary {
		IPLMDictionaryCoreItf _dic;
		public NewDictionary (IPLMDictionaryCoreItf iItf) {
			_dic = iItf;
		}
		public PLMDictionaryEntity getType (Context iContext, String iTypeName) {
			_trace.traceText("NewDictionary.getType("+iTypeName+")");
			IPLMDictionaryCoreEntityItf c = null;
			if (_dic != null) {
				try {
					// Ordinary classes are looked up before relation classes, so a name found as a
					// class never reaches the relation lookup.
					c = _dic.getClass (iContext, iTypeName);
					if (c == null) {
						c = _dic.getRelationClass (iContext, iTypeName);
						_trace.traceText("NewDictionary.getType("+iTypeName+") => " + ((c == null) ? "<null>" : ("relation = " + c.getName())));
					}
					else
						_trace.traceText("NewDictionary.getType("+iTypeName+") => class = "+c.getName());
				} catch (Exception e) {
					// After a failure, c keeps whatever value it had before the exception and is
					// handled by the same fallback below.
					e.printStackTrace ();
				}
			}
			// The result is never null. For example, getType(ctx, "Foo") with no match yields a
			// NamedDictionaryEntity "Foo" whose getSuperType returns null, which ends any
			// hierarchy walk at once.
			return (c == null) ? new NamedDictionaryEntity (iTypeName) : new NewDictionaryEntity(c);
		}
	}
	private class Dictionary extends PLMDictionary {		
		IVPLMCoreDictionary _dic;
		
		public Dictionary (IVPLMCoreDictionary iDic) {
			_dic = iDic;
		}
		
		public PLMDictionaryEntity getType (Context iContext, String iTypeName) { 
			IVPLMCoreDictionaryType t = null;
			// A missing dictionary and an unknown type are treated alike, and both produce the
			// name-only fallback.
			t = (_dic == null) ? null : _dic.getType (iContext, iTypeName);
			return (t == null) ? new NamedDictionaryEntity  (iTypeName) : new OldDictionaryEntity (iContext, t);
		}
	}
	
	private class NewDictionaryEntity extends NamedDictionaryEntity {
    	IPLMDictionaryCoreEntityItf	_new_type = null;
    
        public NewDictionaryEntity (IPLMDictionaryCoreEntityItf iNewType) {
        	// The no-argument base constructor is used, so _typeName is taken from the core entity
        	// rather than from the name that was requested.
        	super ();
    		if ( iNewType == null ) throw new IllegalArgumentException ("Dictionary Type is null"); // Should Never happen !
    		_new_type = iNewType;
    		_typeName = iNewType.getName ();
    		PLMDictionaryService._trace.traceText("DictionaryEntity<core>("+_typeName+")");
        }
        
		public PLMDictionaryEntity getSuperType (Context iContext) {
			_trace.traceText("DictionaryEntity.getSuperType("+_typeName+"):");	
			NewDictionaryEntity result = null;
        	 try {
				// Both a root type and a failed lookup give null, so callers walking upwards
				// cannot tell them apart. The exception is only traced.
				IPLMDictionaryCoreEntityItf p = _new_type.getParent (iContext);
				if (p != null) {
					_trace.traceText("DictionaryEntity<core>.getSuperType("+_typeName+") = "+p.getName());
					// Each ancestor is wrapped in a fresh entity, so a full walk creates one
					// object per level.
					result = new NewDictionaryEntity (p);
				} else {
					_trace.traceText("DictionaryEntity<core>.getSuperType("+_typeName+") = <null>");					
				}
			} catch (Exception e) {
				_trace.traceText("DictionaryEntity<core>.getSuperType("+_typeName+") => EXCEPTION: "+e.getMessage());				
			}
			return result;
		}

    }
	
    /**
     * Base for all entities and also the fallback for unresolved names. It carries only a name and
     * has no parent.
     */
    private class NamedDictionaryEntity extends PLMDictionaryEntity {
    	protected static final String NULL_TYPE = "Dictionary Type is null";
    	/**
    	 * Stays empty when the no-argument constructor is used until a subclass assigns it.
    	 */
    	protected String	_typeName = "";
    	public NamedDictionaryEntity () {}
        public NamedDictionaryEntity   (String iTypeName) {
    		_typeName = iTypeName;
    PLMDictionaryService._trace.traceText("DictionaryEntity<string>("+_typeName+")");
        }
		public String getName () { return _typeName; }
		public PLMDictionaryEntity getSuperType (Context iContext) {return null;}
    }

    // Encapsulates old, vplmcoredictionnary objects
    private class OldDictionaryEntity extends NamedDictionaryEntity {
    	IVPLMCoreDictionaryType	_type = null;
    	public OldDictionaryEntity   (Context iContext, IVPLMCoreDictionaryType iType) { 
    		if ( iType == null ) throw new IllegalArgumentException (NULL_TYPE); // Should Never happen !
    		_type = iType;
    		// The name is resolved once, with the context given at construction, and cached in
    		// _typeName.
    		_typeName = iType.getName (iContext);
    		PLMDictionaryService._trace.traceText("DictionaryEntity<old>("+_typeName+")");
    	}
    	public PLMDictionaryEntity getSuperType (Context iContext) {
    		_trace.traceText("DictionaryEntity.getSuperType("+_typeName+"):");
    		OldDictionaryEntity result = null;
    		// Unlike the newer entity, exceptions from the legacy lookup are not caught here and
    		// reach the caller.
    		IVPLMCoreDictionaryType p = _type.getSuperType (iContext);
    		if (p != null) {
    			_trace.traceText("DictionaryEntity<old>.getSuperType("+_typeName+") = "+p.getName (iContext));				
    			// The ancestor is wrapped using the caller's context, not the one this entity was
    			// built with.
    			result = new OldDictionaryEntity (iContext, p);
    		} else {
    			_trace.traceText("DictionaryEntity<old>.getSuperType("+_typeName+") = <null>");				
    		}
    		return result;
    	}
    }

}
