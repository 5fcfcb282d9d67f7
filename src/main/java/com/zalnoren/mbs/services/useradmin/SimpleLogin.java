/*
 * Declares the login contract: logging in by username and password or by a named credential, and
 * storing or fetching an Authorization under a key.
 */
package com.zalnoren.mbs.services.useradmin;

/**
 * Login service returning Authorization objects.
 */

public interface SimpleLogin {
	public static final String USERNAME = "username", PASSWORD = "password", SHA1_HASH = "SHA1";

	public Authorization login(
			String username, 
			String pass) throws Exception;

	  public Authorization login(
			String username, 
			String credKey, 
			Object credentials)	throws Exception;

	  public Authorization setAuthorization(Object key, Authorization autho); 

	  public Authorization getAuthorization(Object key);
}
