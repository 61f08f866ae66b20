/*
 * Defines the kinds of value a chooser option can supply (policy, version, store, vault and vault
 * list) as singleton instances kept in a static lookup. Plain types register under their name.
 * Operation subtypes register under "Type.operation", and also under the bare type name if that
 * key is still free, so the first operation created is the one found when the operation is null.
 * find rebuilds the same key, and the option class uses it to validate vault operations.
 */
package com.lanvebex.vplmpolicy.chooser;

import java.util.HashMap;

public class PLMChooserType
{
  /**
   * Numeric ids that PLMPolicyChooserOption.get switches on, one per kind of value.
   */
  public static final int POLICY = 0;
  public static final int VERSION = 1;
  public static final int STORE = 2;
  public static final int VAULT = 3;
  public static final int LIST_VAULTS = 4;

  /**
   * Must be declared before the instances below, because static initializers run in textual order
   * and each instance's init writes into this map.
   */
  private static final HashMap<String, PLMChooserType> _types = new HashMap<String, PLMChooserType>();
  
  public static final PLMChooserType TYPE_POLICY = new PLMChooserType("Policy", POLICY);
  public static final PLMChooserType TYPE_VERSION = new PLMChooserType("Version", VERSION);
  public static final PLMChooserType TYPE_STORE = new PLMChooserType("Store", STORE);
  public static final VaultOperation TYPE_VAULT = new VaultOperation("new");
  public static final VaultOperation TYPE_VAULT_CORRECTION = new VaultOperation("correction");
  public static final VaultListOperation TYPE_QUERY_VAULTS = new VaultListOperation("query");
  public static final VaultListOperation TYPE_QUERY_VAULTS_CORRECTION = new VaultListOperation("corrections");
  
  protected PLMChooserType (String name, int idn)
  {
    init(name, idn, null);
  }
  
  protected PLMChooserType (String name, int idn, String op)
  {
    init(name, idn, op);
  }
  
  private void init (String name, int idn, String op)
  {
    _type = name;
    _idn = idn;
    _op  = op;
    
    // For example, TYPE_VAULT registers "Vault" and "Vault.new"; TYPE_VAULT_CORRECTION then finds
    // "Vault" taken and adds only "Vault.correction".
    if (op == null) {
      _types.put(_type, this);
    }
    else {
      if (!_types.containsKey(_type))
        _types.put(_type, this);
      _types.put(toString(), this);
    }
  }
  
  public String toString ()
  {
    StringBuffer s = new StringBuffer(_type);
    if (_op != null)
      s.append('.').append(_op);
    return s.toString();
  }
  
  public String getType ()
  {
    return _type;
  }
  
  public int getIDNumber ()
  {
    return _idn;
  }
  
  public String getOperation ()
  {
    return _op;
  }
  
  /**
   * Returns null for an unknown combination. A null op finds the plain type or the
   * first-registered operation of that type, e.g. find("Vault", null) returns TYPE_VAULT. type
   * must not be null, because the StringBuffer constructor reads its length.
   */
  public static PLMChooserType find (String type, String op)
  {
    StringBuffer s = new StringBuffer(type);
    if (op != null)
      s.append('.').append(op);
    return _types.get(s.toString());
  }
  
  private String _type;
  private int  _idn;
  private String _op;
  
  /**
   * Base for types bound to an operation; its protected constructor lets only subclasses create
   * instances.
   */
  public static class Operation extends PLMChooserType
  {
    protected Operation (String type, int idn, String op)
    {
      super(type, idn, op);
    }
  }
  
  public final static class VaultOperation extends Operation
  {
    private VaultOperation (String op)
    {
      super("Vault", VAULT, op);
    }
  }
  
  public final static class VaultListOperation extends Operation
  {
    private VaultListOperation (String op)
    {
      super("QueryVaults", PLMChooserType.LIST_VAULTS, op);
    }
  }
}
