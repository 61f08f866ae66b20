/*
 * Holds the entities parsed from one policy-choice file, keyed by name, and answers which options
 * apply to a dictionary type. Both query methods find the entity for the type or for its nearest
 * ancestor, falling back to the "_others_" entity. They collect the options that supply the
 * requested value and, unless one of them is unconditional, recurse to the parent type and append
 * its options. Results therefore run from the most specific type to the most general. The suffix
 * taken from the file name only feeds getInfos.
 */
package com.lanvebex.vplmpolicy.chooser;

import com.lanvebex.vplmsecurity.dictionary.PLMDictionary;
import com.lanvebex.vplmsecurity.dictionary.PLMDictionaryEntity;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Vector;

import matrix.db.Context;

public class PLMPolicyChooserPackage extends PLMPolicyChooserNamedObject
{
  private String _suffix;
  
  public PLMPolicyChooserPackage (String name) throws java.lang.RuntimeException 
  {
    super(name);
    
    try {
      String path = new File(name).getName();
      
      /*
       * Isole le suffixe. La convention est la suivante:
       *         lru[@$suffix].xml
       */
      
      int separatorIndex = path.indexOf(".");
      if (separatorIndex > 0)
        path = path.substring(0, separatorIndex);
      
      separatorIndex = path.indexOf("@");
      _suffix = (separatorIndex > 0) ? path.substring(separatorIndex + 1) : "default";
      
    }
    catch (Exception ignored){}
    
    _entities = new HashMap();
    _defaultEntity = null;
    _storesEntity = null;
  }
  
  public String getInfos ()
  {
    return _suffix + "(" + _entities.size() + ")";
  }
  
  public PLMPolicyChooserEntity getEntity (String name)
  {
    return (PLMPolicyChooserEntity)_entities.get(name);
  }
  
  public PLMPolicyChooserEntity getDefaultEntity () 
  {
    return _defaultEntity;
  }
  
  public PLMPolicyChooserEntity getStoresEntity ()
  {
    return _storesEntity;
  }
  
  /**
   * An existing entity is returned unchanged, and its flags are ignored. The default and "stores"
   * checks run only when an entity is created, and a later default entity replaces an earlier one.
   */
  public PLMPolicyChooserEntity addEntity (String name, boolean bDefault)
  {
    PLMPolicyChooserEntity e = getEntity(name);
    if (e == null)
    {
      e = new PLMPolicyChooserEntity(name);
      _entities.put(name, e);
      if (bDefault)
        _defaultEntity = e;
      if (name.equals("stores"))
        _storesEntity = e;
    }
    return e;
  }
  
  
  public Vector getEntityOptionsForSupportedType (Context ctx, PLMDictionary dictionary, String nameTypewf, PLMChooserType type) throws java.lang.RuntimeException
  {
    if (_trace.isTracing(1))
      traceIn("getEntityOptionsFor[" + type + "]("+nameTypewf+")");
    
    PLMPolicyChooserEntity entity;
    PLMDictionaryEntity typeObj = null;
    entity = null;
    entity = getEntity(nameTypewf);
    // The type is looked up even when an entity exists, so the parent-type fallback below has a
    // starting point.
    typeObj = dictionary.getType(ctx, nameTypewf);
    if (entity == null)
    {
      // verification que le type existe
      if (typeObj == null)
      {
        RuntimeException x = new RuntimeException("Entity '" + nameTypewf + "' was not found in dictionary");
        traceOut("", x);
        throw x;
      }
      
      // on cherche dans les supertypes
      do
      {
        typeObj = typeObj.getSuperType(ctx);
        if (typeObj != null)
        {
          if (_trace.isTracing(2))
            _trace.traceText("| looking for: " + typeObj.getName());
          entity = getEntity(typeObj.getName());
        }
      }
      while ((entity == null) && (typeObj != null));
       
    }
    
    // sinon on regarde la configuration par defaut (si definie).
    if (entity == null)
    {
      entity = getEntity("_others_");
      if (entity == null)
      {
        RuntimeException x = new RuntimeException("Missing default entity bloc '<anyOtherEntity>'");
        traceOut("", x);
        x.printStackTrace();
        throw x;
      }
    }
    
    Vector lInfos = new Vector();
    
    // look for possible infos in this entity
    boolean bOK = getEntityOptionsForSupportedType(entity, lInfos, type);
    
    // No unconditional option was found, so more general types may add candidates.
    if (!bOK)
    {
      // remonte au parent
      if (typeObj != null)
        typeObj = typeObj.getSuperType(ctx);
      // Any RuntimeException from the parent search, such as a missing "_others_", is only logged,
      // and the options already found are kept.
      if (typeObj != null)
        try {
          Vector availStores = getEntityOptionsForSupportedType(ctx, dictionary, typeObj.getName(), type);
          for (Object o : availStores)
            lInfos.add(o);
        }
        catch (RuntimeException x)
      {
          debug("getEntityOptions("+typeObj.getName()+")", x);
        }
      else {
        
        // pas trouve => chercher dans les entites par defaut
        if (!"_others_".equals(entity.getName()))
        {
          PLMPolicyChooserEntity defaultEntity = getEntity("_others_");
          if (defaultEntity != null)
            bOK = getEntityOptionsForSupportedType(defaultEntity, lInfos, type);
        }
      }
    }
    
    if (_trace.isTracing(1))
      traceOut("getEntityOptionsFor[" + type + "](), returns " + lInfos.size() + " element(s)");
    
    return lInfos;
  }
  
