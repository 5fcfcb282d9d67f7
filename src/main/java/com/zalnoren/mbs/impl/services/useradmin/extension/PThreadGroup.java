/*
 * Thread group whose public field holds the XAuthorization it was created for; names come from a
 * shared counter, giving ZalnoRen0, ZalnoRen1 and so on.
 */
package com.zalnoren.mbs.impl.services.useradmin.extension;

/*
 * Thread group carrying the authorization of its threads.
 */
public class PThreadGroup extends ThreadGroup {
	private static final String NAME = "ZalnoRen";
	private static int counter = 0;

	public XAuthorization authorizationObject;

	public PThreadGroup(XAuthorization authorizationObject) {
		super(NAME + counter);

		counter++;

		this.authorizationObject = authorizationObject;
	}
}
