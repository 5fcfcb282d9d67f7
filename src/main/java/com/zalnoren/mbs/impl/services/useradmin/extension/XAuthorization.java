/*
 * Wraps an OSGi Authorization, and when a call on it throws IllegalStateException, logs in again
 * through `login0` with the stored username and credential, then retries. A null wrapped
 * authorization is anonymous: it has a fixed name, is granted any role, and returns null roles.
 * `logout` marks the object invalid, after which `hasRole` gives false and `getRoles` gives null,
 * then calls `clean(false)` on the login object. `getGroup` lazily creates one PThreadGroup per
 * authorization.
 */
package com.zalnoren.mbs.impl.services.useradmin.extension;

import com.zalnoren.mbs.services.useradmin.Authorization;
import com.zalnoren.util.propertiesfile.NLS;

public class XAuthorization implements Authorization {
	private XSimpleLogin sl;
	private org.osgi.service.useradmin.Authorization autho;
	boolean valid = true;
	private String username, credKey;
	private Object credValue;

	volatile PThreadGroup group;
	/**
	 * Shared anonymous instance, also used as the lock in `getGroup`.
	 */
	static XAuthorization NULL_AUTH = new XAuthorization();

	XAuthorization() {
	}

	XAuthorization(
			XSimpleLogin sl,
			org.osgi.service.useradmin.Authorization autho,
			String username,
			String credKey,
			Object credValue) {
		this.autho = autho;
		this.sl = sl;
		this.username = username;
		this.credKey = credKey;
		this.credValue = credValue;
	}

	public String getName() {
		if (autho == null) {
			return "ANONYMOUS_CONNECTION";
		}

		try {
			return autho.getName();
		} catch (IllegalStateException ise) {	
			try {
				autho = sl.login0(username, credKey, credValue);
				return getName();
			} catch (Exception e) {
				// If logging in again fails, the name is null.
				return null;
			}
		}
	}

	public boolean hasRole(String name) {
		if (!valid) {
			return false;
		}
	
		if (autho == null) {
			// An anonymous authorization grants every role while still valid.
			return true;
		}

		try {
			return autho.hasRole(name);
		} catch (IllegalStateException ise) {
			try {
				autho = sl.login0(username, credKey, credValue);
				return hasRole(name);
			} catch (Exception e) {
				return false;
			}
		}
	}

	public String[] getRoles() {
		if (!valid) {		
			return null;
		}

		if (autho == null) {
			return null;
		}

		try {
			return autho.getRoles();
		} catch (IllegalStateException ise) {
			try {
				autho = sl.login0(username, credKey, credValue);
				return getRoles();
			} catch (Exception e) {
				return null;
			}
		}
	}

	public void logout() {
		// Set first so role checks fail even if `clean` throws; such failures are only logged.
		valid = false;
		
		if (XSimpleLogin.debug) {
		   XSimpleLogin.log.debug(
				   NLS.fmt(
							"[User Admin SimpleLogin] Logout for user: {0}", 
							getName()
				   ), 
				   null);
		}
		
		try {
			sl.clean(false);
		} catch (Exception exc) {
			XSimpleLogin.log.error("[User Admin SimpleLogin] Logout Error", exc);
		}
	}

	public PThreadGroup getGroup() {
		// The volatile field is read once without locking. Creation is checked again under
		// NULL_AUTH, a lock shared by all instances.
		PThreadGroup group = this.group;
		
		if (group != null) {
			return group;
		}

		synchronized (NULL_AUTH) {
			if (this.group == null) {
				this.group = new PThreadGroup(this);
			}

			return this.group;
		}
	}
}
