package com.lanvebex.vplmpolicy.chooser;

import com.lanvebex.plmsecurity.util.Logger;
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
import java.net.URL;
import java.text.MessageFormat;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import matrix.db.Context;
import matrix.util.MatrixException;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class PLMPolicyChooser extends PLMTraceableObject
{
  private static final Logger _trace = Logger.getLogger("PolicyChooser");

  private static final String ALL_VAULTS = "*";
  private static final String VAULT_SEP = ",";

  private static final String INFO_VALUE_NULL = "<null>";
  private static final String INFO_VALUE_DEFAULT = "<default>";
  private static final String INFO_SESSION_ID = "session=";
  private static final String INFO_USER_ID = ",user=";
  private static final String INFO_THREAD_BEGIN = ",thread[";
  private static final String INFO_THREAD_NAME = "@";
  private static final String INFO_THREAD_END = "]";

  private static String _PolicyChooserDefaultEnv = Sys.getEnvEx("ChooserFileName");
  private static String gPolicyChooserEnv = null;
  private static String _relativePolicyChoiceResourceRoot = null;

  protected static  PLMPolicyChooser  _chooser;

  private PLMPolicyChooserPackage _pack, _default_pack;

  private boolean _bIsInitialized ;

  private HashMap<String, PLMPolicyChooserPackage> _packs_by_solution = new HashMap<String, PLMPolicyChooserPackage>();
  private HashMap<String, PLMPolicyChooserProject>  _packs_by_project = new HashMap<String, PLMPolicyChooserProject>();

  private PLMPolicyChooserLocator _locator;

  /**
   * Get the "Policy" parameter for a given PLM dictionary entity, according to the current Context
   * 
   * @param context	user's Context
   * @param typeName	type name of the PLM entity
   * @return  the corresponding valid parameter, which can be directly used by other API invocations
   */
  public static String getPolicy(Context context, IVPLMCoreDictionaryType typeName)
  {
    return getPolicy(context, typeName, (IConditionnedObject) null);
  }

  /**
   * Get the "Policy" parameter for a given PLM dictionary entity, according to the current Context and using additionnal
   * criteria ConditionnedObject
   * 
   * @param context user's Context
   * @param typeName type
   * @param owner owner type
   * @return the corresponding valid parameter, which can be directly used by other API invocations
   */
  public static String getPolicy(Context context, IVPLMCoreDictionaryType typeName, IConditionnedObject owner)
  {
    if (typeName == null)
      return null;

    // Get the right Dictionary Type
    PLMDictionaryEntity type = toEntity(context, typeName, owner);
    return getPolicy(context, type, owner);
  }

  /**
   * Get the "Policy" parameter for a given PLM dictionary entity, according to the current Context and using additionnal
   * criteria ConditionnedObject
   * 
   * @param context user's Context
   * @param owner owner type
   * @return the corresponding valid parameter, which can be directly used by other API invocations
   */
  public static String getPolicy(Context context, IConditionnedObject owner) {
    PLMDictionaryEntity dictionnaryName = toEntity(context, owner);

    // Evaluate the Right policy
    return getPolicy(context, dictionnaryName, owner);
  }

  /**
   * Get the "Policy" parameter for a given PLM dictionary entity, according to the current Context and using additionnal
   * criteria ConditionnedObject
   * 
   * @param context user's Context
   * @param typeName type Name
   * @param owner owner type
   * @return the corresponding valid parameter, which can be directly used by other API invocations
   */
  private static String getPolicy(Context context, PLMDictionaryEntity typeName, IConditionnedObject owner)
  {
    String result = null;

    try
    {
      result = getPolicyChooser(context).getValidPolicy(context, typeName, owner);

    } catch (FileNotFoundException e)
    {
      e.printStackTrace();
    }

    _trace.traceText("getPolicy(" + typeName.getName() + "), returns '" + result + "'");

    return result;
  }

  /**
   * Get the list of version attributes needed for a given PLM dictionary type
   * 
   * @param context user's Context
   * @param typeName type Name
   * @param setOfAttributes set of Attributes to which version attributes can be added
   */
  public static void getPolicyRequiredAttributes(Context context, String typeName,
      Set setOfAttributes)
  {
    try
    {
      getPolicyChooser(context).getRequiredAttributes(context, typeName, setOfAttributes);

    } catch (FileNotFoundException e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Get the "Version" parameter for a given PLM dictionary entity, according to the current Context
   * 
   * @param context	user's Context
   * @param typeName	type
   * @return the corresponding valid parameter, which can be directly used by other API invocations
   */
  public static String getVersionFormat(Context context, IVPLMCoreDictionaryType typeName)
  {
    if (typeName == null)
      return null;

    String result = null;

    try
    {
      // Find the right Type (name)
      PLMDictionary dictionary = new PLMDictionaryService().getObsoleteRuntimeDictionary(context);
      PLMDictionaryEntity type = dictionary.getType(context, typeName.getName());

      result = getPolicyChooser(context).getValidObject(context, type, null, PLMChooserType.TYPE_VERSION);

    } catch (FileNotFoundException e)
    {
      e.printStackTrace();
    }

    _trace.traceText("getVersionFormat(" + typeName.getName() + "), returns '" + result + "'");

    return result;
  }

  /**
   * Get the "Vault" parameter for a given PLM dictionary entity, according to the current Context
   * 
   * @param context user's Context
   * @param owner type for which a vault is required
   * @return the corresponding valid parameter, which can be directly used by other API invocations
   */
  public static String getVault(Context context, IConditionnedObject owner)
  {
    return getVault(context, owner, PLMChooserType.TYPE_VAULT);
  }

  /**
   * Get the "Vault" parameter for a given PLM dictionary entity, according to the current Context, and using an
   * additional parameter
   * 
   * @param context user's Context
   * @param owner type for which a vault is required
   * @param vaultType vault operation required
   * 
   * @return the corresponding valid parameter, which can be directly used by other API invocations
   */
  public static String getVault(Context context,
      IConditionnedObject owner,
      PLMChooserType.VaultOperation vaultType)
  {
    String result = null;
    PLMDictionaryEntity type = toEntity(context, owner);

    try
    {
      result = getPolicyChooser(context).getValidObject(context, type, owner, vaultType);

    } catch (FileNotFoundException e)
    {
      e.printStackTrace();
    }

    _trace.traceText("getVault(" + type.getName() + "), returns '" + result + "'");

    return result;
  }

  /**
   * Get the "Query Vaults" parameter for a given PLM dictionary entity, according to the current Context
   * 
   * @param context user's Context
   * @param owner type for which a vault is required
   * 
   * @return the corresponding valid parameter, which can be directly used by other API invocations
   */
  public static String getQueryVaults(Context context, IConditionnedObject owner) throws RuntimeException
  {
	  return getQueryVaults(context, owner, null);
  }

  /**
   * Get the "Query Vaults" parameter for a given PLM dictionary entity, according to the current Context.
   * If the parameter <code>aVaultList</code> is not null it is filled with the list of vault names.
   * 
   * @param context user's Context
   * @param owner type for which a vault is required
   * @param aVaultList set filled with the vault names, can be null
   * 
   * @return the corresponding valid parameter, which can be directly used by other API invocations
   */
  public static String getQueryVaults(Context context, IConditionnedObject owner, Set aVaultList) throws RuntimeException
  {
	  return getVaultsList(context, owner, PLMChooserType.TYPE_QUERY_VAULTS, aVaultList);
  }

  /**
   * Get the "Vaults list" parameter for a given PLM dictionary entity, according to the current Context for 
   * the given operation (type) and returns it as a comma separated String.
   * If the parameter <code>theExpectedList</code> is not null it is filled with the list of vault names.
   * 
   * @param context user's Context
   * @param owner type for which a vault is required
   * @param vaultForTypeOperation the vault list operation
   * @param theExpectedList set filled with the vault names, can be null
   * 
   * @return the corresponding valid parameter, which can be directly used by other API invocations
   */
  public static String getVaultsList(Context context, IConditionnedObject owner, 
		  PLMChooserType.VaultListOperation vaultForTypeOperation, Set theExpectedList) throws RuntimeException 
  {
	String result = ALL_VAULTS;
	PLMDictionaryEntity type = toEntity(context, owner);

    try
    {
      PLMPolicyChooser policyChooser = getPolicyChooser(context);
	  try
	  {
		  result = policyChooser.getValidObject(context, type, owner, vaultForTypeOperation);
	  }
	  catch(PLMPolicyChooserException.NoResult ex)
	  {
		  // no matching option: keep all vaults
	  }
	  catch (RuntimeException e)
	  {
	      _trace.traceText("getQueryVaults(" + type.getName() + "), raised exception => " + e);
	    throw e;
	  }
    }
    catch (FileNotFoundException e)
    {
      e.printStackTrace();
    }

    _trace.traceText("getQueryVaults(" + type.getName() + "), returns '" + result + "'");

    if (theExpectedList != null && result.length() > 0)
    {
	    String aList[] = PLMUtil.split( result, VAULT_SEP);
	    if (aList != null && aList.length > 0)
	    {
	    	for(int j = 0; j < aList.length; j++)
	    	{
	    		String item = aList[j];
	    		if (item.length() > 0)
	    		{
	    			theExpectedList.add(item);
	    		}
	    	}
	    }
    }
    return result;
  }
  /**
   * Get the "Store" parameter for a given PLM dictionary entity, according to the current Context
   * 
   * @param context	user's Context
   * @param typeName	type
   * @return  the corresponding valid parameter, which can be directly used by other API invocations
   */
  public static String getStore(Context context, IVPLMCoreDictionaryType typeName)
  {
    return getStore(context, typeName, (IConditionnedObject) null);
  }

  /**
   * Get the "Store" parameter for a given PLM dictionary entity, according to the current Context, and using an additional
   * parameter
   * 
   * @param context		user's Context
   * @param typeName	type
   * @param owner		owner type
   * @return the corresponding valid parameter, which can be directly used by other API invocations
   */
  public static String getStore(Context context, IVPLMCoreDictionaryType typeName, IConditionnedObject owner)
  {
    if (typeName == null)
      return null;

    // Get the right Dictionary Type
    PLMDictionaryEntity type = toEntity(context, typeName, owner);

    return getStore(context, type, owner);
  }

  /**
   * Get the "Store" parameter for a given PLM dictionary entity, according to the current Context
   * 
   * @param context	user's Context
   * @param owner	type
   * @return  the corresponding valid parameter, which can be directly used by other API invocations
   */
  public static String getStore(Context context, IConditionnedObject owner)
  {
    PLMDictionaryEntity owner_type = toEntity(context, owner);

    // Evaluate the Right Store
    return getStore(context, owner_type, owner);
  }

  /**
   * Get the "Store" parameter for a given PLM dictionary entity, according to the current Context and using additionnal
   * criteria ConditionnedObject
   * 
   * @param context user's Context
   * @param owner_type type
   * @param owner owner type
   * @return the corresponding valid parameter, which can be directly used by other API invocations
   */
  private static String getStore(Context context, PLMDictionaryEntity owner_type, IConditionnedObject owner)
  {
    String store = "";
    PLMPolicyChooser policyChooser = null;

    try
    {
      policyChooser = getPolicyChooser(context);
      store = policyChooser.getValidStore(context, owner_type, owner);
      _trace.traceText("getStore(" + owner_type.getName() + "), store = '" + store + "'");

    } catch (RuntimeException ex)
    {
      // Maybe a store has been declared in policy. Try to get it from policy itself
      try
      {
        String policy = policyChooser.getValidPolicy(context, owner_type, owner);
        try
        {
          // Find the store attached to the policy
          String[] policyinfo = MQL.execListWithParams(context, "list policy $1 select $2", policy, "store");
          for (int i = 0; i < policyinfo.length; i++)
          {
            if (policyinfo[i].startsWith("    store = "))
            {
              store = policyinfo[i].substring(12);
              _trace.traceText("getStore(" + owner_type.getName() + "), policy '" + policy + "', store '" + store + "'");
            }
          }
          if (store.length() == 0)
          {
            _trace.traceText("getStore(" + owner_type.getName() + "), returned policy '" + policy
                + "', but it has no associated store");
          }
        } catch (MatrixException mex)
        {
          _trace.traceText("getStore(" + owner_type.getName() + "), returned policy '" + policy
              + "', but exception occured when retrieving store from Policy");
          mex.printStackTrace();
        }
      } catch (RuntimeException e)
      {
        _trace.traceText("getStore(" + owner_type.getName() + "), returned no store - Cause: " + e.getMessage());
        e.printStackTrace();
      }
    } catch (FileNotFoundException e)
    {
      e.printStackTrace();
    }

    return store;
  }

  /**
   * Set the root package
   * 
   * @param pack package to use for the current environment
   */
  public void setRootPackage(PLMPolicyChooserPackage pack)
  {
    _pack = pack;
  }

  /**
   * Force Policy choice xml parsing for the current environment
   * 
   * @param context user's Context to be used for Server connection.
   */
  public static void initialize(Context context) throws FileNotFoundException
  {
    getPolicyChooser(context);
  }

  protected PLMPolicyChooser()
  {
    _pack = null;
    _default_pack = null;
  }

  /**
   * Set the resource root used to locate Policy choice informations
   * 
   * @param aString the resource root
   */
  protected static void setPolicyChoiceResourceRoot(String aString)
  {
    _relativePolicyChoiceResourceRoot = aString;
  }

  /**
   * Set the File name to be used for Policy choice informations
   * 
   * @param aString the file name (absolute path + file name, or relative to current Java Servlet / Portlet root
   * directory).
   */
  protected static void setPolicyChooserFileName(String aString)
  {
    gPolicyChooserEnv = aString;
    _trace.traceText("setPolicyChooserFileName(" + aString + ")");
  }

  protected com.lanvebex.plmsecurity.util.Logger log()
  {
    return _trace;
  }

  private boolean loadPolicyFile(PLMPolicyChooserLocator.LocatedFile file)
  {
    _pack = file.getPackage();

    if (_pack != null)
    {
      _trace.traceText("INFO: file [" + file.getFullName() + "] already loaded");

      return true;
    }

    boolean isOK = false;

    SAXReader reader = new SAXReader();

    try
    {
      URL url = file.getURL();

      if (url == null)
      {
        _trace.traceText("PolicyChooser : file [" + file.getFullName() + "] has no associated URL");

        return false;
      }

      if (_trace.isTracing(2))
        _trace.traceText("PolicyChooser : loading [" + file.getFullName() + "], URL file = [" + url.getFile() + "]");

      PLMPolicyChooserSAXHandler handler = new PLMPolicyChooserSAXHandler(this, url.getFile());

      reader.setFeature("http://xml.org/sax/features/validation", false);
      reader.setFeature("http://apache.org/xml/features/validation/schema", false);

      reader.setContentHandler(handler);
      reader.setErrorHandler(handler);

      try
      {
        _trace.traceText("PolicyChooser : input stream(URL) system ID = [" + url.toExternalForm() + "]");
        InputSource source = new InputSource(url.openStream());
        source.setSystemId(url.toExternalForm());
        reader.parse(source);

        if (_pack == null)
        {
          throw new SAXException("No package was loaded - Check PolicyChoice content");
        }

        isOK = true;

        if (_trace.isTracing(2))
        {
          _trace.traceText("PolicyChooser [" + file.getFullName() + "] content:");

          PLMPolicyChooserEntity default_entity = _pack.getDefaultEntity();
          PLMPolicyChooserEntity store_entity = _pack.getStoresEntity();

          for (Iterator it_entity = _pack.getEntities().iterator(); it_entity.hasNext();)
          {
            int bIsStored = 0;
            PLMPolicyChooserEntity entity = (PLMPolicyChooserEntity) it_entity.next();

            if (entity == default_entity)
              _trace.traceText(" |--" + entity.getName() + " (default)");
            else
            {
              if (entity == store_entity)
              {
                bIsStored = 1;
              }

              _trace.traceText(" |--" + entity.getName());
            }
            for (Iterator it_option = entity.iterator();  it_option.hasNext();)
            {
              PLMPolicyChooserOption option = (PLMPolicyChooserOption) it_option.next();

              if (option.isDefault())
                _trace.traceText(" |   |--case: (default)");
              else
                _trace.traceText(" |   |--case:");

              String str = option.getCondition();
              if (str != null && str.length() > 0)
                _trace.traceText(" |   |  condition = [" + str + "]");

              if (bIsStored != 0)
              {
                str = option.getStore();
                if (str != null && str.length() > 0)
                  _trace.traceText(" |   |  store     = " + str);

              } else
              {
                String policy = option.getPolicy();
                String version = option.getVersion();

                if (policy == null || policy.length() == 0)
                {
                } else
                {
                  _trace.traceText(" |   |  policy    = " + policy);
                }

                if (version == null || version.length() == 0)
                {
                } else
                {
                  _trace.traceText(" |   |  version   = " + version);
                }
              }
            }
          }
        }

      } catch (IOException e)
      {
        throw new SAXException(e);
      }
    } catch (SAXException e)
    {
      e.printStackTrace();
    } catch (RuntimeException e)
    {
      e.printStackTrace();
    }
    finally
    {
      file.setPackage(_pack);
    }
    return isOK;
  }

  public PLMPolicyChooserProject getChooserProject(String project)
  {
    return _packs_by_project.get(project);
  }

  protected String[] getProjectsAndSolution(Context context, String project) throws MatrixException
  {
      String selector = (project == null) ? "*" : project;

      return MQL.execListWithParams(
          context,
          "list role $1 where $2 select $3 $4 $5 dump tcl",
          selector,
          "isaproject",
          "name",
          "property[SOLUTION].value",
          "property[FAMILY].value");
  }

  private void updateProjectsPackages(Context context, String project) throws MatrixException
  {
    if (_trace.isTracing(1))
      _trace.traceIn("updateProjectsPackages("+project+")");

    if (context == null)
    {
      debug("Unable to get projects and solutions",new IllegalArgumentException("Context is null") );
      _trace.traceOut();
      return;
    }

    try
    {
      String[] projects = getProjectsAndSolution(context, project);

      if (projects == null)
      {
        debug("ERROR: could not get project list");
        _trace.traceOut();
        return;
      }

      TCLDump dump = new TCLDump();

      debug("Projects: " + projects.length);

      for (int i = 0; i < projects.length; i ++)
      {
        dump.set(projects[i]);
        String project_name, solution_name,family_name;

        if (dump.size() == 0)
          continue;

        project_name = dump.get(0).getValue();
        solution_name = null;
        if (dump.size()>1)
        {
          solution_name = dump.get(1).getValue();
        }

        family_name = "";
        if (dump.size()>2)
        {
          family_name = dump.get(2).getValue();
        }

        PLMPolicyChooserPackage pack = null;
        
        if (_trace.isTracing(1))
        {
          _trace.traceIn("Project[" + i + "]: " + project_name);
          
          debug("Solution: " + solution_name);
          debug("Family  : " + family_name);
        }
        try
        {
        if (solution_name == null || solution_name.length() == 0)
        {
          solution_name = "";
          pack = _default_pack;
        } else
        {
          pack = getSolutionPackage(solution_name);
          if (pack == null)
            pack = _default_pack;
        }
        } finally
        {
            PLMPolicyChooserProject project_definition = new PLMPolicyChooserProject(project_name,solution_name, family_name,pack);
            _packs_by_project.put(project_name, project_definition);
            if (_trace.isTracing(2))
            {
              if (pack == null)
                debug("WARNING: associate to NO package (this project cannot be used in this environment)");
              else
                debug("INFO: package is: " + pack.getName());
            }
            _trace.traceOut();
        }
      } // for each project
    } finally
    {
      _trace.traceOut();
    }
  }

  private PLMPolicyChooserPackage getSolutionPackage(String solution_name)
  {
    if (_trace.isTracing(1))
      _trace.traceIn("getSolutionPackage("+solution_name+")");

    String key = solution_name.toLowerCase();
    PLMPolicyChooserPackage pack = _packs_by_solution.get(key);
    try
    {
    if (pack == null && !_packs_by_solution.containsKey(key) )
    {

      PLMPolicyChooserLocator.LocatedFile solution_file = _locator.getSolutionFile(key);

      if (solution_file != null && solution_file.getURL() != null)
      {
        if (!loadPolicyFile(solution_file))
        {
          debug("ERROR: Failed to load PolicyChooser file '" + solution_file.getFullName() + "' for solution: "
              + solution_name);

          // If load failed we set package to null
          pack = null;
        } else
        {
          debug("INFO: loaded PolicyChooser file '" + solution_file.getFullName() + "' for solution: " + solution_name);

          // If load succeeds the loaded package is held in _pack
          pack = _pack;
        }
      } else
      {
        debug("ERROR: Could not get PolicyChooser file for solution: " + solution_name);
        pack = null;
      }

      _packs_by_solution.put(key, pack);
    }
    } finally
    {
        if (_trace.isActive())
        {
          String message = "--> package: " + ((pack==null) ? "<null>" : pack.getName());
          debug(message);
          _trace.traceOut();
        }
      }
    return pack;
  }

  protected void init(Context context) throws FileNotFoundException
  {
    if (_trace.isTracing(1))
      _trace.traceIn("PLMPolicyChooser()");

    _bIsInitialized = true;

    String file_name = null;

    if (gPolicyChooserEnv != null && gPolicyChooserEnv.length() > 0)
      file_name = gPolicyChooserEnv;
    else if (_PolicyChooserDefaultEnv != null && _PolicyChooserDefaultEnv.length() > 0)
      file_name = _PolicyChooserDefaultEnv;
    else
      file_name = "PLMPolicyChooser.xml";

    if (_relativePolicyChoiceResourceRoot != null)
      PLMPolicyChooserLocator.setPolicyChoiceResourceRoot(_relativePolicyChoiceResourceRoot);

    _locator = new PLMPolicyChooserLocator(file_name);

    PLMPolicyChooserLocator.LocatedFile default_file = _locator.getDefaultSolutionFile();

    if (default_file == null || default_file.getURL() == null)
    {
      debug("INFO: Could not get default PolicyChooser file: " + file_name);
    } else
    {
      if ( _trace.isTracing(2))
        _trace.traceText("Default file [" + default_file.getFullName() + "] = [" + default_file.getLocalPath() + "]");
    }

    // by default, parsing succeed
    boolean init_status = true;

    long start = System.currentTimeMillis();

    // init default package value.
    _default_pack = null;

    if (default_file != null)
    {
      debug("Loading default solution");
      if (!loadPolicyFile(default_file))
      {
        init_status = false;
        debug("  ERROR: could not load default package");
        debug("ERROR: Failed to load default PolicyChooser file '" + default_file.getFullName() + "'");
      } else
      {
        // If load succeeds the loaded package is held in _pack
        _default_pack = _pack;
        debug("INFO: loaded default PolicyChooser file '" + default_file.getFullName() + "'");
      }
    }
    _packs_by_solution.put("", _default_pack);


    try
    {
      updateProjectsPackages(context, null);
    } catch (MatrixException e)
    {
      debug("Could not get projects",e);
    }


    if (_trace.isTracing(1))
    {

      if ( _trace.isTracing(2))
      {
        _trace.traceText("Summary:");

        Set list = new TreeSet(_packs_by_solution.keySet());

        _trace.traceText(" + Solution  / Package (" + list.size() + ")");

        for (Iterator iter = list.iterator(); iter.hasNext();)
        {
          Object element = iter.next();
          PLMPolicyChooserPackage pack = _packs_by_solution.get(element);
          StringBuilder sb = new StringBuilder();
          Formatter  formatter = new Formatter(sb);

          // Set the format
          formatter.format("   | %-12s | ", element);

          _trace.traceText(sb + ((pack==null) ? "<null>" : pack.getName()));
        }
        list = new TreeSet(_packs_by_project.keySet());

        _trace.traceText(" + Projects / solution / family (" + list.size() + ")");

        for (Iterator iter = list.iterator(); iter.hasNext();)
        {
          Object element = iter.next();

          PLMPolicyChooserProject project = _packs_by_project.get(element);
          StringBuilder sb = new StringBuilder();
          Formatter  formatter = new Formatter(sb);

          // Set the format
          formatter.format("   | %-32s | %-12s | ", element,(project==null) ? "<null>" : project.getSolution());

          _trace.traceText(sb + ((project==null) ? "<null>" : project.getFamily()));
        }
        new MessageFormat("");
      }

      _trace.traceText(">>> load() = " + (System.currentTimeMillis() - start) + "ms");
      _trace.traceOut();
    }

    if (init_status == false)
    {
      if (_trace.isTracing(0))
        _trace.traceText("##### Could not load properly PolicyChooser file #####");
    }
  }

  /**
   * Get the PLMPolicyChooser instance. Create it if it doesn't already exist
   * 
   * @return an instance of class PLMPolicyChooser
   * @throws FileNotFoundException
   */
  private static synchronized PLMPolicyChooser getPolicyChooser(Context context) throws FileNotFoundException
  {
    if (_chooser == null)
    {
      PLMPolicyChooser tmp = new PLMPolicyChooser();

      tmp.init(context);

      _chooser = tmp;
    }
    return _chooser;
  }

  private PLMPolicyChooserPackage getPackageFromProject(Context context, IConditionnedObject attr_owner)
  {
      if (_trace.isTracing(1))
        _trace.traceIn("getPackageFromProject()");

      String project = null;

      PLMPolicyChooserPackage package_project;

      if ( attr_owner != null)
      {
        try
        {
          project = (String) attr_owner.getAttribute(VPLMCoreDictionaryFactory.createInstance().getDictionary().isNoBasicMappingMode()?"project":"V_project");
        } catch (IllegalArgumentException e){}

        debug("Conditionned object project = " + project);
      }

      if (project == null || project.length() == 0)
      {
        package_project = null;
        
        try
        {
          project = new PLMSecurityToken(context).getProjectId();
          debug("Context project = " + project);
        } catch (Exception e)
        {
          debug("ERROR: Could not get Project from Context", e);
        }
      }

      package_project = null;

      if (project == null || project.length() == 0)
      {
        debug("INFO: Project is unknown - Take default package");

        package_project = _default_pack;
      }	
      else
      {
        PLMPolicyChooserProject chooser_project = _packs_by_project.get(project);

        package_project = (chooser_project != null) ? chooser_project.getPackage() : null;

        if (package_project == null)
        {
          if (_packs_by_project.containsKey(project))
          {
            debug("WARNING: Project '" + project + "' package is null - Take default one");

            package_project = _default_pack;

          } else
          {
            debug("WARNING: Could not get project '" + project + "' package : updating ...");

            try
            {
              updateProjectsPackages(context, project);
              chooser_project = _packs_by_project.get(project);
              package_project = (chooser_project != null) ? chooser_project.getPackage() : null;
            } catch (MatrixException e)
            {
              debug("Finally failed to update projects/packages map",e);
            }
          }
        }
      }

      if (_trace.isTracing(1))
        _trace.traceOut("returns '" + ((package_project == null) ? "NO package" : package_project.getName()) + "'");

      return package_project;
  }

  private String getValidPolicy(Context context, PLMDictionaryEntity type_name, IConditionnedObject attr_owner)
  {
    return getValidObject(context, type_name, attr_owner, PLMChooserType.TYPE_POLICY);
  }

    private void getRequiredAttributes(Context context, String type_name, Set set)
    {
        if (type_name == null)
        {
            throw new IllegalArgumentException("Parameter <type> is null");
        }

        if (set == null)
        {
            throw new IllegalArgumentException("Parameter <setOfAttributes> is null");
        }

        PLMPolicyChooserPackage pack = getPackageFromProject(context, null);

        if (pack == null)
        {
            throw new NullPointerException("Policy chooser was not previously correctly initialized");
        }

        Vector options = null;

        if (_trace.isTracing(1))
            _trace.traceIn("getRequiredAttributes(" + type_name + ")");

        set.clear();

        try
        {
            options = pack.getEntityOptionsForPolicies(context,getRuntimeDictionary(context), type_name, true);
        }
        catch (RuntimeException e)
        {
            _trace.traceOut("", e);
            throw e;
        }

        if (options == null || options.size() <= 0)
        {
            
            String info = getAdditionalInfos(context, pack);

            PLMPolicyChooserException.NoResult ex =
                new PLMPolicyChooserException.NoResult("No valid option[" + PLMChooserType.TYPE_POLICY + "] was found for entity '"
                                                       + type_name + "' in PLMChooser (info: " + info + ")");

            String addit = (_trace.isTracing(2)) ? addSessionInfos(context) : "";

            _trace.traceOut(addit, ex);

            throw ex;
        }

        Iterator it_options = options.iterator();

        while (it_options.hasNext())
        {
            PLMPolicyChooserOption option = (PLMPolicyChooserOption) it_options.next();

            // will always match
            if (option.isTrueCondition())
                continue;

            if (_trace.isTracing(3))
                _trace.traceText("|-- option with condition [" + option.getCondition() + "], policy = " + option.getPolicy());

            // get the condition predicate related to this option
            ICondition condition = option.getConditionResolver();

            if (condition != null)
            {
                // when tracing, collect into a separate set so its content can be listed
                Set set_tmp = (_trace.isTracing(3)) ? new TreeSet() : set;

                condition.getRequiredAttributes(set_tmp);

                if (_trace.isTracing(3))
                {
                    Iterator it = set_tmp.iterator();

                    while (it.hasNext())
                        _trace.traceText("|   | attribute: " + it.next());

                    set.addAll(set_tmp);

                    set_tmp = null;
                }
            }
        }
        if (_trace.isTracing(1))
        {
            if (_trace.isTracing(2))
            {
                _trace.traceText("List of required attributes: " + set.size());

                Iterator it = set.iterator();

                while (it.hasNext())
                    _trace.traceText("|   | attribute: " + it.next());
            }
            _trace.traceOut();
        }
    }

  private String getValidStore(Context context, PLMDictionaryEntity type_name, IConditionnedObject attr_owner)
  {
    return getValidObject(context, type_name, attr_owner, PLMChooserType.TYPE_STORE);
  }

  private String getValidObject(Context context, PLMDictionaryEntity type_name, IConditionnedObject attr_owner,
      PLMChooserType chooser_type)
  {
    PLMPolicyChooserPackage pack = getPackageFromProject(context, attr_owner);

    if (pack == null)
      throw new NullPointerException("Policy chooser was not previously correctly initialized");

    if (null == type_name)
      return null;

    String name = type_name.getName();

    if (_trace.isTracing(1))
      _trace.traceIn("getValid[" + chooser_type + "](" + name + ")");

    boolean check_cond = true;

    // Check for the Security Token challenge
    try
    {
      new PLMSecurityToken(context);
    } catch (IllegalArgumentException e)
    {
      if (attr_owner == null)
        check_cond = false;
    }

    String value = null;
    boolean bFoundOption = false;

    Vector options = null;

    if (chooser_type == PLMChooserType.TYPE_STORE)
    {
      PLMPolicyChooserEntity stores_entity = pack.getStoresEntity();

      if (stores_entity != null)
        options = stores_entity.options();
    } else {
    	try {
    		options = pack.getEntityOptionsForSupportedType(context, getRuntimeDictionary(context), name, chooser_type);
    	} catch (RuntimeException e)
		{
    		_trace.traceOut(); // end trace here
			throw e;
		}
    }

    // Check for all options matching currently selected entity, if none are found, throw an exception
    if (options != null && options.size() > 0)
    {
      Iterator it_options = options.iterator();

      while (it_options.hasNext() && bFoundOption == false)
      {
        PLMPolicyChooserOption option = (PLMPolicyChooserOption) it_options.next();

        // will always match
        if (option.isTrueCondition())
        {
          value = option.get(chooser_type);

          if (_trace.isTracing(3))
          {
            _trace.traceText("|-- TRUE option, result = " + value);
          }

          bFoundOption = true;
        } else if (check_cond)
        {
          if (_trace.isTracing(3))
            _trace.traceText("|-- option with condition [" + option.getCondition() + "], result = "
                + option.get(chooser_type));

          ICondition condition  = option.getConditionResolver();

          if (condition != null && condition.evaluate(context, this, attr_owner))
          {

            value = option.get(chooser_type);

            bFoundOption = true;

            if (_trace.isTracing(3))
            {
              _trace.traceText("|-- ==> found, result = " + value);
            }
          }
        }
      }
      if (bFoundOption != false && value != null)
      {
        if (_trace.isTracing(1))
        {
          _trace.traceOut("getValid[" + chooser_type + "](" + type_name.getName() + "), returns '" + value + "'");
        }
        return value;
      } 
      else
      {
    	String info = getAdditionalInfos(context,pack); 
        PLMPolicyChooserException.NoResult ex =
          new PLMPolicyChooserException.NoResult("No option[" + chooser_type + "] of entity '" + name
                                                 + "' was matching criteria (info: " + info + ")");

        String addit = (_trace.isTracing(2)) ? addSessionInfos(context) : "";

        _trace.traceOut(addit, ex);
        throw ex;
      }
    } 
    else
    {
    	
      String info = getAdditionalInfos(context,pack); 

      PLMPolicyChooserException.NoResult ex =
        new PLMPolicyChooserException.NoResult("No valid option[" + chooser_type + "] was found for entity '" + name
                                               + "' in PLMChooser (info: " + info + ")");

      String addit = (_trace.isTracing(2)) ? addSessionInfos(context) : "";

      _trace.traceOut(addit, ex);
      throw ex;
    }
  }

   private String addSessionInfos(Context context)
    {
    StringBuilder builder = new StringBuilder();
    try
    {
      MatrixSession ses = context.getSession();

      builder.append(INFO_SESSION_ID);
      builder.append((ses == null) ? INFO_VALUE_NULL : ses.getSessionId());
      builder.append(INFO_USER_ID);
      builder.append(context.getUser());

      Thread t = Thread.currentThread();
      if (t != null)
      {
        builder.append(INFO_THREAD_BEGIN);
        builder.append(t.getName());
        builder.append(INFO_THREAD_NAME);
        builder.append(t.getId());
        builder.append(INFO_THREAD_END);
      }
    } catch (Exception e)
    {
      e.printStackTrace();
    }
    return builder.toString();
  }
  
  private String getAdditionalInfos(Context context,PLMPolicyChooserPackage pack)
  {
  	 StringBuilder builder = new StringBuilder();
  	 try
  	 {
		String solution = SolutionServices.getService(context).getSolutionAndFamilyFromContext(context).getSolutionName();
		boolean isValid = (solution != null && solution.length() > 0);
		builder.append(isValid?solution:INFO_VALUE_DEFAULT);
  	 }catch(Exception ex)
  	 {
	 	System.out.println("Could not get Solution from Context => " + ex);
		ex.printStackTrace();
		builder.append("?");
  	 }

     // Can specialize here
     String info_pack = null;
     if (pack != null){
	 	info_pack  = pack.getInfos();
	 }

	 builder.append("/").append(info_pack);

     return builder.toString();
  }
  
  
  private static PLMDictionaryEntity toEntity(Context context, IConditionnedObject owner)
  {
    String owner_type = owner.getType();

    if (owner_type == null)
      throw new IllegalArgumentException("Dictionnay type is missing");

    // Find the right Dictionary Type
    return getRuntimeDictionary(context).getType(context, owner_type);
  }

  private static PLMDictionaryEntity toEntity(Context context, IVPLMCoreDictionaryType type, IConditionnedObject owner)
  {
    if (type == null)
      return toEntity(context, owner);

    PLMDictionary pdic = null;

    try
    {
      pdic = new PLMDictionaryService().getObsoleteRuntimeDictionary(context);
    } catch (Exception e)
    {
      throw new PLMPolicyChooserException("getDictionary - Exception occured when retrieving Dictionary", e);
    }

    String owner_type = (owner == null) ? type.getName() : owner.getType();

    if (owner_type == null)
      throw new IllegalArgumentException("Dictionnay type is missing");

    // Find the right Dictionary Type
    return pdic.getType(context, owner_type);
  }

  private static PLMDictionary getRuntimeDictionary(Context context)
  {
    PLMDictionary pdic = null;

    try
    {
      pdic = new PLMDictionaryService().getRuntimeDictionary(context);
    } catch (Exception e)
    {
      throw new PLMPolicyChooserException("getDictionary - Exception occured when retrieving Dictionary", e);
    }

    if (pdic == null)
      throw new PLMPolicyChooserException("getDictionary - Could not get any Dictionary");

    return pdic;
  }
}
