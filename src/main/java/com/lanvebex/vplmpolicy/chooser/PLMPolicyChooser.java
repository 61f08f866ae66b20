/*
 * Chooses, for a dictionary type and an optional conditioned object, the policy, store, version
 * format, vault or vault list to use. Every public static entry point turns its input into a
 * dictionary entity and goes through one lazily built shared chooser, whose getValidObject either
 * asks the core dictionary's business logic (policies when CKE_FORCE_BL_POLICY_COMPUTATION is set,
 * vaults unless NO_ENABLE_MULTI_VAULT is set) or walks the options of a policy-chooser package in
 * order and returns the value of the first option that is unconditional or whose condition holds.
 * Packages are parsed from XML files with SAX: a default one at initialization, and one per
 * solution on demand. Project roles are mapped to solutions through MQL and cached, so each call
 * picks its package from the object's project attribute, else the context's security token
 * project, else the default. A missing match surfaces as PLMPolicyChooserException.NoResult, which
 * some entry points turn into a fallback value.
 */
package com.lanvebex.vplmpolicy.chooser;

import com.lanvebex.iPLMDictionaryCoreItf.IPLMDictionaryCoreEntityItf;
import com.lanvebex.iPLMDictionaryCoreItf.IPLMDictionaryCoreFactory;
import com.lanvebex.iPLMDictionaryCoreItf.IPLMDictionaryCoreItf;
import com.lanvebex.plmsecurity.util.Logger;
import com.lanvebex.plmsecurity.util.Timer;
import com.lanvebex.plmsolution.SolutionServices;
import com.lanvebex.vplmcoredictionaryinterfaces.IVPLMCoreDictionaryType;
import com.lanvebex.vplmcoredictionaryinterfaces.VPLMCoreDictionaryFactory;
import com.lanvebex.vplmsecurity.PLMSecurityToken;
import com.lanvebex.vplmsecurity.condition.ICondition;
import com.lanvebex.vplmsecurity.condition.IConditionnedObject;
import com.lanvebex.vplmsecurity.dictionary.PLMDictionary;
import com.lanvebex.vplmsecurity.dictionary.PLMDictionaryEntity;
import com.lanvebex.vplmsecurity.dictionary.PLMDictionaryService;
import com.lanvebex.vplmsecurity.model.PLMTraceableObject;
import com.lanvebex.vplmsecurity.util.MQL;
import com.lanvebex.vplmsecurity.util.PLMUtil;
import com.lanvebex.vplmsecurity.util.TCLDump;
import com.matrixone.jdl.MatrixSession;
import com.matrixone.jsystem.util.Sys;
import com.matrixone.jsystem.xml.SAXReader;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import matrix.db.Context;
import matrix.util.MatrixException;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Policy chooser
 */
public class PLMPolicyChooser extends PLMTraceableObject
{

	/**
	 * Logger shared by all static entry points and returned by log(); its levels 0 to 3 gate how
	 * much detail is traced.
	 */
	private static final Logger	_trace					= Logger.getLogger("PolicyChooser");		// PolicyChooser
	/**
	 * Wildcard meaning no vault restriction: getVaultsList starts from it and keeps it on
	 * NoResult, and the business-logic list branch returns it when no vault is found.
	 */
	private static final String	ALL_VAULTS	= "*";
	/**
	 * Separator used both to join the business-logic vault list and to split a vault list into the
	 * caller's set.
	 */
	private static final String	VAULT_SEP			= ",";
  /**
   * Pieces of the diagnostic string built by addSessionInfos, which with the fields below reads
   * like "session=<null>,user=u1,thread[main@1]".
   */
  private static final String INFO_VALUE_NULL     = "<null>";

  /**
   * Shown by getAdditionalInfos when the context carries no solution name.
   */
  private static final String INFO_VALUE_DEFAULT  = "<default>";

  private static final String INFO_SESSION_ID     = "session=";

  private static final String INFO_USER_ID        = ",user=";

  private static final String INFO_THREAD_BEGIN   = ",thread[";

  private static final String INFO_THREAD_NAME    = "@";

  private static final String INFO_THREAD_END     = "]";

  /**
   * Read once when the class loads; init uses it only when no name was set through
   * setPolicyChooserFileName.
   */
  private static String				_PolicyChooserDefaultEnv		= Sys.getEnvEx("ChooserFileName");
  /**
   * Set by setPolicyChooserFileName; takes precedence over the ChooserFileName environment value
   * and over "PLMPolicyChooser.xml".
   */
  private static String				gPolicyChooserEnv	= null;
  /**
   * Handed to PLMPolicyChooserLocator by init before the locator is built; null leaves the
   * locator's own root in place.
   */
  private static String _relativePolicyChoiceResourceRoot=null;
  /** Do we need PolicyChooser ? */
  private static final boolean				_isPolicyChooserActive	= (Sys.getEnvEx("CKE_RESTORE_POLICYCHOOSER") != null);

  /** Do we need to rely on PolicyChooser Business Logic computation in the trigger */
  private static final boolean				_isComputePolicyWithBLForced	= (Sys.getEnvEx("CKE_FORCE_BL_POLICY_COMPUTATION") != null);

  /** Do we want multi vault deactivated (default : activated) */
  private static final boolean				_isComputeVaultWithBLDeactivated	= (Sys.getEnvEx("NO_ENABLE_MULTI_VAULT") != null);

  
	/** Singleton of the PLMPolicyChooser */
	protected static PLMPolicyChooser	_chooser						= null;
	/**
	 * Working slot: loadPolicyFile leaves the package of the file it handled here and callers copy
	 * it out right after the call, so it does not tell which package belongs to any project.
	 */
	private PLMPolicyChooserPackage		_pack								= null;
	/**
	 * Package of the default file, also cached under the empty solution key; used for projects
	 * with no solution or a failed solution file and for calls with no known project. Null when
	 * the default file could not be loaded.
	 */
	private PLMPolicyChooserPackage		_default_pack								= null;  

	public static String getPolicy(Context context,
			IVPLMCoreDictionaryType type)
	{
		// With no object, conditions are still evaluated if the context carries a security token;
		// otherwise only unconditional options can match.
		return getPolicy(context, type, (IConditionnedObject) null);
	}

	public static String getPolicy(Context context,
			IVPLMCoreDictionaryType type, IConditionnedObject object)
	{
		// A null type returns null without building the chooser.
		if (type == null)
		{
			return null;
		}
		// The entity comes from the object's type when an object is given, otherwise from the
		// type's own name.
		return getPolicy(context, toEntity(context, type, object), object);
	}

	public static String getPolicy(Context context, IConditionnedObject object)
	{
		// The object must be non-null and typed; toEntity throws IllegalArgumentException
		// otherwise.
		return getPolicy(context, toEntity(context, object), object);
	}

