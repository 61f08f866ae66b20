package com.lanvebex.plmmask;

import com.lanvebex.plmsecurity.util.Instantiable;
import com.lanvebex.plmsecurity.util.Singleton;
import com.lanvebex.plmsecurity.util.TSTenant;
import com.lanvebex.plmsecurity.util.Timer;
import com.lanvebex.plmsolution.ISolution;
import com.lanvebex.plmsolution.ISolutionDependantObject;
import com.lanvebex.plmsolution.InitServices;
import com.lanvebex.plmsolution.Solution;
import com.lanvebex.plmsolution.SolutionLoginContext;
import com.lanvebex.plmsolution.SolutionServices;
import com.lanvebex.vplmsecurity.PLMSecurityLoginFileOutputStream;
import com.lanvebex.vplmsecurity.util.MQL;
import com.lanvebex.vplmsecurity.util.PLMUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.concurrent.ConcurrentSkipListMap;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Handles the loading of masks associated with solutions.
 * 
 * Implemented as a 'per tenant' sigleton because this services matches 'per login' instance of
 * {@link com.lanvebex.plmsolution.SolutionServices} 
 * but "application onStartup" time we don't know the local tenant yet (as it may come with the 1st login).
 *
 */
public class MaskInitServices extends InitServices {

  // -------------------------------------------------------------------------
  //
  // <RESOURCE_INFORMATION>
  //
  // -------------------------------------------------------------------------

  /**
   * Resource root in which mask files can be retrieved (profile [+ "@" + solutionId] + suffix).
   */
  private static final String _relativeMaskResourceRoot = "/vplm/mask/";

  /**
   * Suffix of mask files.
   * 
   */
  private static final String _MaskResourceSuffix = ".SecurityMask";

  /**
   * For mask files, prefix of a line for an entity.
   * 
   */
  private static final String MASK_ENTITY = "E|";

  /**
   * Default profile name. Mask file name: "DEFAULT.SecurityMask"
   * 
   * 
   */
  public static final String DEFAULT_PROFILE = "DEFAULT";

  // -------------------------------------------------------------------------
  //
  // <STATIC>
  //
  // -------------------------------------------------------------------------

  /**
   * A map of the existing profiles for all solutions. <br>
   * Key is the lower-case profile name and Value is the profile name.
   * Shared by the services of every tenant, so a concurrent sorted map.
   */
  private static final Map _profiles = new ConcurrentSkipListMap();

  /**
   * Default common mask prepared as a Vector of line
   * 
   */
  private static final Vector<String> _commonDefaultMaskStream = new Vector<String>();

  /**
   * Single instance per tenant
   * 
   */
  protected static final Singleton<TSTenant, MaskInitServices> _service_per_tenant = new Singleton<TSTenant, MaskInitServices>();

  /**
   * Instances come from getService through Factory, except the one onStartup builds.
   */
  protected MaskInitServices() {
  }

  /** 
   * Factory for the Singleton mechanic
   */
  private static class Factory implements Instantiable<MaskInitServices> {
    public static final Factory _factory = new Factory();

    @Override
    public MaskInitServices newInstance() {
      return new MaskInitServices();
    }
  }

  /**
   * Gets the single instance for the {@link Context} local tenant
   * 
   * @return MaskInitServices instance
   * @throws Exception 
   */
  public static MaskInitServices getService(Context ctx) throws Exception {
    // One instance per tenant of the context.
    return getTenantService(ctx, _service_per_tenant, Factory._factory);
  }

  // -------------------------------------------------------------------------
  //
  // <END:STATIC>
  //
  // -------------------------------------------------------------------------

  /**
   * Get the array of all masks profiles names defined as MIMO.
   * 
   * @param context a matrix context
   * @param list a vector cleared and then filled in with all the masks profiles, if any
   * @throws MatrixException if we can't retrieve profiles list
   */
  public void getMaskProfiles(Context context, Vector list) throws MatrixException {
    // init empty
    list.clear();

    // A null name lists every mask command.
    final String profiles[] = getProfiles(context, null);

    traceIn("MaskInitServices.getMaskProfiles()");

    try {
      // A null list is only logged and the caller gets an empty vector.
      if (profiles == null) {
        debug("ERROR: could not get list of masks");
        return;
      }

      for (int i = 0; i < profiles.length; i++) {
        final String profile = profiles[i];

        if (isActive(2))
          debug(" | profile[" + i + "]: " + profile);

        /**
         * Even if not currently used, save profiles
         * 
         */
        if (!_profiles.containsKey(profile.toLowerCase())) {
          // Set the profiles context in the central map
          if (isActive(1))
            debug(" | => must add profile: " + profile);
          // Lower-case keys make lookups case-insensitive; the first spelling seen is kept.
          _profiles.put(profile.toLowerCase(), profile);
        }

        // Every listed profile goes to the caller, whether newly registered or not.
        list.add(profile);
      }
    }

    finally {
      traceOut();
    }
  }

