package com.evvirio.neckmassager;

/**
 * Holds only the constant below; no methods or other state.
 */
public class BR {
  public static final int _all = 0;
}
