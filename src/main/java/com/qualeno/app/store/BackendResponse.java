/*
 * Until set, isError gives false and getMessage gives null; the getters only read.
 */
package com.qualeno.app.store;

/** The store backend's answer to a purchase: an error flag and a message to show. */
public class BackendResponse
{
  boolean error;
  String message;

  public boolean isError()
  {
    return error;
  }

  public String getMessage()
  {
    return message;
  }
}