  /**
   * Static Initialization.
   */
  public static void onStartup() {
    if (_trace.isDebugEnabled()) {
      _trace.traceIn("MaskInitServices.onStartup()");
    }

    Timer t = null;

    try {
      // A private instance, not registered for any tenant, used only to fill the default mask
      // cache.
      MaskInitServices me = new MaskInitServices();
      t = Timer.get("MaskInitServices.onStartup", _trace);

      // No context exists at startup, so null is passed down.
      Context context=null;

      // -----------------------------------------------------------------------
      //
      // DEFAULT common solution
      //
      // -----------------------------------------------------------------------
      {
        _trace.debug("INFO: init default common solution");

        // Being a SolutionImplForMask makes loadMask fill _commonDefaultMaskStream instead of
        // streaming the file.
        SolutionImplForMask cs = new SolutionImplForMask("Common", null);

        // Attaches mask.DEFAULT to cs; the onLogin call below then finds it and reads it into the
        // cache.
        me.onProfilePerSolutionInit(context, cs, DEFAULT_PROFILE);
        
        // here, it is the mask of Common Security Context
        me.onLogin(context, new SolutionLoginContext(cs, DEFAULT_PROFILE, null, null),null);              
      }

    } catch (Exception e) {
      // Failures are only logged; while the cache stays empty, logins read the resource file.
      _trace.warn("Could not complete MaskInitService.onStartup()", e);
    }
    finally {
      // t is null when the failure came before Timer.get.
      if (t != null)
        t.stop();
      if (_trace.isDebugEnabled()) {
        new Timer.Logger(_trace).debug(t);
        _trace.traceOut();
      }

    }

  }

  /**
   *
   * Initialization of mask solution.
   * 
   */
  @Override
  final protected void onInit(Context context) throws Exception {

    traceIn("MaskInitServices.init()");

    try {
      // Null loads every profile.
      updateProfiles(context, null);
    } finally {
      traceOut();
    }
  }


  /**
   * For each profile, retrieve the associated mask stream definition. <br>
   * Create new mask object in A.S.T.<br>
   * Set the URL of the stream.
   * 
   * 
   * @param ctx mql Context
   * @param s Current solution object
   * @throws Exception
   */
  @Override
  final protected void onSolutionInit(Context ctx, Solution s) throws Exception {

    if (s == null)
      throw new IllegalArgumentException("Solution argument is null");

    final String id = s.getId();

    if(isTraceOn())
      traceIn("MaskInitServices.onSolutionInit(" + id + ")");

    try {
      // Keys are lower case, but the stored spelling is passed, since the mask id and the file
      // name use it.
      for (String profile : (Set<String>) _profiles.keySet()) {
        onProfilePerSolutionInit(ctx, s, (String) _profiles.get(profile));
      }
    } finally {
      traceOut();
    }
  }

  /**
   * @param ctx mql Context
   * @param profileName the profile searched, or null for all profiles
   * @return array of profile names declared as mask commands. Empty means "none found".
   * @throws MatrixException 
   * 
   * 
   */
  protected String[] getProfiles(Context ctx, String profileName) throws MatrixException {

    // "mask::*" lists all mask commands, "mask::<name>" just one.
    final StringBuilder ms = new StringBuilder("mask::");
    
    ms.append(profileName==null ? "*" : profileName);

    final String mql = "list command $1";

    String names[] = MQL.execListWithParams(ctx, mql, ms.toString());

    for (int i = 0; i < names.length; i++) {
      String s = names[i];

      // skip null entries
      if (s == null)
        continue;
      
      // Strips the six-character "mask::" prefix: "mask::Designer" gives "Designer"; other
      // entries, and nulls, are returned unchanged.
      if (s.startsWith("mask::"))
        names[i] = s.substring(6);
    }

    return names;
  }

