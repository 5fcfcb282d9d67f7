/*
 * Wraps another SecurityManager: most check methods forward to the wrapped manager `sm` and pass
 * silently when it is null. `checkMemberAccess` works differently. It lets public-member queries
 * through and skips the declared-member check when the class at stack index 3 shares the target's
 * class loader. Otherwise it asks `sm` for a cached accessDeclaredMembers RuntimePermission.
 * `getThreadGroup` keeps a current PThreadGroup. Otherwise it asks the login object `sl`, or,
 * after `setThreadGroupProvider` has cleared `sl`, the provider's reflective `getThreadGroup`.
 */
package com.zalnoren.mbs.impl.services.useradmin.extension;

import java.io.FileDescriptor;
import java.lang.reflect.Constructor;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.security.Permission;

/**
 * SecurityManager that delegates its checks to a wrapped manager and is extended in order to:
 * 1. override getThreadGroup
 * 2. skip the declared members access check when the caller is loaded by the
 *    same class loader as the accessed class.
 */
public final class PSecurityManager extends SecurityManager {
	/**
	 * Object whose public no-argument `getThreadGroup` method is invoked reflectively while `sl`
	 * is null; a non-null result is cast to ThreadGroup.
	 */
	private Object threadGroupProvider;
	private Class threadGroupProviderClass;
	
	/**
	 * Wrapped manager; when null, every forwarded check passes and `checkTopLevelWindow` returns
	 * true.
	 */
	SecurityManager sm;
	/**
	 * Login object asked for the thread group while non-null; `setThreadGroupProvider` sets it to
	 * null so the provider takes over.
	 */
	XSimpleLogin sl;

	public PSecurityManager(SecurityManager sm, XSimpleLogin sl) {
		this.sm = sm;
		this.sl = sl;
	}
	
	/**
	 * Must run before `getThreadGroup` relies on the provider, since it fills the provider class
	 * and the empty argument arrays used by the reflective call. A null argument throws
	 * NullPointerException at `getClass`, after the provider field is already set.
	 */
	public void setThreadGroupProvider(Object threadGroupProvider) {
		this.threadGroupProvider = threadGroupProvider;
		this.threadGroupProviderClass = threadGroupProvider.getClass();
		sl = null;
		
		// The empty arrays are static, so the first call on any instance creates them for all.
		if (NO_ARG_TYPES == null) {
			NO_ARG_TYPES = new Class[0];
			NO_ARGS = new Object[0];
		}
	}

	public void checkAccept(String host, int port) {
		if (sm != null) {
			sm.checkAccept(host, port);
		}
	}

	public void checkAccess(Thread thread) {
		if (sm != null) {
			sm.checkAccess(thread);
		}
	}

	public void checkAccess(ThreadGroup threadgroup) {
		if (sm != null) {
			sm.checkAccess(threadgroup);
		}
	}

	public void checkConnect(String host, int port) {
		if (sm != null) {
			sm.checkConnect(host, port);
		}
	}

	public void checkConnect(String host, int port, Object context) {
		if (sm != null) {
			sm.checkConnect(host, port, context);
		}
	}

	public void checkCreateClassLoader() {
		if (sm != null) {
			sm.checkCreateClassLoader();
		}
	}

	public void checkDelete(String file) {
		if (sm != null) {
			sm.checkDelete(file);
		}
	}

	public void checkExec(String cmd) {
		if (sm != null) {
			sm.checkExec(cmd);
		}
	}

	public void checkExit(int status) {
		if (sm != null) {
			sm.checkExit(status);
		}
	}

	public void checkLink(String lib) {
		if (sm != null) {
			sm.checkLink(lib);
		}
	}

	public void checkListen(int port) {
		if (sm != null) {
			sm.checkListen(port);
		}
	}

	/**
	 * Public member access is not checked. Declared member access is checked
	 * (as "accessDeclaredMembers") only when the caller is not loaded by the
	 * class loader of the accessed class.
	 */
	public void checkMemberAccess(Class clazz, int which) {
		if (clazz == null)
			throw new NullPointerException("class can't be null");

		// Only non-public queries such as `Member.DECLARED` go further.
		if (which == Member.PUBLIC) {
			return;
		}

		Class[] stack = getClassContext();

		// If the stack holds fewer than four frames, or the loaders differ, the permission check
		// below runs.
		if ((stack.length >= 4)
				&& (stack[3].getClassLoader() == clazz.getClassLoader())) {
			return;
		}

		// Once building the permission has failed, this branch is skipped and declared-member
		// access is allowed without a check.
		if (sm != null && !donotInvokeMore) {
			// the permission is created reflectively once and cached
			if (accessDeclaredMembersPermission == null) {
				try {
					Class rpClazz = Class.forName("java.lang.RuntimePermission");

					if (rpClazz == null)
						return;

					Constructor constructor = rpClazz
							.getConstructor(new Class[] { String.class });

					if (constructor == null)
						return;

					accessDeclaredMembersPermission = constructor
							.newInstance(new Object[] { "accessDeclaredMembers" });
				} catch (Exception exc) {
					// Any failure to find the class or constructor or to instantiate it ends up
					// here and allows this request too.
					donotInvokeMore = true;
					return;
				}
			}

			// Goes through this class's `checkPermission`, which passes the permission on to `sm`.
			checkPermission((Permission) accessDeclaredMembersPermission);
		}
	}

