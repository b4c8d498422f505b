package com.evvirio.neckmassager;

/**
 * Empty class with no members; only its name is available.
 */
public class DataBindingInfo {

}