  /**
   * Loads the given profile, or all profiles when profileName is null, into the central map.
   * The default profile is always registered.
   * 
   * @param ctx mql Context
   * @param profileName: the profile name searched, or null for all profiles.
   */
  synchronized private void updateProfiles(Context ctx, String profileName) throws MatrixException {
    // Get all mask::* objects defined in ASM
    String profiles[] = getProfiles(ctx, profileName);

    if (profiles == null) {
      debug("ERROR: could not get list of masks");
      return;
    }

    debug("Loading profiles: " + profiles.length);

    for (int i = 0; i < profiles.length; i++) {
      final String profile = profiles[i];

      if (isActive(1))
        debug(" | profile[" + i + "]: " + profile);

      // Set the profiles context in the central map
      _profiles.put(profile.toLowerCase(), profile);
    }

    // The default profile is registered whether or not a mask command declares it.
    if (!_profiles.containsKey(DEFAULT_PROFILE)) {
      if (isActive(1))
        debug(" | profile[" + profiles.length + "]: " + DEFAULT_PROFILE);
      // One more for the default case
      _profiles.put(DEFAULT_PROFILE.toLowerCase(), DEFAULT_PROFILE);
    }
  }

  /**
   * Looks up the mask resource of the profile for the solution and attaches a new mask to it.
   * 
   * @param ctx
   * @param s
   * @param profile
   * @throws Exception
   */
  private void onProfilePerSolutionInit(Context ctx, Solution s, String profile) throws Exception {
    final String id = s.getId();

    final StringBuilder mr = new StringBuilder(_relativeMaskResourceRoot);
    // p is profile if not null or default profile if null
    mr.append(profile == null ? DEFAULT_PROFILE : profile);

    // Common matches in any case and gets no "@" suffix.
    if (!"Common".equalsIgnoreCase(id))
      mr.append("@").append(id);

    mr.append(_MaskResourceSuffix);

    // And append mask resource
    URL m = getClass().getResource(mr.toString());

    if (m == null)
      debug("Mask file {solution=" + id + ", profile=" + profile + "} = <none>");
    else
      debug("Mask file {solution=" + id + ", profile=" + profile + "} = " + m);

    // A mask is attached even without a file, so later lookups find it and don't call
    // updateProfile again; the null URL makes loadMask fall back to DEFAULT.
    new Mask(profile, m).setSolution(s);
  }

  /**
   * Retrieves the mask associated to the given solution, and stream it to a login process mql
   * session.
   * 
   * @param ctx not used ?
   * @param loginContext login infos
   * @param out stream to hold mask contents. Can be null
   * @throws Exception 
   */
  @Override
  protected void onLogin(Context ctx, final SolutionLoginContext loginContext, final PLMSecurityLoginFileOutputStream out) throws Exception {

    ISolution s = loginContext.getSolution();
    if (s == null)
      throw new IllegalArgumentException("Solution object is null");

    String profile = loginContext.getMaskProfile(); // profile
    // With no profile, no mask is written.
    if (profile == null) {
        debug("MaskInitService.onLogin() - skip");
      return;
    }

    final String id = s.getId();

    if(isTraceOn())
      traceIn("MaskInitService.onLogin(" + id + ")");
    // entities is shared by both loads, so for the same entity the solution's own mask wins over
    // its parent's.
    try {
      // Map of entities : to avoid loading entities twice in case of mask inheritance, we detect
      // entities collision.
      Map entities = new TreeMap();

      // Load the solution's own mask first
      /*
       * -- solution : Solution holising this login context -- maskProfile : the mask profile of
       * this context -- cs :CryptService instance : to retreive profile key. --
       * keyToken:PLMTransientKeyToken instance, that holds profile key in memory
       */

      loadMask(ctx, loginContext, out, entities);

      // Then the parent's mask, for entities not defined yet
      if (!"Common".equalsIgnoreCase(id)) {

        // Only the direct parent is read here; its own parent's mask is not loaded.
        ISolution ss = s.getParent();
        
        // The parent is loaded with the same profile, crypt service and key token.
        if (ss != null)
          loadMask(ctx, new SolutionLoginContext(ss, profile, loginContext.getCryptService(), loginContext.getKeyToken()), out, entities); 
      }

    } finally {
        traceOut();
    }
  }

