/*
 * Declares an empty class with no fields, constructors or methods.
 */
package com.qualeno.app.list.remotecontent;

public class RemoteConfig {

}