  /**
   * Adds every option with a non-empty value for the type and returns true if any added option is
   * unconditional. For example, options with conditions "" and "x" are both added, and the result
   * is true.
   */
  private boolean getEntityOptionsForSupportedType (PLMPolicyChooserEntity entity, Vector lInfos, PLMChooserType type)
  {
    Vector options = entity.options();
    if (_trace.isTracing(1))
      _trace.traceText("| --> using entity: " + entity.getName());
    
    boolean bOK = false;
    PLMPolicyChooserOption opt;
    for (Object o : options)
    {
      opt = (PLMPolicyChooserOption)o;
      String value = opt.get(type);
      if ((value != null) && (value.length() > 0))
      {
        lInfos.add(opt);
        if (opt.isTrueCondition())
          bOK = true;
        
        if (_trace.isTracing(1))
          _trace.traceText("|     --> add "+type.toString()+": " + value);
      }
    }
    return bOK;
  }
  
  /**
   * Uses the same entity search as getEntityOptionsForSupportedType, but filters on policy or
   * version. When no parent type remains it does not consult "_others_", and errors from the
   * parent search are dropped without logging.
   */
  public Vector getEntityOptionsForPolicies (Context ctx, PLMDictionary dictionary, String nameTypewf, boolean bPolicyRequired) throws java.lang.RuntimeException
  {
    if (_trace.isTracing(1))
      traceIn("getEntityOptionsForPolicies(" + nameTypewf + ")");
    
    PLMPolicyChooserEntity entity;
    
    PLMDictionaryEntity typeObj = null;
    entity = null;
    
    entity = getEntity(nameTypewf);
    typeObj = dictionary.getType(ctx, nameTypewf);
    if (entity == null)
    {
      // verification que le type existe
      if (typeObj == null)
      {
        RuntimeException x = new RuntimeException("Entity '" + nameTypewf + "' was not found in dictionary");
        traceOut("", x);
        throw x;
      }
      
      // on cherche dans les supertypes
      do
      {
        typeObj = typeObj.getSuperType(ctx);
        if (typeObj != null)
        {
          if (_trace.isTracing(2))
            _trace.traceText("| looking for: " + typeObj.getName());
          entity = getEntity(typeObj.getName());
        }
      }
      while ((entity == null) && (typeObj != null));
      
    }
    
    // sinon on regarde la configuration par defaut (si definie).
    if (entity == null)
    {
      entity = getEntity("_others_");
      if (entity == null)
      {
        RuntimeException x = new RuntimeException("Missing default entity bloc '<anyOtherEntity>'");
        traceOut("", x);
        x.printStackTrace();
        throw x;
      }
    }
    
    Vector lInfos = new Vector();
    boolean bOK = false;
    
    Vector options = entity.options();
    if (_trace.isTracing(1))
      _trace.traceText("| --> using entity: " + entity.getName());
    
    PLMPolicyChooserOption opt;
    // true collects options that have a policy; false collects those that have a version.
    if (bPolicyRequired)
    {
      for (Object o : options)
      {
        opt = (PLMPolicyChooserOption)o;
        if (opt.hasPolicy())
        {
          lInfos.add(opt);
          if (opt.isTrueCondition())
            bOK = true;
          
          if (_trace.isTracing(1))
            _trace.traceText("|     --> add policy: " + opt.getPolicy());
        }
      }
    }
    else
    {
      for (Object o : options)
      {
        opt = (PLMPolicyChooserOption)o;
        if (opt.hasVersion())
        {
         lInfos.add(opt);
          if (opt.isTrueCondition())
            bOK = true;
          
         if (_trace.isTracing(1))
            _trace.traceText("|     --> add version: " + opt.getVersion());
        }
      }
    }
    
    
    if (!bOK)
    {
      // remonte au parent
      if (typeObj != null) 
        typeObj = typeObj.getSuperType(ctx);
      if (typeObj != null)
        try {
          Vector availPolicies = getEntityOptionsForPolicies(ctx, dictionary, typeObj.getName(), bPolicyRequired);
          for (Object o : availPolicies)
            lInfos.add(o);
        }
        catch (RuntimeException x) {}
    }
    
    if (_trace.isTracing(1))
      traceOut("getEntityOptionsForPolicies(), returns " + lInfos.size() + " element(s)");
    
    return lInfos;
  }
  
  public Collection getEntities ()
  {
    return _entities.values();
  }
  
  private HashMap _entities;
  private PLMPolicyChooserEntity  _defaultEntity;
  private PLMPolicyChooserEntity  _storesEntity;
}
