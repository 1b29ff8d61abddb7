/*
 * Defines a unit that passes 86,400 × 1,000 = 86,400,000 to the inherited b and returns "Day" from
 * e.
 */
package org.ocpsoft.prettytime.units;

import org.ocpsoft.prettytime.d;
import org.ocpsoft.prettytime.f.c;

public class Day extends c implements d {
  public Day() {
    super();
    b(86400L * 1000L);
  }

  @Override
  protected String e() {
    return "Day";
  }

}