	public void checkMulticast(InetAddress inetaddress) {
		if (sm != null) {
			sm.checkMulticast(inetaddress);
		}
	}

	public void checkMulticast(InetAddress inetaddress, byte ttl) {
		if (sm != null) {
			sm.checkMulticast(inetaddress, ttl);
		}
	}

	public void checkPackageAccess(String pkg) {
		if (sm != null) {
			sm.checkPackageAccess(pkg);
		}
	}

	public void checkPackageDefinition(String pkg) {
		if (sm != null) {
			sm.checkPackageDefinition(pkg);
		}
	}

	public void checkPermission(Permission permission) {
		if (sm != null) {
			sm.checkPermission(permission);
		}
	}

	public void checkPermission(Permission permission, Object context) {
		if (sm != null) {
			sm.checkPermission(permission, context);
		}
	}

	public void checkPrintJobAccess() {
		if (sm != null) {
			sm.checkPrintJobAccess();
		}
	}

	public void checkPropertiesAccess() {
		if (sm != null) {
			sm.checkPropertiesAccess();
		}
	}

	public void checkPropertyAccess(String key) {
		if (sm != null) {
			sm.checkPropertyAccess(key);
		}
	}

	public void checkRead(FileDescriptor filedescriptor) {
		if (sm != null) {
			sm.checkRead(filedescriptor);
		}
	}

	public void checkRead(String file) {
		if (sm != null) {
			sm.checkRead(file);
		}
	}

	public void checkRead(String file, Object context) {
		if (sm != null) {
			sm.checkRead(file, context);
		}
	}

	public void checkSecurityAccess(String target) {
		if (sm != null) {
			sm.checkSecurityAccess(target);
		}
	}

	public void checkSetFactory() {
		if (sm != null) {
			sm.checkSetFactory();
		}
	}

	public void checkAwtEventQueueAccess() {
		if (sm != null) {
			sm.checkAwtEventQueueAccess();
		}
	}

	public void checkSystemClipboardAccess() {
		if (sm != null) {
			sm.checkSystemClipboardAccess();
		}
	}

	public boolean checkTopLevelWindow(Object window) {
		return sm != null ? sm.checkTopLevelWindow(window) : true;
	}

	public void checkWrite(FileDescriptor filedescriptor) {
		if (sm != null) {
			sm.checkWrite(filedescriptor);
		}
	}

	public void checkWrite(String file) {
		if (sm != null) {
			sm.checkWrite(file);
		}
	}

	/**
	 * Decides the group new threads are placed in by default.
	 */
	public ThreadGroup getThreadGroup() {
		Thread current = Thread.currentThread();
		ThreadGroup thGroup = current.getThreadGroup();
		String className = thGroup.getClass().getName();
		
		// Matching by class name means subclasses of PThreadGroup do not match, but a PThreadGroup
		// loaded by another class loader does.
		if (className.equals(COM_ZALNOREN_MBS_IMPL_SERVICES_USERADMIN_EXTENSION_PTHREADGROUP)) {			
			return thGroup;
		}
		// without a login instance the group is obtained from the provider
		XSimpleLogin sl = this.sl;
		if (sl == null) {
			try {
				// The method is looked up again on every call.
				Method m = threadGroupProviderClass.getMethod("getThreadGroup", NO_ARG_TYPES);
		   	    Object o = m.invoke(threadGroupProvider, NO_ARGS);
		   	    // A null provider result falls back to `sm`'s group, or to the default
		   	    // SecurityManager result, the current thread's group, when there is no `sm`.
		   	    if (o == null) {
		  	       if (sm == null) {
		   	          thGroup = super.getThreadGroup();
		   	       } else {
		   	          thGroup = sm.getThreadGroup();
		   	       }
		         } else {
		        	thGroup = (ThreadGroup)o; 
		         }
			} catch (Throwable t) {}			   
			return thGroup;
		} else {
			return sl.getThreadGroup();
		}
	}

	// defaultimpl
	protected boolean assessTrust(Object[] signers) {
		// Reports every signer set as trusted, including null or empty arrays.
		return true;
	}
	
	// constants
	private static final String COM_ZALNOREN_MBS_IMPL_SERVICES_USERADMIN_EXTENSION_PTHREADGROUP = "com.zalnoren.mbs.impl.services.useradmin.extension.PThreadGroup";
	
	//fields
	static Class[] NO_ARG_TYPES;
	static Object[] NO_ARGS;
	
	//static fields
	private static Object accessDeclaredMembersPermission;
	/**
	 * Static, so one failed construction disables the declared-member check in every instance.
	 */
	private static boolean donotInvokeMore = false;
}
