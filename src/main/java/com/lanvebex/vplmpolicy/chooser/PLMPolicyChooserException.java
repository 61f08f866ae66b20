/*
 * Unchecked exception for chooser failures, with an optional cause; NoResult is a subtype that
 * callers can catch on its own.
 */
package com.lanvebex.vplmpolicy.chooser;

public class PLMPolicyChooserException extends RuntimeException
{
  public PLMPolicyChooserException (String trace)
  {
    super(trace);
  }
  
  public PLMPolicyChooserException (String trace, Throwable parent)
  {
    super(trace, parent);
  }
  
  public static class NoResult extends PLMPolicyChooserException
  {
    public NoResult (String trace)
    {
      super(trace);
    }
  }

}
