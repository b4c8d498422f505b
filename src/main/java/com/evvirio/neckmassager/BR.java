/*
 * Data-binding id holder that declares only _all, fixed at zero.
 */
package com.evvirio.neckmassager;

public class BR {
  public static final int _all = 0;
}
