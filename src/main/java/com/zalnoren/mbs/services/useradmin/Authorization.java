package com.zalnoren.mbs.services.useradmin;

/**
 * An Authorization is active until its <code>logout()</code> method is called.
 */

public interface Authorization extends org.osgi.service.useradmin.Authorization {
	/**
	 * Invalidates this authorization.
	 */
	public void logout();
}