  /**
   * Load mask in memory and then stream it to "out".
   * In the same time check if an entity was already defined in an earlier mask, and skip
   * the entities already defined.
   * 
   * @param ctx MQL context
   * @param loginContext context for this mask
   * @param out stream to hold mask contents. Can be null if nothing is expected
   * @param entities Temporary storage that belongs to the login context 
   * @throws Exception 
   */
  private void loadMask(Context ctx,
                final SolutionLoginContext loginContext,
                final PLMSecurityLoginFileOutputStream out, Map entities) throws Exception {

    final ISolution s = loginContext.getSolution();
    String maskProfile = loginContext.getMaskProfile();
    
    // maskProfile must not be null here; onLogin returns early for a null profile.
    String objid = getMaskObjId(maskProfile);

    IMask m = (IMask) s.getDependantObject(objid, false);

    // A timer is made only when there is a stream and trace is enabled.
    final Timer master = out==null ? null : out.getTimer();
    Timer t = null;
    if (_trace.isTraceEnabled()) {
       t = Timer.get(maskProfile + "." + s.getId(), master);
    }

    try {
      // True only for the startup solution built in onStartup.
      boolean defaultMaskLoaded = (s instanceof SolutionImplForMask);

      // That profile exists ?
      if (m == null && _profiles.containsKey(maskProfile.toLowerCase())) {
        // A known profile with no mask object on this solution triggers attaching it to every
        // solution lacking it, then the lookup is repeated.
        debug("INFO: must update all solutions with profile: " + maskProfile);
        /*
         * We must update all solutions dependent from this mask
         */
        updateProfile(ctx, maskProfile);
        m = (IMask) s.getDependantObject(objid, false);
      }

      // that solutions has that profile ?
      if ((m == null || m.getURL() == null) && !isDefaultProfile(maskProfile)) {
        // Unknown profile or no file: fall back to DEFAULT, and switch maskProfile so the cache
        // test below can apply.
        m = (IMask) s.getDependantObject(getMaskObjId(DEFAULT_PROFILE), false);
        maskProfile = DEFAULT_PROFILE;
      }

      // Reached when DEFAULT has no file either; nothing but a comment line is written.
      if (m == null || m.getURL() == null) {
        if (out != null)
          out.comment("### no mask for solution[" + s.getId() + "]");
        debug("WARNING: no mask was found for solution [" + s.getId() + "]");
        return;
      }

      if (out != null)
        out.comment("### load mask[" + maskProfile + "] for solution[" + s.getId() + "]");
      debug("INFO: Loading mask [" + ((ISolutionDependantObject) m).getId()
          + "] of solution [" + s.getId() + "] from url: " + m.getURL());


      BufferedReader reader = null;
      try {
        // The cache is used only when not loading it, it is filled, the client set
        // acceptDefaultMaskCache to "true", the effective profile is DEFAULT (including after
        // fallback) and the solution is Common.
        final boolean useCache = !defaultMaskLoaded &&
                        _commonDefaultMaskStream.size() > 0 && 
                        ("true".equalsIgnoreCase((out==null?null:out.getProperty("acceptDefaultMaskCache")))) && 
                        isDefaultProfile(maskProfile) &&
                        "Common".equalsIgnoreCase(s.getId()) ;

        if(!useCache) {
          InputStream ins = m.getURL().openStream();
          // UTF-8 with a 400 KB buffer for large mask files.
          reader = new BufferedReader(new InputStreamReader(ins, "UTF-8"), 400 * 1024);
        }

        long tick = 0;
        if (isTraceOn())
          tick = System.currentTimeMillis();

        
        
        // Startup load: lines are stored verbatim, nothing is written and entities is not filled.
        // useCache is false on this path, so reader is open.
        if (defaultMaskLoaded) {
          // Load default common mask in memory cache
          // From this time we will use this cache.
          String buf = null;

          while ((buf = reader.readLine()) != null)
            _commonDefaultMaskStream.add(buf);
        }
        else if(useCache) {
          debug("INFO: Loading mask from cache");

          StringBuilder out2 = new StringBuilder();

          int lines=0;
          
          // Lines before the first "E|" line are never written; the flag then holds for all lines
          // of an entity until the next "E|" line.
          boolean toWrite = false;
          
          Timer t2 = Timer.get("loading from cache", t);
          
          for (String s2 : _commonDefaultMaskStream) {
            if(s2.startsWith(MASK_ENTITY)) {
              toWrite = false;
              // Drops the two-character "E|" prefix: "E|Part" gives "Part".
              final String entity = s2.substring(2);            
              
              // Check if the entity was already defined.
              if (!entities.containsKey(entity)) {
                toWrite=true;
                entities.put(entity, entity);

                if (isActive(4))
                  _trace.trace("| Loading entity: " + entity);
              } else {
                if (isActive(4))
                  _trace.trace("| Skip    entity: " + entity);
              }
            }
            
            // Lines are collected and counted only when there is a stream to write to.
            if (toWrite && out != null) {
              ++lines;
              out2.append(s2);
              out2.append('\n');
            }
          }
          
          t2.stop();

          t2 = Timer.get("writing to stream", t);
          
          if (out != null) {
              final String text=out2.toString();
              _trace.debug("INFO: stream size={}, entities={}, lines={}", text.length(), entities.size(), lines);    
              // The cached form is sent as one write after a "#opt:v=2" marker; the resource path
              // writes line by line with no marker.
              PLMUtil.writeString(out, "#opt:v=2");
              PLMUtil.writeString(out, text);
            
              t2.stop();
          }

        }
        else {
          debug("INFO: Loading mask from resource");

          String buf = null;

          // For each readed new line we determine if we write it or not
          boolean toWrite = false;
          while ((buf = reader.readLine()) != null) {

            if (buf.startsWith(MASK_ENTITY)) {
              toWrite = false;
              final String entity = buf.substring(2);

              // Check if the entity was already defined.
              if (!entities.containsKey(entity)) {
                toWrite=true;
                entities.put(entity, entity);

                if (isActive(4))
                  _trace.trace("| Loading entity: " + entity);
              } else {
                if (isActive(4))
                  _trace.trace("| Skip    entity: " + entity);
              }
            }

            if (toWrite && out != null) {
              PLMUtil.writeString(out, buf);
            }

          }

        }
  
        if (isTraceOn())
          debug("INFO: Loading mask in " + (new Long(System.currentTimeMillis() - tick)).toString() + "ms");
        
      } catch (IOException e) {
        // Read errors are printed and swallowed; whatever was already written stays in the stream.
        e.printStackTrace();
      }
      finally {
        // Close errors are ignored so they don't hide the load result.
        try {
          if (reader != null)
            reader.close();
        } catch (IOException e) {}
      }

    } finally {
      if(t!=null)
        t.stop();
    }    
  }

