package com.lanvebex.plmmask;

import com.lanvebex.plmsolution.SolutionObject;

import java.net.URL;

/**
 * Mask of a profile, kept as a dependant object "mask.&lt;profile&gt;" of its solution.
 */
public class Mask extends SolutionObject implements IMask {
  private static final String _gsMASK = "mask";

  private final URL _url;

  /**
   * @param profile the mask profile
   * @param url the mask file; null when there is none
   */
  public Mask(String profile, URL url) {
    // The services look masks up as "mask." + profile, so this type name and the profile must
    // match that id.
    super(_gsMASK, profile);
    _url = url;
  }

  public URL getURL() {
    return _url;
  }
}
