package com.lanvebex.plmmask;

import java.net.URL;

/**
 * Security mask of a profile in a solution.
 */
public interface IMask {
  /**
   * @return the URL of the mask file, or null when the profile has none in the solution
   */
  URL getURL();
}