  /**
   * Registers the given profile in every solution that doesn't have it yet.<br>
   * Must ensure that dependant objects are created.
   * 
   * @param ctx
   * @param pn
   * @throws Exception
   */
  synchronized private void updateProfile(Context ctx, String pn) throws Exception {
    // Synchronized on the tenant instance, so concurrent logins don't attach the same mask twice.
    if(isTraceOn())
    traceIn("MaskInitService.updateProfile(" + pn + ")");
    try {

      SolutionServices sls = SolutionServices.getService(ctx);

      for (String solId : (Set<String>) sls.getSolutionNames()) {

        Solution cs = sls.getSolution(solId);
        /*
         * Skip solutions that are not available.
         */
        if (cs == null)
          continue;

        /**
         * Process dependant objects. When unavailable, create them.
         * 
         */
        IMask m = (IMask) cs.getDependantObject(getMaskObjId(pn), false);

        /*
         * Solution was not updated yet.
         */
        if (m == null) {
          debug("updating solution: " + cs.getId());

          // Profile pn is now accessible in solution cs
          onProfilePerSolutionInit(ctx, cs, pn);
        }

      }
    }
    finally {
      traceOut();
    }
  }

  //
  // --- Utilities
  //

  /**
   * Built dependantObject id from profile name.
   * 
   * @param pn
   * @return
   */
  private String getMaskObjId(String pn) {
    return "mask." + pn;
  }

  /**
   * @param pn profile name
   * @return is thas a default profile name ?
   */
  private boolean isDefaultProfile(String pn) {
    // Case-insensitive: "default" also counts.
    return DEFAULT_PROFILE.equalsIgnoreCase(pn);
  }

  /**
   * Simplified solution used to load the default common mask.
   */
  private static class SolutionImplForMask extends Solution {
    /**
     * See {@link Solution#Solution(String, Solution)}. 
     * 
     * @param id
     * @param parent
     */
    public SolutionImplForMask(String id, Solution parent) {
      super(id, parent);
    }
  }


}
