/*
 * Holds a type name plus a bag of attributes that condition evaluation reads through
 * IConditionnedObject. The type is fixed by the constructor, then attributes are filled from a
 * map, one at a time, or from the context's security token. The logical names "project" and
 * "organization" are translated to the dictionary's storage names both when writing and when
 * reading, so either spelling reaches the same entry.
 */
package com.lanvebex.vplmpolicy.chooser;

import com.lanvebex.vplmcoredictionaryinterfaces.VPLMCoreDictionaryFactory;
import com.lanvebex.vplmsecurity.PLMSecurityToken;
import com.lanvebex.vplmsecurity.condition.IConditionnedObject;

import java.util.HashMap;

import matrix.db.Context;

public class DefaultConditionedObject implements IConditionnedObject
{
  /**
   * Chooses "project" or "V_project" by whether the core dictionary runs in no-basic-mapping mode;
   * this is evaluated once, when the class loads.
   */
  private static final String ATTR_PROJECT = VPLMCoreDictionaryFactory.createInstance().getDictionary().isNoBasicMappingMode()?"project":"V_project";
  private static final String ATTR_ORG = VPLMCoreDictionaryFactory.createInstance().getDictionary().isNoBasicMappingMode()?"organization":"V_organization";
  /**
   * Maps logical attribute names to the storage names chosen above; it is filled once in the
   * static block and only read afterwards.
   */
  private static final HashMap _attributesMapping = new HashMap();

  static {
    _attributesMapping.put("project", ATTR_PROJECT);
    _attributesMapping.put("organization", ATTR_ORG);
  }
  
  public DefaultConditionedObject (String type) throws IllegalArgumentException {
    setType(type);
  }
  
  /**
   * Every key and value must be a String, or the casts throw ClassCastException.
   */
  public void setAttributes (HashMap attrs) {
    for (Object a : attrs.keySet())
      setAttribute((String)a, (String)attrs.get(a));
  }
  
  /**
   * Writes straight under the storage names. Any exception from building the token or reading its
   * ids is swallowed, so one or both attributes may stay unset.
   */
  public void setAttributes (Context ctx) {
    try {
        PLMSecurityToken token = new PLMSecurityToken(ctx);
        _attrs.put(ATTR_ORG, token.getOrganizationId());
        _attrs.put(ATTR_PROJECT, token.getProjectId());
    }
    catch (Exception ignored) {}
  }
  
  /**
   * For example, with no-basic-mapping mode off, setAttribute("project", "P1") stores under
   * "V_project". Other keys are stored as given, and each write replaces an earlier value.
   */
  public void setAttribute (String key, String value) {
    if (_attributesMapping.containsKey(key))
      key = (String)_attributesMapping.get(key);
    _attrs.put(key, value);
  }
  
  private void setType (String type) throws IllegalArgumentException
  {
    // Rejects null and empty names, so a constructed object always has a non-empty type.
    if (type == null || type.length() <= 0)
      throw new IllegalArgumentException();
    _type = type;
  }
 
  public String getType ()
  {
    return _type;
  }
  
  /**
   * A missing key throws rather than returning null; a key stored with a null value still returns
   * null.
   */
  public Object getAttribute (String key) throws IllegalArgumentException
  {
    if (_attributesMapping.containsKey(key))
      key = (String)_attributesMapping.get(key);
    if (!_attrs.containsKey(key))
      throw new IllegalArgumentException("Attribute [" + key + "] does not exist");
    return _attrs.get(key);
  }
    
  private String _type;
  private HashMap _attrs = new HashMap();
  
}
