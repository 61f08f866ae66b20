/*
 * A named block of chooser options kept in the order they were added. addChoice creates and
 * appends each option, while the default option is tracked separately and changes only through
 * setDefaultOption.
 */
package com.lanvebex.vplmpolicy.chooser;

import java.util.Iterator;
import java.util.Vector;

public class PLMPolicyChooserEntity extends PLMPolicyChooserNamedObject
{
  public PLMPolicyChooserEntity (String name)
  {
    super(name);
    _lOptions = new Vector();
    _defaultOption = null;
  }
  
  public PLMPolicyChooserOption addChoice (boolean isDefault)
  {
    PLMPolicyChooserOption option = new PLMPolicyChooserOption(isDefault);
    _lOptions.addElement(option);
    return option;
  }
  
  public Iterator iterator ()
  {
    return _lOptions.iterator();
  }
  
  /**
   * Returns the live vector, so changes made through it alter this entity's options.
   */
  public Vector options ()
  {
    return _lOptions;
  }
  
  public PLMPolicyChooserOption getDefaultOption ()
  {
    return _defaultOption;
  }
  
  /**
   * Does not check that the option belongs to this entity; null is accepted.
   */
  public void setDefaultOption (PLMPolicyChooserOption option)
  {
    _defaultOption = option;
  }
  
  private Vector _lOptions;
  private PLMPolicyChooserOption  _defaultOption;
}