	private static String getPolicy(Context context, PLMDictionaryEntity entity,
			IConditionnedObject object)
	{
		String p = null;
		try
		{
			// Only FileNotFoundException from building the chooser is caught; NoResult and other
			// runtime exceptions from the choice reach the caller.
			p = getPolicyChooser(context).getValidPolicy(context, entity, object);
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		// p stays null when the chooser could not be built.
		_trace.traceText("getPolicy(" + entity.getName() + "), returns '" + p
			+ "'");
		return p;
	}

	public static void getPolicyRequiredAttributes(Context context,
			String entityName,
			Set setOfAttributes)
	{
		try
		{
			// The caller's set is cleared and refilled; exceptions other than
			// FileNotFoundException propagate.
			getPolicyChooser(context).getRequiredAttributes(context, entityName, setOfAttributes);
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
	}

	public static String getVersionFormat(Context context,
			IVPLMCoreDictionaryType type)
	{	
		if (type == null)
		{
			return null;
		}
		String f = null;
		try {
			
			PLMDictionaryService dictionaryService = new PLMDictionaryService();

			// Looks the type up by name in the obsolete runtime dictionary, then asks for the
			// TYPE_VERSION option with no object.
			PLMDictionaryEntity dictionaryEntity = dictionaryService.getObsoleteRuntimeDictionary(context).getType( context,type.getName(context));
			f = getPolicyChooser(context).getValidObject(context, dictionaryEntity, null,
					PLMChooserType.TYPE_VERSION);
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		_trace.traceText("getVersionFormat(" + type.getName(context)
			+ "), returns '" + f + "'");

		return f;
	}

	public static String getVault(Context context, IConditionnedObject object)
	{
		// Default TYPE_VAULT operation; unless multi-vault is switched off the vault comes from
		// the core dictionary rather than from a package.
		return getVault(context, object, PLMChooserType.TYPE_VAULT);
	}

	public static String getVault(Context context,
			IConditionnedObject object,
			PLMChooserType.VaultOperation operation)
	{
		String v = null;
		// toEntity runs outside the try, so a missing object type raises IllegalArgumentException
		// before the chooser is touched.
		PLMDictionaryEntity entity = toEntity(context, object);
		try
		{
			v = getPolicyChooser(context).getValidObject(context, entity, object,
					operation);
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		_trace.traceText("getVault(" + entity.getName() + "), returns '" + v
			+ "'");
		return v;
	}



	public static String getQueryVaults(Context context,
			IConditionnedObject object) throws RuntimeException
	{
		// With no set, only the string is returned.
		return getQueryVaults(context, object, null);
	}

	public static String getQueryVaults(Context context,
			IConditionnedObject object,
			Set alVaults) throws RuntimeException
	{
		return getVaultsList(context, object, PLMChooserType.TYPE_QUERY_VAULTS, alVaults);
	}

	public static String getVaultsList(Context context, IConditionnedObject object, PLMChooserType.VaultListOperation typeOperation, Set alVaults) throws RuntimeException
	{
		// Starts from "*" so that a NoResult, or a chooser that could not be built, still answers
		// with all vaults.
		String query = ALL_VAULTS;
		PLMDictionaryEntity entity = toEntity(context, object);
		try  {		
  		PLMPolicyChooser pc = getPolicyChooser(context);
      try {
        // NoResult leaves "*"; any other runtime exception is traced with the entity name and
        // rethrown.
        query = pc.getValidObject(context, entity, object, typeOperation);
      } catch (PLMPolicyChooserException.NoResult x) {
        //No result: keep '*'
      } catch (RuntimeException x) {
        _trace.traceText("getQueryVaults(" + entity.getName() + "), raised exception => " + x);
        throw x;
      }
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		_trace.traceText("getQueryVaults(" + entity.getName() + "), returns '" + query + "'");
		// Splits the comma-separated answer into the caller's set, skipping empty pieces: "a,b"
		// adds "a" and "b", while "*" adds "*" itself.
		if (alVaults != null && query.length() > 0)
		{
			String lst[] = PLMUtil.split(query, VAULT_SEP);
			if (lst != null && lst.length > 0)
			{
				for (int i = 0; i < lst.length; i++)
				{
					final String sVault = lst[i];
					if (sVault.length() > 0)
					{
						alVaults.add(sVault);
					}
				}
			}
		}
		return query;
	}

	/**
	 * Get the Store for the given type
	 * 
	 * @param context
	 * @param type
	 *          type from dictionary
	 */
	public static String getStore(Context context, IVPLMCoreDictionaryType type)
	{
		// Store for a type with no object.
		return getStore(context, type, (IConditionnedObject) null);
	}

	public static String getStore(Context context,
			IVPLMCoreDictionaryType type,
			IConditionnedObject object)
	{
		if (type == null)
		{
			return null;
		}
		return getStore(context, toEntity(context, type, object), object);
	}

	public static String getStore(Context context, IConditionnedObject object)
	{
		return getStore(context, toEntity(context, object), object);
	}

	private static String getStore(Context context, PLMDictionaryEntity entity,
			IConditionnedObject object)
	{
		// The empty string is the answer when neither a store option nor the policy's store can be
		// found.
		String store = "";
		PLMPolicyChooser pc = null;

		try
		{
			pc = getPolicyChooser(context);
			//
			// Here, we try to get a 'store' property
			//
			store = pc.getValidStore(context, entity, object);
			_trace.traceText("getStore(" + entity.getName() + "), store = '"
				+ store + "'");
		}
		catch (RuntimeException e)
		{
			//
			// Let's see if there is an option with the new 'policy=' value. If
			// yes, we need to find the corresponding store.
			//
			// If not, we bypass, by returning an empty store
			//
			try
			{
				// Fallback: chooses the policy for the same entity and object, then reads that
				// policy's store through MQL.
				String policy = pc.getValidPolicy(context, entity, object);

				try
				{
					String r[] = MQL.execListWithParams(context,
							"list policy $1 select $2",
							policy,
							"store");

					// Keeps the text after the 12-character prefix "    store = ", so "    store =
					// S1" gives "S1"; if several lines match, the last one wins.
					for (int k = 0; k < r.length; k++)
					{
						String s = r[k];
						if (s.startsWith("    store = "))
						{
							store = s.substring(12);
							_trace.traceText("getStore(" + entity.getName()
								+ "), policy '" + policy + "'," + " store '"
								+ store + "'");
						}
					}

					// An empty store here means the chosen policy has none; the empty string is
					// returned.
					if (store.length() == 0)
					{
						_trace.traceText("getStore(" + entity.getName()
							+ "), returned policy '" + policy + "',"
							+ " but it has no associated store");
					}
				}
				catch (MatrixException e1)
				{
					// The MQL failure leaves the store empty.
					_trace.traceText("getStore(" + entity.getName()
						+ "), returned policy '" + policy + "',"
						+ " but exception occured when retrieving store from Policy");
					e1.printStackTrace();
				}
			}
			catch (RuntimeException e1)
			{
				// When no policy can be chosen either, the empty store is returned.
				_trace.traceText("getStore(" + entity.getName()
					+ "), returned no store" + " - Cause: " + e1.getMessage());
				e1.printStackTrace();
			}
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}

		return store;
	}

	public void setRootPackage(PLMPolicyChooserPackage pack)
	{
		// loadPolicyFile checks _pack after parsing to decide whether a package was produced, and
		// it hands this chooser to the SAX handler.
		_pack = pack;
	}

	/**
	 * Initialize the PLMPolicyChooser
	 * 
	 * @param context
	 */
	public static void initialize(Context context) throws FileNotFoundException
	{
		// Builds the shared chooser if needed; later calls reuse it.
		getPolicyChooser(context);
	}

	/**
	 * Constructor
	 */
	protected PLMPolicyChooser()
	{
		// The instance holds no package until init runs, which getPolicyChooser does right after
		// construction.
		_pack = null;
		_default_pack = null;
	}
	
	protected static void setPolicyChoiceResourceRoot(String root){
	  // init reads this once, so it only affects a chooser that has not been built yet.
	  _relativePolicyChoiceResourceRoot=root;
	}

  protected static void setPolicyChooserFileName(String policyChooserFileName)
  {
    // Read only by init, so it must be set before the first call that builds the chooser.
    gPolicyChooserEnv = policyChooserFileName;
    _trace.traceText("setPolicyChooserFileName("+policyChooserFileName+")");
  }

	/**
	 * Get the associated logger
	 */
	@Override
	protected Logger log()
	{
		// Same logger as the static entry points, so instance and static traces share one output.
		return _trace;
	}

	/**
	 * Load a PolicyChooser file
	 * @param file
	 * @return Boolean
	 * true : ok, false : failed
	 */
	private boolean loadPolicyFile(PLMPolicyChooserLocator.LocatedFile file)
	{
		// A LocatedFile caches its parsed package, so a file already parsed for another solution
		// is reused without reading it again.
		_pack = file.getPackage();
		
		if ( _pack != null )
		{
			_trace.traceText("INFO: file [" + file.getFullName() + "] already loaded");
			return true;
		}
		
		boolean ok = false;
		
		// The finally block stores whatever _pack holds when this method ends back into the file,
		// so only a file that left no package will be parsed again.
		SAXReader reader = new SAXReader();
		try	{
  		//----------------------------
  		// Trace
  		//----------------------------
  		URL url=file.getURL();
  		// With no URL nothing is parsed; _pack is still null here, so the file keeps no package
  		// and false is returned.
  		if(url==null){
  			_trace.traceText("PolicyChooser : file ["+file.getFullName()+"] has no associated URL");
  			return false;
  		} else{
    		if (_trace.isTracing(2)) {
    			_trace.traceText("PolicyChooser : loading [" + file.getFullName() + "], URL file = [" + url.getFile() + "]");
    		}
  		}
		
  		//----------------------------
  		// SAX Reader feature
  		//----------------------------
  		PLMPolicyChooserSAXHandler handler = new PLMPolicyChooserSAXHandler(this, url.getFile());
  		// DTD and schema validation are off; the handler receives both content events and errors,
  		// with the file path for its messages.
  		reader.setFeature("http://xml.org/sax/features/validation", false);
  		reader.setFeature("http://apache.org/xml/features/validation/schema", false);
  		reader.setContentHandler(handler);
  		reader.setErrorHandler(handler);
    		
      //----------------------------
      // SAX Read operation
      //----------------------------
  		try {
        //Read through an InputStream of the URL, with the systemID set
        _trace.traceText("PolicyChooser : input stream(URL) system ID = [" + url.toExternalForm() + "]");
        // Parsing the URL's stream with the system ID set lets relative references in the XML
        // resolve against the file's own location; the stream is closed whether parsing succeeds
        // or not.
        InputStream urlStream = url.openStream();
        InputSource streamInput=new InputSource(urlStream);
        streamInput.setSystemId(url.toExternalForm());				
        try {
          reader.parse(streamInput);
        } finally {
          urlStream.close();
        }
  					
  			// Parsing that completes without producing a package counts as failure; like IO
  			// errors, it is printed and leaves ok false.
  			if (_pack == null) {
  				throw new SAXException("No package was loaded - Check PolicyChoice content");
  			}
  				
  			//++
  			//	Debug: Policy Chooser content
  			//--
  			ok = true;
  			// At trace level 2 the package tree is listed: each entity, the default one marked,
  			// and for each option its condition and either its store (stores entity) or its policy
  			// and version.
  			if (_trace.isTracing(2)) {
  				_trace.traceText("PolicyChooser [" + file.getFullName() + "] content:");
  				
  				PLMPolicyChooserEntity defaultEntity = _pack.getDefaultEntity();
  				PLMPolicyChooserEntity storeEntity = _pack.getStoresEntity();
  					
  				for (Iterator it = _pack.getEntities().iterator(); it.hasNext(); ) {
  					boolean isStore = false;
  					PLMPolicyChooserEntity entity = (PLMPolicyChooserEntity) it.next();
  						
  					if (entity == defaultEntity) {
  						_trace.traceText(" |--" + entity.getName() + " (default)");
  					} else {
  						if (entity == storeEntity) {
  							isStore = true;
  						}
  						_trace.traceText(" |--" + entity.getName());
  						
  					}
  					for (Iterator it2 = entity.iterator(); it2.hasNext();) {
  						PLMPolicyChooserOption opt = (PLMPolicyChooserOption) it2.next();
  							
  						if (opt.isDefault()) {
  							_trace.traceText(" |   |--case: (default)");
  						} else {
  							_trace.traceText(" |   |--case:");
  						}
  						String condition = opt.getCondition();
  							
  						if (condition != null && condition.length() > 0) {
  							_trace.traceText(" |   |  condition = [" + condition + "]");
  						}
  						if ( isStore ) {
  							String store = opt.getStore();
  							if (store != null && store.length() > 0) {
  								_trace.traceText(" |   |  store     = " + store);
  							}
  						} else {
  							String policy = opt.getPolicy();
  							String version = opt.getVersion();
  							if (policy != null && policy.length() > 0) {
  								_trace.traceText(" |   |  policy    = " + policy);
  							}
  							if (version != null && version.length() > 0) {
  								_trace.traceText(" |   |  version   = " + version);
  							}
  						}
  					}
  				}
  			} //--
  		} catch(IOException e) {
  			// IO errors are rethrown as SAXException so a single handler below covers both.
  			throw new SAXException(e);
  		}
    }
  	catch(SAXException e)
    {
  			e.printStackTrace();			
  	}
  	catch(RuntimeException e)
    {
  			// Runtime exceptions while parsing are printed too and give false instead of
  			// propagating.
  			e.printStackTrace();
  	} finally {
  		file.setPackage(_pack);
  	}

		return ok;
	}

	public PLMPolicyChooserProject getChooserProject(String project)
	{
		// Reads the cache only; a project not seen yet gives null without any query.
		return _packs_by_project.get(project);
	}
	
	protected String[] getProjectsAndSolution(Context context, String project) throws MatrixException
	{
		// A null project means every project through the "*" pattern; otherwise the name is used
		// as the role pattern.
		String where = (project == null) ? "*" : project;
		
		// Lists visible project roles as TCL lines holding name, SOLUTION property and FAMILY
		// property in that order, which updateProjectsPackages reads by position.
		return MQL.execListWithParams(context, "list role $1 where $2 select $3 $4 $5 dump tcl",
				where, "isaproject && !hidden", "name", "property[SOLUTION].value",
				"property[FAMILY].value");
	}

	
	/**
	 * Update projects and related packages 
	 * @param context the context
	 * @param project is a matrix wildcarded name or <code>null</code> if all projects should be updated
	 * @param parent parent timer
	 */
	private synchronized void updateProjectsPackages(Context context, String project, Timer parent) throws MatrixException
	{
		// Writes a project entry for each role matched by the pattern; entries of other projects
		// are kept, and being synchronized keeps concurrent updates from interleaving.
		if(_trace.isTracing(1)){
			_trace.traceIn("updateProjectsPackages("+project+")");
		}
		// Without a context nothing can be queried and the map is left unchanged.
		if(context==null){
			debug("Unable to get projects and solutions", new IllegalArgumentException("Context is null"));
			_trace.traceOut();
			return;
		}
		
		PLMPolicyChooserPackage pack;
		String[] lst;
  	// Nested under the caller's timer when one is given, otherwise a top-level timer.
  	Timer projectsTimer = (parent == null) ? Timer.get("getProjectsAndSolution", _trace) : Timer.get("getProjectsAndSolution", parent);
    try {
      lst=getProjectsAndSolution(context, project);
      if (lst == null)
      {
        debug("ERROR: could not get project list");
        _trace.traceOut();
        return;
      }
      
     	TCLDump dump = new TCLDump();
      
      debug("Projects: " + lst.length);
      for (int scan = 0; scan < lst.length; scan++)
      {
      	dump.set(lst[scan]);
      	// Lines that parse to no field are skipped.
      	if(dump.size()==0){
      		continue;
      	}
      	
        String projectId = dump.get(0).getValue();
        String solution = null;

        // A missing solution field stays null and a missing family field stays the empty string.
        if(dump.size()>1){
        	solution=dump.get(1).getValue();
        } 
        String family="";
        if(dump.size()>2){
        	family=dump.get(2).getValue();
        }
        //
        // Updating the association between project and a solution
        //
        pack = null;
        if (_trace.isTracing(1))
        {
          _trace.traceIn("Project[" + scan + "]: " + projectId);
          debug("Solution: " + solution);
          debug("Family  : " + family);
        }
        try
        {
          // No solution: the default package and the empty solution name, matching the empty key
          // under which init cached the default package.
          if (solution == null || solution.length() == 0)
          {
            //
            // Solution is null (because no Solution is associated to the project)
            // The default package is used
            //
            solution = "";
            pack = _default_pack;
          }
          else
          {
            // Loads or reuses the solution's package; a missing or unloadable solution file falls
            // back to the default package.
            pack = getSolutionPackage(solution);
            if(pack==null){
              pack=_default_pack;
            }
          }
        }
        finally
        {
          {
            //
            // We associate the current project with the solution and its information
            //
            PLMPolicyChooserProject project_entry = new PLMPolicyChooserProject(projectId, solution, family, pack);
            // Written in a finally block, so the project is recorded even if loading its solution
            // throws; its package is null when the default package is null too, which
            // getPackageFromProject treats as a known project without package.
            _packs_by_project.put(projectId, project_entry);
            if (_trace.isTracing(2))
            {
              if (pack == null)
              {
                debug("WARNING: associate to NO package (this project cannot be used in this environment)");
              }
              else
              {
                debug("INFO: package is: " + pack.getName());
              }
            }
            _trace.traceOut();
          }
        }
      }
    } finally {
      // The timer is stopped and logged even when the query throws; MatrixException still reaches
      // the caller.
      projectsTimer.stop();
      new Timer.Logger(_trace).debug(projectsTimer);
      _trace.traceOut();
    }
	}

	private PLMPolicyChooserPackage getSolutionPackage(String solution)
	{
		if(_trace.isTracing(1)){
			_trace.traceIn("getSolutionPackage(" + solution + ")");
		}
		// Solutions match without regard to case: "MySol" and "MYSOL" share the key "mysol".
		String key = solution.toLowerCase();
		
		PLMPolicyChooserPackage pack = _packs_by_solution.get(key);
		try {

			// Not already trying to get this Solution and
			// Don't have the Solution in our hashtable
			//
			if (pack == null && !_packs_by_solution.containsKey(key))
			{
				//
				// Getting the corresponding PolicyChooser file for the
				// Solution
				//
				PLMPolicyChooserLocator.LocatedFile file = _locator.getSolutionFile(key);

				// No located file or no URL: the solution gets a null package.
				if (file == null || file.getURL() == null)
				{
					debug("ERROR: Could not get PolicyChooser file for solution: " + solution);

					pack = null;
				}
				else
				{
					//
					// Loading the PolicyChooser file for the corresponding Solution
					//
					if (!loadPolicyFile(file))
					{
						//
						// Sorry, we failed ...
						//
						debug("ERROR: Failed to load PolicyChooser file " + "'"
							+ file.getFullName() + "' for solution: "
							+ solution);
						pack = null;
					}
					else
					{
						// _pack is copied right after the successful load, before another load can
						// replace it.
						debug("INFO: loaded PolicyChooser file '"
							+ file.getFullName() + "' for solution: " + solution);
						// We loaded the correct PolicyChooser file
						pack = _pack;
					}
				}
				
				//
				// We add in a hashtable the correct PolicyChooser package for this
				// Solution
				//
				_packs_by_solution.put(key, pack);
			}
		} finally {
			// Tracing only; the package is returned whatever the trace level.
			if(_trace.isActive()){
				debug("--> package: " +((pack==null)?"<null>":pack.getName()));
				_trace.traceOut();
			}
		}
		return pack;
	}
	
	//+
	//	Policy file Locator
	//--
	private PLMPolicyChooserLocator _locator;
	
	//+ 
	//	Projects/Packages/Solution
	//--
	private HashMap<String, PLMPolicyChooserPackage> _packs_by_solution = new HashMap<>(); // hashtable by Solution
	// containing a PLMPolicyChooserPackage
	// object

	private Map<String, PLMPolicyChooserProject> _packs_by_project = Collections.synchronizedMap(new HashMap<String, PLMPolicyChooserProject>()); // hashtable by project
	// containing a
	// PLMPolicyChooserProject object

	/**
	 * Initialize Policy Chooser
	 * @param context
	 * @throws FileNotFoundException
	 */
	protected void init(Context context) throws FileNotFoundException
	{
		if( _trace.isTracing(1) )
			_trace.traceIn("PLMPolicyChooser()");

		Timer init = Timer.get("Chooser.init", _trace);
		try
		{
	    // Set before anything is loaded, so it is true even when loading fails.
	    _bIsInitialized = true;

			//
			// First we get the filename for the PolicyChooser
			//
			String filename = "PLMPolicyChooser.xml";
			// Filename order: the value from setPolicyChooserFileName, else the ChooserFileName
			// environment value, else "PLMPolicyChooser.xml"; empty strings count as unset.
			if (gPolicyChooserEnv != null && gPolicyChooserEnv.length() > 0)
			{
				filename = gPolicyChooserEnv;
			}
			else
				// Fall back on the "ChooserFileName" environment value
				if (_PolicyChooserDefaultEnv != null && _PolicyChooserDefaultEnv.length() > 0) filename = _PolicyChooserDefaultEnv;

			// Must reach the locator before it is constructed below.
			if(_relativePolicyChoiceResourceRoot!=null){
			  PLMPolicyChooserLocator.setPolicyChoiceResourceRoot(_relativePolicyChoiceResourceRoot);
			}
			
	    //
	    // Locator for the PolicyChooser files
	    //
			_locator = new PLMPolicyChooserLocator(filename);
			
	    //
	    // Get the corresponding Resource file for PolicyChooser if exist
	    //
			PLMPolicyChooserLocator.LocatedFile file = _locator.getDefaultSolutionFile();
			// A missing default file is only logged; init continues and the default package stays
			// null.
			if (file == null || file.getURL() == null)
			{
				debug("INFO: Could not get default PolicyChooser file: " + filename);
			}
			else
			{
				//
				// Log the result for the retrieval of the correct PolicyChooser XML file
				//
				if (_trace.isTracing(2))
				{
					_trace.traceText("Default file ["
						+ file.getFullName()
						+ "] = ["
						+ file.getLocalPath()
						+ "]");
				}
			}

	    // Get a previous timestamp, to compute loading time
			boolean ok = true;
			long ts = System.currentTimeMillis();
	
			//
			// Loading the PolicyChooser file for the corresponding Solution
			//
			_default_pack = null;
			// A file without URL still goes through loadPolicyFile, which returns false and marks
			// the load as failed.
			if (file != null)
			{
				debug("Loading default solution");
				if (!loadPolicyFile(file))
				{
					//
					// We failed !
					//
					ok = false;
					debug("  ERROR: could not load default package");
					debug("ERROR: Failed to load default PolicyChooser file " + "'"
						+ file.getFullName() + "'");
				}
				else
				{
					//
					// We loaded the correct PolicyChooser file
					//
					_default_pack = _pack;
					debug("INFO: loaded default PolicyChooser file '"
						+ file.getFullName() + "'");
				}
			}
			
			//
			// We add in a hashtable the correct PolicyChooser package for this
			// Solution
			//
			_packs_by_solution.put("", _default_pack);
	
			// With the default package, possibly null, now cached under the empty key, every
			// visible project is mapped; a MatrixException is only logged and leaves the project
			// map empty.
			Timer getProjectsTimer = Timer.get("updateProjectsPackages", init);
			try {
			  updateProjectsPackages(context, null, getProjectsTimer);
			} catch (MatrixException e) {
	      debug("Could not get projects", e);
			}	finally	{
				getProjectsTimer.stop();
			}
			
			//---------------------------------------
			//	Trace - Summary
			//---------------------------------------
			if(_trace.isTracing(1)){
				if(_trace.isTracing(2)){
					_trace.traceText("Summary:");
					// The summary lists solutions, then projects, in sorted order; "%-12s" and
					// "%-32s" pad names so columns line up.
					Set s1 = new TreeSet(_packs_by_solution.keySet());
					_trace.traceText(" + Solution  / Package ("+s1.size()+")");
					for(Iterator it=s1.iterator();it.hasNext();){
						String sName = (String)it.next();
						PLMPolicyChooserPackage pack = _packs_by_solution.get(sName);
						//Trace
						StringBuilder bfr = new StringBuilder();
						Formatter fmt = new Formatter(bfr);
						fmt.format("   | %-12s | ", sName);
						_trace.traceText(bfr + ((pack==null)?"<null>":pack.getName()));
					}
					Set s2 = new TreeSet(_packs_by_project.keySet());
					_trace.traceText(" + Projects / solution / family ("+s2.size()+")");
					for(Iterator it=s2.iterator();it.hasNext();){
						String sName = (String)it.next();
						PLMPolicyChooserProject pack = _packs_by_project.get(sName);
						//Trace
						StringBuilder bfr = new StringBuilder();
						Formatter fmt = new Formatter(bfr);
						fmt.format("   | %-32s | %-12s | ", sName, ((pack==null)?"<null>":pack.getSolution()));
						_trace.traceText(bfr + ((pack==null)?"<null>":pack.getFamily()));
					}
					MessageFormat msg = new MessageFormat("");
					
				}
				// Elapsed time covers the default file, project mapping and any solution files
				// loaded meanwhile.
				_trace.traceText(">>> load() = " + (System.currentTimeMillis() - ts) + "ms");
				_trace.traceOut();
			}

			//+
			//	Trace error
			//--
			if (!ok)
			{
				// Printed at any active trace level when the default file failed to load.
				if (_trace.isTracing(0))
				{
					_trace.traceText("##### Could not load properly PolicyChooser file #####");
				}
			}
		}
		finally
		{
			init.stop();
			new Timer.Logger(_trace).debug(init);
		}
	}

	//+ --------------------------------------------------------------------------------
	//	Factory operation
	//	
	//	getPolicyChooser: Factory - get the policy chooser, construct it if needed
	//--
	private synchronized static PLMPolicyChooser getPolicyChooser(Context context) throws FileNotFoundException
	{
		// The chooser is fully initialized before being published and the method is synchronized,
		// so no caller sees a half-built chooser; if init throws, _chooser stays null and the next
		// call tries again.
		if (_chooser == null)
		{
			PLMPolicyChooser chooser = new PLMPolicyChooser();
			chooser.init(context);
			_chooser = chooser;
		}
		return _chooser;
	}
	
	private PLMPolicyChooserPackage getPackageFromProject(Context context,
			IConditionnedObject object)
	{
		if(_trace.isTracing(1)){
			_trace.traceIn("getPackageFromProject()");
		}
		
		// We must determine from which project we are deleting or creating (or
		// setting) an object

		String projectName = null;
		if (object != null)
		{
			try {
				// The project attribute is "project" or "V_project" depending on the dictionary's
				// no-basic-mapping mode; an IllegalArgumentException from getAttribute just leaves
				// the project unknown.
				projectName = (String) object.getAttribute(VPLMCoreDictionaryFactory.createInstance().getDictionary().isNoBasicMappingMode() ? "project" : "V_project");
			} catch (IllegalArgumentException e)
			{
			}
			debug("Conditionned object project = " + projectName);
		}
		
		// Falls back to the project of the context's security token; any failure there leaves it
		// unknown.
		if(projectName==null || projectName.length()==0){
      PLMSecurityToken plmctx = null;
      try {
        plmctx=new PLMSecurityToken(context);
        projectName=plmctx.getProjectId();
        debug("Context project = " + projectName);
      }
      catch(Exception e)
      {
        debug("ERROR: Could not get Project from Context", e);
      }
    }


		PLMPolicyChooserPackage pack;
		
		if (projectName == null || projectName.length()==0)
		{
			debug("INFO: Project is unknown - Take default package");
			// Unknown project: the default package.
			pack = _default_pack;
		} else {
			//
			// Pick up the project in the hashtable associating project and
			// solution
			//
			PLMPolicyChooserProject proj = _packs_by_project.get(projectName);
			pack = (proj != null) ? proj.getPackage() : null;
			// A cached entry with no package means the project is known but unmapped, so the
			// default is used; no entry at all triggers a query for that project and a second
			// lookup, which can still give null.
			if (pack == null) {
				if (_packs_by_project.containsKey(projectName)) {
					debug("WARNING: Project '" + projectName + "' package is null - Take default one");
					pack = _default_pack;
				} else {
					debug("WARNING: Could not get project '" + projectName + "' package : updating ...");
					//
					// The project is not in the cache yet: update it
					//
					try {
						// The name is passed as the role pattern, so only matching projects are
						// refreshed.
						updateProjectsPackages(context, projectName, null);
						PLMPolicyChooserProject proj2 = _packs_by_project.get(projectName);
						pack=(proj2 != null) ? proj2.getPackage() : null;
					}	catch (MatrixException e) {
						debug("Finally failed to update projects/packages map", e);
					}
				}
			}
		}
		
		if(_trace.isTracing(1)){
			_trace.traceOut("returns '"+((pack==null)?"NO package":pack.getName()) + "'");
		}
		return pack;
	}

	//+ --------------------------------------------------------------------------------
	//	Main operations
	//	
	//	getValidPolicy: Get policy for the given object
	//--
	private String getValidPolicy(Context context,
			PLMDictionaryEntity entity,
			IConditionnedObject object)
	{
		// Policy options are read from the entity's options for TYPE_POLICY.
		return getValidObject(context, entity, object, PLMChooserType.TYPE_POLICY);
	}

	/**
	 * Fills the given set with the attributes required by the conditions of
	 * the policy options of a type.
	 * 
	 * @param context
	 * @param type
	 * @param setOfAttributes set receiving the required attributes
	 */
	private void getRequiredAttributes(Context context,
			String type,
			Set setOfAttributes)
	{
		// With business-logic policy computation forced, no attribute is needed: the set is
		// emptied and nothing else is checked, not even the arguments.
		if(_isComputePolicyWithBLForced)
		{
			setOfAttributes.clear();
			return;
		}
		
		if(type==null)
			throw new IllegalArgumentException("Parameter <type> is null");

		if(setOfAttributes==null){
			throw new IllegalArgumentException("Parameter <setOfAttributes> is null");
		}

		// With no object, only the context's project selects the package; a null package is
		// reported as NullPointerException.
		PLMPolicyChooserPackage pack=getPackageFromProject(context, null);
		
    if(pack==null){
      throw new NullPointerException("Policy chooser was not previously correctly initialized");
    }
    
		if(_trace.isTracing(1)){
			_trace.traceIn("getRequiredAttributes("+type+")");
		}
		
		// Cleared first, so the caller's earlier content is replaced rather than merged.
		setOfAttributes.clear();
		
		Vector trueFortypeList;
		//
		// Look in hashtable of entity for the options valid for 'type'
		//
		try	{
			// Candidate policy options for the type, looked up through the runtime dictionary.
			trueFortypeList = pack.getEntityOptionsForPolicies(context, getRuntimeDictionary(context), type, true);
		} catch(RuntimeException e) {
			_trace.traceOut("", e);
			throw e;
		}

		// No candidate is an error: NoResult carries the solution and package info, plus session
		// info at trace level 2.
		if (trueFortypeList == null || trueFortypeList.size()<=0) {
			String infos = getAdditionalInfos(context, pack);
			PLMPolicyChooserException.NoResult x;
			x = new PLMPolicyChooserException.NoResult("No valid option" +
					 "[" + PLMChooserType.TYPE_POLICY + "]" +
					 " was found for entity '" + type + "' in PLMChooser" +
					 " (info: " + infos + ")");
			String sessionInfos = "";
			if(_trace.isTracing(2)){
				sessionInfos = addSessionInfos(context);
			}
			_trace.traceOut(sessionInfos, x);
			throw x;
		}
		
		for(Iterator it=trueFortypeList.iterator();it.hasNext();){
			PLMPolicyChooserOption	opt = (PLMPolicyChooserOption) it.next();
			// Unconditional options need no attribute.
			if(opt.isTrueCondition()){
				//++
				//	TRUE option: no attribute required
				//--
				continue;
			}
			
			//++
			//	Get the xml atttributes 
			//--
			if(_trace.isTracing(3)){
				_trace.traceText("|-- option with condition ["+opt.getCondition()+"], policy = "+opt.getPolicy());
			}
			
			ICondition condition = opt.getConditionResolver();
			if(condition!=null){
				// At trace level 3 each condition's attributes go first into a sorted temporary
				// set so they can be listed per option, then are merged; otherwise they go
				// straight into the caller's set.
				Set set = setOfAttributes;
				if(_trace.isTracing(3)){
					set=new TreeSet();
				}
				condition.getRequiredAttributes(set);
				if(_trace.isTracing(3)){
					for(Iterator it2=set.iterator();it2.hasNext();){
						_trace.traceText("|   | attribute: "+it2.next());
					}
					setOfAttributes.addAll(set);
					set=null;
				}
			}
		}
		
		if(_trace.isTracing(1)){
			if(_trace.isTracing(2)){
				_trace.traceText("List of required attributes: "+setOfAttributes.size());
				for(Iterator it=setOfAttributes.iterator();it.hasNext();){
					_trace.traceText("|   | attribute: "+it.next());
				}
			}
			_trace.traceOut();
		}
	}

	//+ --------------------------------------------------------------------------------
	//	getValidStore: Get store for the given object
	//--
	private String getValidStore(Context context,
			PLMDictionaryEntity entity,
			IConditionnedObject object)
	{
		return getValidObject(context, entity, object, PLMChooserType.TYPE_STORE);
	}

	//+ --------------------------------------------------------------------------------
	//		getValidObject: Generic way to obtain a Valid object
	//--
	private String getValidObject(Context context,
			PLMDictionaryEntity entity,
			IConditionnedObject object,
			PLMChooserType type)
	{
		// A null entity gives null rather than NoResult.
		if (entity == null) return null;
		String name = entity.getName();
		
		String ret = null;
		
		if(_trace.isTracing(1)){
			_trace.traceIn("getValid["+type+"]("+name+")");
		}
		
		// Policy computed by the Business Logic (ID 0)
		if(type.getIDNumber() == PLMChooserType.POLICY && _isComputePolicyWithBLForced) { 

			// Business Logic based Policy computation
			try {

				// Policy branch, taken only when CKE_FORCE_BL_POLICY_COMPUTATION is set: packages
				// and conditions are bypassed and the core dictionary computes the policy.
				IPLMDictionaryCoreItf dictionaryItf = new IPLMDictionaryCoreFactory().getDictionary();

				// The name is tried as a class, then a relationship class, then an interface; none
				// found returns null rather than NoResult.
				IPLMDictionaryCoreEntityItf type2 = dictionaryItf.getClass( context, name);
				if (type2 == null)	{
					type2 = dictionaryItf.getRelationClass(context, name);
					if (type2 == null) {
						type2 = dictionaryItf.getInterface(context, name);
						if (type2 == null) {
							if(_trace.isTracing(1)){
								_trace.traceIn("##### No Entity named '" + name + "' was found in dictionary #####");
								_trace.traceOut();
							}
							return null;
						}
					}
				}
				
				// A MatrixException here, like a null result, becomes NoResult.
				ret = dictionaryItf.computeNewPolicyToUse2(context, type2, null);
				
			} catch (MatrixException e) {
				String sessionInfos = "";
				if (_trace.isTracing(2)){
					sessionInfos = addSessionInfos(context);
				}
				PLMPolicyChooserException.NoResult x = new PLMPolicyChooserException.NoResult(e.toString());
				_trace.traceOut(sessionInfos, x);
				throw x;
			}

			if (ret == null) {
				String sessionInfos = "";
				if (_trace.isTracing(2)){
					sessionInfos = addSessionInfos(context);
				}	
				PLMPolicyChooserException.NoResult x = new PLMPolicyChooserException.NoResult("No option[" + type + "] of entity '" + name + "' was matching criteria");
				_trace.traceOut(sessionInfos, x);
				throw x;
			}

		// Vault (ID 3) or multiple vaults (ID 4) computed by the Business Logic
		} else if( !_isComputeVaultWithBLDeactivated && (type.getIDNumber() == PLMChooserType.VAULT 
				|| type.getIDNumber() == PLMChooserType.LIST_VAULTS) ) {

			// Business Logic based Vaults computation
			try {

				// Vault branch for VAULT and LIST_VAULTS unless NO_ENABLE_MULTI_VAULT is set;
				// vaults come from the core dictionary, with the same class, relationship,
				// interface lookup order.
				IPLMDictionaryCoreItf dictionaryItf = new IPLMDictionaryCoreFactory().getDictionary();

				IPLMDictionaryCoreEntityItf type2 = dictionaryItf.getClass( context, name);
				if (type2 == null)	{
					type2 = dictionaryItf.getRelationClass(context, name);
					if (type2 == null) {
						type2 = dictionaryItf.getInterface(context, name);
						if (type2 == null) {
							if(_trace.isTracing(1)){
								_trace.traceIn("##### No Entity named '" + name + "' was found in dictionary #####");
								_trace.traceOut();
							}
							return null;
						}
					}
				}
				
				// Only LIST_VAULTS gets a list to fill; a single-vault call passes null and uses
				// the returned string.
				ArrayList<String> vaultsUse = null;
				
				if (type.getIDNumber() == PLMChooserType.LIST_VAULTS) {
					vaultsUse = new ArrayList<String>();
				}
				
				ArrayList<String> vaultsUseInfo = new ArrayList<String>();
				
				// Operations "new" and "query" are passed as null; other operation names go
				// through unchanged.
				String sVaultsOperation = type.getOperation();
				if(sVaultsOperation.equals("new") || sVaultsOperation.equals("query")){
					sVaultsOperation = null;
				}
				
				ret = dictionaryItf.retrieveVaults(context, type2, sVaultsOperation , vaultsUse, vaultsUseInfo);
				
				// LIST_VAULTS ignores the returned string and joins the filled list: ["a","b"]
				// becomes "a,b," and losing the last character gives "a,b"; an empty list gives
				// "*".
				if (type.getIDNumber() == PLMChooserType.LIST_VAULTS) {
					if (vaultsUse.size() == 0) 
						ret = ALL_VAULTS;
					else {
						StringBuilder builder = new StringBuilder();
						Iterator<String> iter = vaultsUse.iterator();
						while (iter.hasNext()) {
							builder.append(iter.next()).append(VAULT_SEP);
						}builder.deleteCharAt(builder.length() - 1);
						ret = builder.toString();
					}
				}
				
			} catch (MatrixException e) {
				String sessionInfos = "";
				if (_trace.isTracing(2)){
					sessionInfos = addSessionInfos(context);
				}
				PLMPolicyChooserException.NoResult x = new PLMPolicyChooserException.NoResult(e.toString());
				_trace.traceOut(sessionInfos, x);
				throw x;
			}

			// Only the single-vault case can reach here with null, since the list case always sets
			// a string.
			if (ret == null) {
				String sessionInfos = "";
				if (_trace.isTracing(2)){
					sessionInfos = addSessionInfos(context);
				}	
				PLMPolicyChooserException.NoResult x = new PLMPolicyChooserException.NoResult("No option[" + type + "] of entity '" + name + "' was matching criteria");
				_trace.traceOut(sessionInfos, x);
				throw x;
			}

		} else { 
			// Computation from the PolicyChooser packages

			//++
			//	First retrieve the Package coherent 
			//  with the conditioned object' project
			//	(Default package if project information is not present)
			//--
			PLMPolicyChooserPackage pack = getPackageFromProject(context, object);

			// The package comes from the object's project, else the context's, else the default;
			// null means no default package was loaded.
			if(pack==null){
				_trace.traceOut();
				throw new NullPointerException("Policy chooser was not previously correctly initialized");
			}

			//
			// Prepare to get the PLMChooserEntity objects
			//
			boolean	isResolved = false;
			
			// The token is only built as a probe: conditions are skipped when there is neither a
			// token (constructor throws IllegalArgumentException) nor an object, leaving only
			// unconditional options able to match.
			boolean withConditions = true;
			// Without security token and without object, conditions are not evaluated
			try
			{
				new PLMSecurityToken(context);
			} catch(IllegalArgumentException x)	{
				// no security token
				if (object == null) {
					withConditions = false;
				}
			}
			
			//++
			//	Search the policy in the option 
			//--
			Vector vCandidate=null;
			// Stores always use the package's stores entity, whatever the entity; other types get
			// the entity's options for this chooser type.
			if(type==PLMChooserType.TYPE_STORE){
				PLMPolicyChooserEntity pce=pack.getStoresEntity();
				if(pce!=null)
					vCandidate=pce.options();	
			} else {
				try {
					vCandidate=pack.getEntityOptionsForSupportedType(context, getRuntimeDictionary(context), name, type);	
				}catch(RuntimeException e){
					_trace.traceOut();
					throw e;
				}
			}
			
			// No candidate option is reported as NoResult with solution and package info.
			if(vCandidate==null || vCandidate.size()<=0){
				String infos=getAdditionalInfos(context, pack);
				PLMPolicyChooserException.NoResult x;
				x=new PLMPolicyChooserException.NoResult("No valid option["+type+"] was found for entity '"+name+"' in PLMChooser (info: "+infos+")");
				String sessionInfos="";
	      if(_trace.isTracing(2)){
	        sessionInfos = addSessionInfos(context);
	      }
				_trace.traceOut(sessionInfos, x);
				throw x;
			}
			
			// Options are tried in stored order and the first match ends the loop, so an
			// unconditional option hides all later ones: for [condition A gives P1, TRUE gives P2,
			// condition B gives P3], A true gives P1, otherwise P2, and P3 is never reached.
			for(Iterator it=vCandidate.iterator();!isResolved && it.hasNext();){
				//
				// We iterate through the options for the correct entity
				//
				PLMPolicyChooserOption	opt = (PLMPolicyChooserOption) it.next();

				
				//
				// We have a correct entity but we need to look for the correct
				// option by handling conditions too
				//
				if(opt.isTrueCondition())	{
					//++
					//	TRUE option: use it (result)
					//--
					ret = opt.get(type);
					if(_trace.isTracing(3)){
						_trace.traceText("|-- TRUE option, result = "+ret);
					}
					isResolved=true;
				}
				
				else if(withConditions)
				{
					//++
					//	OPTION WITH CONDITION
					//--
					if(_trace.isTracing(3)){
						_trace.traceText("|-- option with condition ["+opt.getCondition()+"], result = "+opt.get(type));
					}
					
					ICondition condition = opt.getConditionResolver();
					if(condition!=null){
						// Conditions get this chooser and the object, which may be null when a
						// token is present; an option without resolver is skipped.
						if(condition.evaluate(context,this, object)){
								ret=opt.get(type);
								isResolved=true;
								if(_trace.isTracing(3)){
									_trace.traceText("|-- ==> found, result = "+ret);
								}
						}
					}
					
				} //  OPTION WITH CONDITION
				
			}	
			
			// A matching option with no value for this type counts as no match.
			if(!isResolved || ret==null){
				String str=getAdditionalInfos(context, pack);
				PLMPolicyChooserException.NoResult x;
				x=new PLMPolicyChooserException.NoResult("No option["+type+"] of entity '"+name+"' was matching criteria (info: "+str+")");
				String sessionInfos = "";
				if(_trace.isTracing(2)){
					sessionInfos = addSessionInfos(context);
				}	
				_trace.traceOut(sessionInfos, x);
				throw x;
			}

		} // Computation from the PolicyChooser packages
		
		
		if(_trace.isTracing(1)){
			_trace.traceOut("getValid["+type+"]("+entity.getName()+"), returns '"+ret+"'");
		}
		
		return ret;
	}
	
	
	/**
	 * Diagnostic text appended to NoResult traces; on any exception the trace is printed and the
	 * part built so far is returned.
	 */
	private String addSessionInfos(Context context){
		StringBuilder user = new StringBuilder();
		//add session id, user id, thread name and thread id
		try
		{
			MatrixSession clientSession = context.getSession();
			user.append(INFO_SESSION_ID);
			if(clientSession!=null){
				user.append(clientSession.getSessionId());
			} else	{
				user.append(INFO_VALUE_NULL);
			}
			user.append(INFO_USER_ID);
			user.append(context.getUser());
			Thread	th = Thread.currentThread();
			if(th!=null){
				user.append(INFO_THREAD_BEGIN);
				user.append(th.getName());
				user.append(INFO_THREAD_NAME);
				user.append(th.getId());
				user.append(INFO_THREAD_END);
			}
  	}
    catch(Exception e)
    {
      e.printStackTrace();
  	}
    //Return the result
		return user.toString();
	}

  /**
   * Builds "solution/package infos", e.g. "<default>/null" when the context has no solution and
   * there is no package, or "?/..." when the solution lookup fails.
   */
  private String getAdditionalInfos(Context context, PLMPolicyChooserPackage pack)
  {
    //Get the Solution name and package name
    StringBuilder bfr = new StringBuilder();
    //Solution name from context
    try
    {
      String sSolution = SolutionServices.getService(context).getSolutionAndFamilyFromContext(context).getSolutionName();
      //get default for traces purpose
      bfr.append((sSolution==null || sSolution.length()<=0)?INFO_VALUE_DEFAULT: sSolution);
    }
    catch(Exception e)
    {
      System.out.println("Could not get Solution from Context => "+e);
      e.printStackTrace();
      bfr.append("?");
    }
    //package infos, null if there is no package
    String sFileOfPackage=null;
    if(pack!=null){
      sFileOfPackage = pack.getInfos();  
    }
    bfr.append("/").append(sFileOfPackage);
    return bfr.toString();
  }

  private static PLMDictionaryEntity toEntity(Context context, IConditionnedObject object)
  {
    // Uses the runtime dictionary; the object must not be null.
    String type = object.getType();
    
    if(type == null)
    {
      throw new IllegalArgumentException("Dictionnay type is missing");
    }
    
    return getRuntimeDictionary(context).getType(context, type);
  }
  
  private static PLMDictionaryEntity toEntity(Context context, IVPLMCoreDictionaryType v, IConditionnedObject object)
  {
    // With no type, falls back to the object; otherwise the obsolete runtime dictionary is used
    // and a non-null object's type wins over the type's name.
    if(v == null)
    {
      return toEntity(context, object);
    }
    
    PLMDictionaryService	dictionaryService;
    PLMDictionary dictionary = null;
    
    try
    {
      dictionaryService = new PLMDictionaryService();
      dictionary = dictionaryService.getObsoleteRuntimeDictionary(context);
    }
    catch (Exception e)
    {
      throw new PLMPolicyChooserException("getDictionary - Exception occured when retrieving Dictionary", e);
    }
    
    String type = object == null ? v.getName(context) : object.getType();
    
    if(type == null)
    {
      throw new IllegalArgumentException("Dictionnay type is missing");
    }
    
    return dictionary.getType(context, type);
    
  }
  
  private static PLMDictionary getRuntimeDictionary(Context context)
  {
    // Never returns null: failures and a missing dictionary both become PLMPolicyChooserException.
    PLMDictionaryService dictionaryService;
    PLMDictionary dictionary = null;
    
    try
    {
      dictionaryService = new PLMDictionaryService();
      dictionary = dictionaryService.getRuntimeDictionary(context);
    }
    catch (Exception e)
    {
      throw new PLMPolicyChooserException("getDictionary - Exception occured when retrieving Dictionary", e);
    }
    
    if(dictionary == null)
    {
      throw new PLMPolicyChooserException("getDictionary - Could not get any Dictionary");
    }
    
    return dictionary;
  }    
  
	/**
	 * Set to true by init at its start.
	 */
	private boolean _bIsInitialized = false;

}
