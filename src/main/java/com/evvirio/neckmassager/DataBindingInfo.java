/*
 * Declares an empty public class with no members or behavior.
 */
package com.evvirio.neckmassager;

public class DataBindingInfo {

}
