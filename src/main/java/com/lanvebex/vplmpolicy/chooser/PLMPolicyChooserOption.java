/*
 * One choice inside an entity: a condition string plus the values it yields, namely policy,
 * version, store, and per-operation vault and vault-list names. get dispatches on the chooser
 * type's id so callers can read any kind in the same way. The vault setters check the operation
 * against the registered PLMChooserType instances before storing. Same-package code can attach a
 * condition resolver.
 */
package com.lanvebex.vplmpolicy.chooser;

import com.lanvebex.vplmsecurity.condition.ICondition;

import java.util.HashMap;

public class PLMPolicyChooserOption
{
  private String _condition;
  private String _policy;
  private String _version;
  private String _store;
  /**
   * Keyed by resolved operation name and left null until the first setVault; a null operation is
   * stored under "new".
   */
  private HashMap<String, String> _vault;
  private HashMap<String, String> _listVaults;
  private boolean _bIsDefault;
  private ICondition _conditionResolver;
  
  public PLMPolicyChooserOption (boolean bDefault)
  {
    _bIsDefault = bDefault;
    _version = null;
    _policy = null;
    _store = null;
    _condition = "";
    _conditionResolver = null;
  }
  
  public boolean isDefault ()
  {
    return _bIsDefault;
  }
  
  /**
   * Appends with no separator, e.g. "a=1" followed by "b=2" gives "a=1b=2".
   */
  public void addCondition (String s)
  {
    if (_condition.length() == 0)
      _condition = s;
    else
      _condition = _condition.concat(s);
  }
  
  public String getCondition ()
  {
    return _condition;
  }
  
  /**
   * An empty condition, or "true" in any letter case, counts as unconditional; the package uses
   * this to decide whether to search parent types.
   */
  public boolean isTrueCondition ()
  {
    return (_condition.length() == 0) || (_condition.equalsIgnoreCase ("true"));
  }
  
  public String getPolicy ()
  {
    return _policy;
  }
  
  public boolean hasPolicy ()
  {
    return (_policy != null) && (_policy.length() > 0);
  }
  
  public void setPolicy (String s)
  {
    _policy = s;
  }
  
  public String getVersion ()
  {
    return _version;
  }
  
  public boolean hasVersion ()
  {
    return (_version != null) && (_version.length() > 0);
  }
  
  public void setVersion (String s)
  {
    _version = s;
  }
  
  void setConditionResolver (ICondition apiCondition)
  {
    _conditionResolver = apiCondition;
  }
  
  ICondition getConditionResolver ()
  {
    return _conditionResolver;
  }
  
  public String getStore ()
  {
    return _store;
  }
  
  public void setStore (String s)
  {
    _store = s;
  }
  
  /**
   * The type's operation is the map key, so the type passed in should be a vault type.
   */
  public String getVault (PLMChooserType type)
  {
    return (_vault == null) ? null : _vault.get(type.getOperation());
  }
  
  /**
   * A null operation resolves through find to the first-registered vault type and is stored under
   * "new". For example, setVault("V1", "correction") stores under "correction", while an
   * unregistered operation throws UnsupportedOperationException before the map is created.
   */
  public void setVault (String v, String operation)
  {
    PLMChooserType pt = PLMChooserType.find(PLMChooserType.TYPE_VAULT.getType(), operation);
    if (pt == null)
    {
      String msg = (operation == null) ? "Default operation" : "Operation '" + operation + "'";
      throw new UnsupportedOperationException(msg + " is not supported by <vault>");
    }
    if (_vault == null)
      _vault = new HashMap<String, String>();
    _vault.put(pt.getOperation(), v);
  }
  
  public String getVaultsList (PLMChooserType type)
  {
    return (_listVaults == null) ? null : _listVaults.get(type.getOperation());
  }
    
  /**
   * Works like setVault but checks against the QueryVaults types, where a null operation resolves
   * to "query".
   */
  public void setVaultsList (String v, String operation)
  {
    PLMChooserType pt = PLMChooserType.find(PLMChooserType.TYPE_QUERY_VAULTS.getType(), operation);
    if (pt == null)
    {
      String msg = (operation == null) ? "Default operation" : "Operation '" + operation + "'";
      throw new UnsupportedOperationException(msg + " is not supported by <vault>");
    }
    if (_listVaults == null)
      _listVaults = new HashMap<String, String>();
    _listVaults.put(pt.getOperation(), v);
  }


  /**
   * Returns null when the selected value was never set; an id outside the five constants throws
   * IllegalArgumentException.
   */
  public String get (PLMChooserType type)
  {
    String s = "";
    switch (type.getIDNumber())
    {
      case PLMChooserType.POLICY:
        s = getPolicy();
      break;
      case PLMChooserType.VERSION:
        s = getVersion();
      break;
      case PLMChooserType.STORE:
        s = getStore();
      break;
      case PLMChooserType.VAULT:
        s = getVault(type);
      break;
      case PLMChooserType.LIST_VAULTS:
        s = getVaultsList(type);
      break;
      default:
        throw new IllegalArgumentException();
    }
    return s;
  }

}
