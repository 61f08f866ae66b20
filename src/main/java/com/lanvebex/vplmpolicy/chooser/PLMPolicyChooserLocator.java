package com.lanvebex.vplmpolicy.chooser;

import com.lanvebex.plmsecurity.util.Logger;
import com.lanvebex.vplmsecurity.model.PLMTraceableObject;

import java.net.URL;
import java.util.HashMap;
import java.util.Set;

public class PLMPolicyChooserLocator extends PLMTraceableObject
{
  private static final String URL_SUFFIX = ".xml";
  private static final String URL_SUFFIX_SEPARATOR = ".";
  private static final String URL_SOLUTION_SEPARATOR = "@";
  
  /**
   * Shared by all locators. A change affects only lookups made afterwards; results already cached
   * keep their old location.
   */
  private static String _relativePolicyChoiceResourceRoot = "/vplm/policychoice/";
  
  /**
   * Accepts only values that start and end with '/', so root plus file name forms an absolute
   * resource path; any other value is silently ignored.
   */
  public static void setPolicyChoiceResourceRoot (String s)
  {
    if (s == null)
      return;
    if (!s.startsWith("/"))
      return;
    if (!s.endsWith("/"))
      return;
    _relativePolicyChoiceResourceRoot = s;
  }
  
  private SafeURI getPolicyChooserResource (Class cls, String name)
  {
    if (_trace.isTracing(1))
      _trace.traceText("Trying to locate resource: " + name);
    SafeURI u = null;
    // Because the root always starts with '/', the name resolves from the class-path root, not
    // from this class's package.
    URL url = cls.getResource(name);
    if (url != null)
    {
      if (_trace.isTracing(0))
        _trace.traceText(" => file found at [" + url.getFile() + "]");
      u = new SafeURI(url);
    }
    else
      _trace.traceText(" => INFO: could not find resource");
    return u;
  }

  public static final String NO_SOLUTION = "";
  public static final String DEFAULT_SOLUTION = "";
  
  private static final Logger _trace = Logger.getLogger("PolicyChooser");
  public class LocatedFile
  {
    private String _fullname;
    private String _name;
    private URL _url;
    
    private PLMPolicyChooserPackage _pack;
    
    public LocatedFile(String name)
    {
      _fullname = name;
      _name = "";
      int pos = name.lastIndexOf(URL_SUFFIX_SEPARATOR);
      
      if (pos >= 0)
        _name = name.substring(0, pos);
      else
        _name = name;
      
      _url = null;
    }
    
    public PLMPolicyChooserPackage getPackage()
    {
      return _pack;
    }
    
    public void setPackage(PLMPolicyChooserPackage pack)
    {
      _pack = pack;
    }
    
    private void setURL (URL url)
    {
      _url = url;
    }
    
    public URL getURL ()
    {
      return _url;
    }
    
    public String getLocalPath ()
    {
      return (_url != null)? _url.getFile() : null;
    }
    
    public String getFullName ()
    {
      return _fullname;
    }
    
    public String getName ()
    {
      return _name;
    }
    
    /**
     * Takes the text after the last '@' of the name, e.g. "acme@sol" yields "sol"; without an '@'
     * it returns NO_SOLUTION.
     */
    public String getSolution ()
    {
      int pos = _name.lastIndexOf(URL_SOLUTION_SEPARATOR);
      if (pos >= 0)
        return _name.substring(pos +1);
      return NO_SOLUTION;
    }
  }
  
  public class SafeURI
  {
    private URL _url;
    public SafeURI(URL url)
    {
      _url = url;
    }
    public URL getURL()
    {
      return _url;
    }
    public String getLocalPath()
    {
      return (_url != null) ? _url.getFile() : null;
    }
  }
  
  protected Logger log ()
  {
    return _trace;
  }
  
  private String getSolutionFilename (String solution)
  {
    StringBuilder sb = new StringBuilder(_base_name);
    if ((solution != null) && (solution.length() > 0))
    {
      sb.append(URL_SOLUTION_SEPARATOR);
      sb.append(solution.toLowerCase());
    }
    sb.append(URL_SUFFIX);
    return sb.toString();
  }
  
  public PLMPolicyChooserLocator (String baseName)
  {
    _trace.traceIn("PLMPolicyChooserLocator(" + baseName + ")");
    
    _default = null;
    _files_by_solution = new HashMap<String, LocatedFile>();
    
    // Used only to strip the suffix, so "acme.xml" yields the base name "acme".
    LocatedFile f = new LocatedFile(baseName);
    _base_name = f.getName();
    debug(" | Base name = " + _base_name);
    
    SafeURI ff = null;
    // The loop body runs at most once; break only ends it early when the resource is missing.
    for (;;)
    {
      String file;
      // Looks up baseName as passed, suffix included, not the stripped _base_name.
      file = _relativePolicyChoiceResourceRoot + baseName;
      try {
        ff = getPolicyChooserResource(getClass(), file);
      }
      catch (Exception ignored) {}
      if (ff == null)
      {
        debug("INFO: could not find default resource '"+ baseName + "'");
        break;
      }
      
      _default = new LocatedFile(baseName);
      break;
    }
    
    // When no resource was found, _default stays null, so getSolutionFile with an empty solution
    // then returns null.
    if ((_default != null) && (ff != null))
      _default.setURL(ff.getURL());
    
    // Set even when no default file was found.
    _valid = true;
    
    _trace.traceOut();
  }
  
  private boolean _valid = false;
  
  public boolean isValid ()
  {
    return _valid;
  }
  
  public void initFiles ()
  {
  }
  
  private HashMap<String, LocatedFile> _files_by_solution;
  private LocatedFile _default;
  private String _base_name;
  
  public LocatedFile getDefaultSolutionFile ()
  {
    return _default;
  }
  
  /**
   * A null or empty solution returns the default. Otherwise, the first call for each lower-cased
   * solution performs the lookup and caches the result, including a fallback to the default, so a
   * missing variant is not searched for again. Later calls return the cached entry, which can be
   * null when there is no default either.
   */
  public LocatedFile getSolutionFile (String solution)
  {
    LocatedFile f = null;
    if ((solution == null) || (solution.length() <= 0))
      f = _default;
    else
    {
      String ls = solution.toLowerCase();
      if (_files_by_solution.containsKey(ls))
        f = _files_by_solution.get(ls);
      else
      {
        String file;
        String sf = getSolutionFilename(solution);
        file = _relativePolicyChoiceResourceRoot + sf;
        
        SafeURI ff = null;
        try {
          ff = getPolicyChooserResource(getClass(), file);
        }
        catch (Exception ignored) {}
        
        if (ff == null)
        {
          debug("INFO: Could not find resource for solution '" + solution + "'- Taking default file");
          f = _default;
        }
        else
          f = new LocatedFile(sf);
        
        // Only a newly found solution file gets its URL here; a fallback default keeps the URL set
        // in the constructor.
        if ((f != null) && (ff != null))
          f.setURL(ff.getURL());
        
        _files_by_solution.put(ls, f);
        
      }
    }
    return f;
  }
  
  /**
   * Counts cached solutions, including those that fell back to the default.
   */
  public int getOtherSolutionsNumber ()
  {
    return _files_by_solution.size();
  }
  
  public Set getOtherSolutions ()
  {
    return _files_by_solution.keySet();
  }
}
