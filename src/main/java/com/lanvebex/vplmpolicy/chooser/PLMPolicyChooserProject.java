/*
 * Pairs a name with its solution, family and parsed package; each is set once in the constructor,
 * is never checked for null, and is only read afterwards.
 */
package com.lanvebex.vplmpolicy.chooser;

import com.lanvebex.vplmsecurity.model.PLMPosNamedObject;

public class PLMPolicyChooserProject extends PLMPosNamedObject
{
  public PLMPolicyChooserProject (String name, String solution, String family, PLMPolicyChooserPackage p)
  {
    super(name);
    _family = family;
    _solution = solution;
    _pack = p;
  }
  
  public String getFamily ()
  {
    return _family;
  }
  
  public String getSolution ()
  {
    return _solution;
  }
  
  public PLMPolicyChooserPackage getPackage ()
  {
    return _pack;
  }
  
  private String _solution;
  private String _family;
  private PLMPolicyChooserPackage _pack;
}
