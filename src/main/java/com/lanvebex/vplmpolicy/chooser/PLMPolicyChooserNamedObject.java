/*
 * Base for chooser objects that carry a name fixed at construction and share one "PolicyChooser"
 * logger, which log() returns for tracing.
 */
package com.lanvebex.vplmpolicy.chooser;

import com.lanvebex.plmsecurity.util.Logger;
import com.lanvebex.vplmsecurity.model.PLMTraceableObject;

public class PLMPolicyChooserNamedObject extends PLMTraceableObject
{
  protected static Logger _trace = Logger.getLogger("PolicyChooser");
  
  public PLMPolicyChooserNamedObject (String name)
  {
    _name = name;
  }
  
  public String getName ()
  {
    return _name;
  }

  protected Logger log ()
  {
    return _trace;
  }
  
  private String _name;
  
}
