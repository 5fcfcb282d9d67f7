package com.zalnoren.mbs.impl.services.useradmin.extension;

import com.zalnoren.mbs.services.useradmin.Authorization;
import com.zalnoren.mbs.services.useradmin.SimpleLogin;
import com.zalnoren.mbs.services.useradmin.UserAdminRemote;
import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.pcommands.PluggableCommands;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.ref.Log;

import java.lang.reflect.Method;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceFactory;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.useradmin.Group;
import org.osgi.service.useradmin.Role;
import org.osgi.service.useradmin.User;
import org.osgi.service.useradmin.UserAdmin;

public final class XSimpleLogin implements SimpleLogin, BundleActivator,
		ServiceListener, UserAdminRemote {

	/**
	 * Bundle log. If the debug flag is set, the implementation
	 * logs a number of debug messages.
	 */
	static Log log;
	static boolean debug = false;

	/**
	 * Property holding the initial admin account name.
	 */
	private static final String MBS_USERADMIN_DEFAULT_USERNAME = "mbs.useradmin.default.username";
    
	/**
	 * SecurityManager enabling constant
	 */
	private static final String MBS_SM = "mbs.sm";

	/**
	 * Property holding the initial admin password hash.
	 */
	private static final String MBS_USERADMIN_DEFAULT_PASSWORD = "mbs.useradmin.default.password";    

	/**
	 * Empty password hash - used if anonymous user is enabled. 
	 */
	private static final byte[] EMPTY_HASH = new byte[] {
		-38, 57, -93, -18, 94, 107, 75, 13, 50, 85, -65, -17, -107, 96, 24,
		-112, -81, -40, 7, 9
	};

	/**
	 * Hashed admin user password used when no other value is provided.
	 */
	private static final byte[] ADMIN_HASH = new byte[] {
		-48, 51, -30, 42, -29, 72, -82, -75, 102, 15, -62, 20, 10, -20, 53,
		-123, 12, 77, -87, -105
	};

	/**
	 * Enables automatic association of a new authorization with the current thread.
	 */
	private static final String MBS_USERADMIN_AUTOMATIC = "mbs.useradmin.automatic";

	/**
	 * Allows login when no UserAdmin service is available.
	 */
	private static final String MBS_USERADMIN_ANONYMOUSCONNECT = "mbs.useradmin.anonymousConnect";

	/**
	 * Names of predefined roles.
	 */
	private static final String ADMINISTRATION_GROUP = "administration";
	private static final String ADMIN_USER = "admin";
	private static final String ANONYMOUS_USER = "anonymous";

	/**
	 * Flag used when new authorization object is assosiated to
	 * the current thread - used for autmatic cleanup.
	 */
	private boolean newAdded = false;

	/**
	 * Number of stages CLEAN -> START(2) -> SET(3)
	 */
	private int securityManagerStage = 0;

	private BundleContext bc;

	// Maps threads or other objects to authorization objects
	private Hashtable threads; 
	private Hashtable handlemap;


	// References and the service registration object for UserAdmin & SimpleLogin.
	private ServiceReference uaSRef;
	private ServiceRegistration slSReg;
	private ServiceRegistration pcSReg;

	// Reference for the class responsible for managing the PluggableCommands extra functionality
	private UAPluggableCommands uapc;

	// The registered instance of UserAdmin
	private UserAdmin ua;

	/**
	 * Length of the hash used for passwords - SHA(160)
	 */
	private static final int HASH_LENGTH = 20;

	public Authorization login(String username, String password)
	throws Exception {
		if(debug)
		log.debug(NLS.fmt(
			"[User Admin SimpleLogin] Login: Name: {0} Pass:{1}",
			username,
			"***"), null);

		return login(username, "password", password);
	}

	public Authorization login(String username, String algorithm, Object credential)
	throws Exception {
		if(algorithm == null)
			throw new NullPointerException("algorithm is null");
		if(credential == null)
			throw new NullPointerException("credential is null");

		if(algorithm.equals("SHA1") && credential instanceof byte[]
				&& ((byte[])credential).length != HASH_LENGTH) {
			throw new IllegalArgumentException("incorrect length or type of hash for SHA1");
		}

		if(debug)
		log.debug(NLS.fmt("[User Admin SimpleLogin] Login: Name: {0} Algo:{1} Cred: {2}",
											username,
											algorithm,
											"***"), null);

		Authorization newAuthorization = new XAuthorization(this, login0(username,
																		 algorithm,
																		 credential),
																		 username,
																		 algorithm,
																		 credential);
		boolean setAuth = PropertyUtils.getBoolean(bc, MBS_USERADMIN_AUTOMATIC);

		if (setAuth) {
			setAuthorization(Thread.currentThread(), newAuthorization);
		}

		return newAuthorization;
	}

	org.osgi.service.useradmin.Authorization login0(String userName,
			String authType, Object password) throws Exception {
		return login1(userName, authType, password);
	}

		private org.osgi.service.useradmin.Authorization login1(
				String userName, String authType, Object password)
				throws Exception {

			UserAdmin ua = this.ua;

			if (ua == null) { // No UserAdmin - connect automatically if allowed

				boolean anonymous = PropertyUtils.getBoolean(bc, MBS_USERADMIN_ANONYMOUSCONNECT);
				if (anonymous)
					return null;

				String message = "UserAdmin service not available"; 
				log.warning(NLS.fmt(
						"[User Admin SimpleLogin] Fail to login the user: {0} Reason: {1}", 
						userName, 
						message), 
						null);
				throw new Exception(message);
			}			
			
			boolean anon = false;  
			boolean ok = false;

			User user = null;

			if (userName != null && userName.length() > 0) {
				Role role = ua.getRole(userName);
				if (role != null && role.getType() == Role.USER) {
					user = (User) role;
					ok = user.hasCredential(authType, password);
				}
			} else { // Anonymous user				
				anon = true;				
				ok = true;
			}

			if (!ok) {
				String message = "Wrong username or password!";
				log.warning(NLS
						.fmt(
								"[User Admin SimpleLogin] Fail to login the user: {0} Reason: {1}",
								anon?ANONYMOUS_USER:userName, 
								message),
								null);
				throw new Exception(message);
			}

			if (debug)
				log.debug(NLS.fmt(
						"[User Admin SimpleLogin] Successful login for user: {0}",
						anon?ANONYMOUS_USER:userName), null);						

			return ua.getAuthorization(user);
		}

	public void start(BundleContext bc) throws BundleException {
		this.bc = bc;
		log = new Log(bc, false);

		if (PropertyUtils.getBoolean(bc, "mbs.xuseradmin.debug.onconsole"))
			log.setPrintLevel(4);
		log.setLogLevel((debug = PropertyUtils.getBoolean(bc, "mbs.xuseradmin.debug"))?4:3);

		if(PropertyUtils.getBoolean(bc, "mbs.xuseradmin.sm")) {
			securityManagerStage = 1;
			String mbs_sm = PropertyUtils.getProperty(bc, MBS_SM, "true"); //$NON-NLS-1$

			if(mbs_sm != null && mbs_sm.equalsIgnoreCase("false")) { //$NON-NLS-1$
				securityManagerStage = 2;
				setSecurityManager();
			}
		}					

		try {
			slSReg = bc.registerService(new String[] {
				SimpleLogin.class.getName(), UserAdminRemote.class.getName()},
					this,
					null);

			uaSRef = bc
					.getServiceReference(UserAdmin.class.getName());
		
			if (uaSRef != null) {
				ua = (UserAdmin) bc.getService(uaSRef);
				if (ua != null)
					setDefaults();
			}
			Hashtable props = new Hashtable(3, 1.0f);
			props.put("group", "ua");
			props.put("description", "Holds the commands of the UserAdmin Bundle");

			PluggableServiceFactory serviceFactory = new PluggableServiceFactory();
			
			pcSReg = bc.registerService(
					PluggableCommands.class.getName(),
					serviceFactory,
					props);

			bc.addServiceListener(this, 
					"(" + org.osgi.framework.Constants.OBJECTCLASS + "=" + 
					UserAdmin.class.getName() + ')');		
		} catch (Exception exc) {
			log.error(NLS.fmt("[User Admin SimpleLogin] Fail to start the bundle. Reason: {0}", exc.getMessage()), exc);
			throw new BundleException(exc.toString());
		}
	}

	public void stop(BundleContext bc) {
		removePSecurityManager();
		bc.removeServiceListener(this);
		if (uaSRef != null)
			bc.ungetService(uaSRef);
		slSReg.unregister();
		if (pcSReg != null) {
			pcSReg.unregister();
		}
		uapc = null;
		log.close();
		log = null;
		slSReg = null;
		uaSRef = null;
		bc = null;
	}

	public synchronized void serviceChanged(ServiceEvent se) {
		ServiceReference sr = se.getServiceReference();
		switch (se.getType()) {
		case ServiceEvent.REGISTERED:
			if (uaSRef == null) {
				ua = (UserAdmin) bc.getService(sr);
				uaSRef = sr;

				setDefaults();
			}

			if (uapc != null) {
				ServiceReference uasr = uapc.getUserAdminServiceReference();
				if (uasr == null) {
					UserAdmin uadmin = (UserAdmin) bc.getService(sr);
					uapc.setUserAdmin(uadmin, sr);
				}
			}			

			break;

		case ServiceEvent.UNREGISTERING:			
			if (sr.equals(uaSRef)) {				
				bc.ungetService(uaSRef);
				uaSRef = null;
				ua = null;				

				ServiceReference newRef = bc
						.getServiceReference(UserAdmin.class.getName());
				
				if (newRef != null) {
					UserAdmin ua = (UserAdmin) bc.getService(newRef);					

					if (ua != null) {
						this.ua = ua;
						uaSRef = newRef;
					}
				}
			}
		
			if( uapc != null && uapc.isUASetted() ) {

				if (uapc.getUserAdminServiceReference().equals(sr)) {
					bc.ungetService(uapc.getUserAdminServiceReference());
					if (ua != null) {
						uapc.setUserAdmin((UserAdmin) bc.getService(this.uaSRef), this.uaSRef);						
					}
					else{
						uapc.setUserAdmin(null, null);
					}
				}
			}
			break;
		}

	}

	public Authorization setAuthorization(Object handle, Authorization authoObject) {
		if(debug)
			log.debug(NLS.fmt(
				"[User Admin SimpleLogin] Setting authorization: Handle: {0} Auth:{1}",
				handle,
				authoObject), null);

		if (newAdded) {
			clean(false);
		}
		if (authoObject != null && authoObject instanceof XAuthorization == false)
			throw new IllegalArgumentException("bad authoObject");

		if (authoObject != null && ((XAuthorization)authoObject).valid == false)
			throw new IllegalArgumentException("bad authoObject");

		XAuthorization result = null;

		synchronized (this) {

			if (handle == null) { // Setting authorization for the ThreadGroup
				handle = Thread.currentThread();
			} else if (handle instanceof Thread == false) {				
				if (authoObject != null) {
					if (handlemap == null)
						handlemap = new Hashtable(2);
					result = (XAuthorization) handlemap.put(handle, authoObject);
					newAdded = true;
				} else if (handlemap != null) {
					result = (XAuthorization) handlemap.remove(handle);
					if (handlemap.size() == 0)
						handlemap = null;
				}
				return result == null?null:((result.valid)?result:null);
			}

			Thread current = (Thread) handle;
			ThreadGroup parent = current.getThreadGroup();
			int oldmapping = 0;
			if (threads != null) {
				result = (XAuthorization) threads.get(handle);
				oldmapping = 1;
			}
			if (result == null && parent instanceof PThreadGroup) {
				result = ((PThreadGroup) parent).authorizationObject;
				if (result != null)
					oldmapping = 2;
			}
			if (authoObject != null) {
				if(securityManagerStage == 2) {
					securityManagerStage = 3;
					setSecurityManager();
				}
				if (result != authoObject) {
					if (threads == null)
						threads = new Hashtable(2);
					threads.put(handle, authoObject);
					newAdded = true;
				}
			} else {
				switch (oldmapping) {
				case 1:
					threads.remove(handle);
					if (parent instanceof PThreadGroup == false) {
						break;
					}
					//else ThreadGroup must be checked. no break for this!!! 
				case 2:
					if (parent.activeCount() <= 1) {
						((PThreadGroup) parent).authorizationObject = null;
					} else {
						if (threads == null)
							threads = new Hashtable(2);
						threads.put(handle, XAuthorization.NULL_AUTH);
					}
				}
			}
		return (result == null || result == XAuthorization.NULL_AUTH)?null:((result.valid)?result:null);		
		}

	}

	public Authorization getAuthorization(Object handle) {
	
		if(newAdded){
			clean(true);
		}
		XAuthorization result = null;

		if(debug)
			log.debug(NLS.fmt(
				"[User Admin SimpleLogin] Returning authorization: Handle: {0}",
				handle), null);

		if (handle == null) {
			handle = Thread.currentThread();
		} else if (handle instanceof Thread == false) {		
			Hashtable handlemap = this.handlemap;
			if (handlemap != null) {
				result = (XAuthorization) handlemap.get(handle);
			}
			return (result != null && result.valid) ? result : null;
		}
		
		Hashtable threads = this.threads;
		if (threads != null)
			result = (XAuthorization) threads.get(handle);
		if (result != null) {
			if (result == XAuthorization.NULL_AUTH)
				return null;
		} else {
			ThreadGroup tg = ((Thread) handle).getThreadGroup();
			if (tg instanceof PThreadGroup) {
				result = ((PThreadGroup) tg).authorizationObject;
			}
		}
		return result == null?null:((result.valid)?result:null);
	}
	public ThreadGroup getThreadGroup() {
		Thread current = Thread.currentThread();
		XAuthorization xautho = null;
		Hashtable threads = this.threads;
		if(threads != null) {
			xautho = ((XAuthorization)threads.get(current));
		}
		if (xautho != null) {			
			return  (xautho != XAuthorization.NULL_AUTH && xautho.valid) ? xautho.getGroup() : null;
		}
		ThreadGroup tg = current.getThreadGroup();
		if (tg instanceof PThreadGroup) {
			xautho = ((PThreadGroup) tg).authorizationObject;
			if (xautho != null) {
				if(xautho.valid){
						return tg;
				}
			}
		}
		return null;
	}	

	/**
	 * Restores the previous SecurityManager if the custom one is installed
	 */
	private void removePSecurityManager() {
	  if(securityManagerStage != 3)
		return;
	
	  try {
		Object sm = System.getSecurityManager();
		if(sm == this.sm) {
			System.setSecurityManager(this.sm.sm);
			    if(debug)
					log.debug(NLS.fmt("[User Admin SimpleLogin] Old Security Manager ({0}) restored.", this.sm.sm), null);
		} else {
			    if(debug)
					log.debug("[User Admin SimpleLogin] There is no PSecurity Manager installed.", null);
		}
	  } catch(Throwable thr) {
			log.error("[SimpleLogin] Unable to restore the old Security Manager.", thr);
	  }
	}
	
	/**
	 * Checks what the current SecurityManager is and replaces it with the custom one
	 */
	PSecurityManager sm;
	private void setSecurityManager() {
		
		SecurityManager sm = System.getSecurityManager();
		if(debug)			
			log.debug(NLS.fmt("[User Admin SimpleLogin] Old Security Manager is: {0}", (sm != null)?sm.toString():"NONE"), null);
	
		if(sm == null || !sm.getClass().getName().equals("com.zalnoren.mbs.impl.services.useradmin.extension.PSecurityManager")) {
						
			this.sm = new PSecurityManager(sm, this);		
			System.setSecurityManager(this.sm);
						
			if(debug)
				log.debug(NLS.fmt("[User Admin SimpleLogin] Old Security Manager ({0}) successfuly replaced with the new one: {1}", sm, this.sm), null);
			securityManagerStage = 3;
		} else {
			try {
				Method method = sm.getClass().getMethod("setThreadGroupProvider", new Class[] {Object.class});
				method.invoke(sm, new Object[] {this});
	
			  securityManagerStage = 3;
			} catch(Exception exc) {
				log.error("[User Admin SimpleLogin] Error occurred while setting SecurityManager!", exc);
			}		
		}
	}

	/**
	 * Cleans up the internal associations for dead threads, invalid
	 * authorizations and unused maps
	 */
	synchronized void clean(boolean clear){
		Vector toRemove = null;
		boolean remove = false;
		int size;
		
		if(threads != null){
			for( Enumeration e = threads.keys(); e.hasMoreElements(); ) {
				Thread th = (Thread)e.nextElement();
				if(!th.isAlive()) {
					remove = true;
				} else {
					XAuthorization xautho = (XAuthorization)threads.get(th);
					remove = !xautho.valid || (xautho == XAuthorization.NULL_AUTH && th.getThreadGroup().activeCount() <= 1);
				}
	
				if(remove) {
					if(toRemove == null)
						toRemove = new Vector(3,2);
					toRemove.addElement(th);
					remove = false;
				}
			}
		}
	
		if(toRemove != null) { // need to remove some legacy elements
			if((size = toRemove.size()) == threads.size()) {
				if(clear)
					threads = null;
				else 
					threads.clear();
			} else {			
				for(int i = 0; i < toRemove.size(); i++) {
					threads.remove(toRemove.elementAt(i));
				}
			}
			toRemove = null;
		}
	
		if(handlemap != null) {
			for(Enumeration e = handlemap.keys(); e.hasMoreElements(); ) {
				Object key = e.nextElement();
	
				XAuthorization xautho = (XAuthorization)handlemap.get(key);
				if(!xautho.valid) {
					if(toRemove == null)
						toRemove = new Vector(3,2);
					toRemove.addElement(key);
				}
			}
	
			if(toRemove != null) {
				if((size = toRemove.size()) == handlemap.size()) {
					if(clear) {
						handlemap = null;
					} else {
						handlemap.clear();
					}
				} else {
					for(int i = 0; i < toRemove.size();) {
						handlemap.remove(toRemove.elementAt(i++));
					}
				}				
			}
		}
	
		newAdded = (threads == handlemap);
	}
	
	protected void setDefaults() {
		Dictionary dict = null;

// Admin account settings
		String adminUsername = PropertyUtils.getProperty(bc, MBS_USERADMIN_DEFAULT_USERNAME, ADMIN_USER);
		String adminPassword = PropertyUtils.getProperty(bc, MBS_USERADMIN_DEFAULT_PASSWORD, null);
		
// Ensure the administration group exists
		Role administration = ua.getRole(ADMINISTRATION_GROUP);
		if (administration == null) {
			administration = ua.createRole(ADMINISTRATION_GROUP, Role.GROUP);
		} else if (administration.getType() != Role.GROUP) {
			ua.removeRole(ADMINISTRATION_GROUP); // Cleanup
			administration = ua.createRole(ADMINISTRATION_GROUP, Role.GROUP);
		}
		
// Create users if needed
		Role user = null;
		
		boolean createAnonymous = PropertyUtils.getBoolean(bc, "mbs.useradmin.createAnonymous");
		if(createAnonymous){
			user = ua.getRole(ANONYMOUS_USER);
			if(user != null && user.getType() != Role.USER){
				ua.removeRole(ANONYMOUS_USER); // Cleanup
				user = null;
			}
			if (user == null)
				user = ua.createRole(ANONYMOUS_USER, Role.USER);
			
			if (user != null) {
				dict = user.getProperties();				
				if (dict.get("username") == null)
					dict.put("username", ANONYMOUS_USER);
				
				dict = ((User)user).getCredentials();
				if (dict.get("SHA1") == null)
					dict.put("SHA1", EMPTY_HASH);
			}
		}

		String createAdmin = PropertyUtils.getProperty(bc, "mbs.useradmin.createAdmin", "true");
		if(!"false".equals(createAdmin)) {
			user = ua.getRole(adminUsername);
			if(user != null && user.getType() != Role.USER){
				ua.removeRole(adminUsername); // Cleanup
				user = null;
			}
			if (user == null)
				user = ua.createRole(adminUsername, Role.USER);

			if (user != null) {

				//Put the default properties
				dict = user.getProperties();
				if (dict.get("username") == null)
					dict.put("username", adminUsername);
				
				//Put the "original" password hash or set it to a configured value
				dict = ((User)user).getCredentials();			
				if (dict.get("SHA1") == null){
					byte[] hash = ADMIN_HASH;
	
					//Get a custom password
					if (adminPassword != null)
						hash = toByteArray(adminPassword);
	
					//If the password conversion failed, use the default
					if (hash == null)
						hash = ADMIN_HASH;
	
					dict.put("SHA1", hash);
				}
	
				//Add admin to group administration
				((Group)administration).addMember(user);
			}
		}
	}

	/**
	 * Creates new user with the default properties: 
	 * property username with value the new name of the user
	 * @param name
	 * @return A <code>null</code> value if there is a role with such name already created, otherwise new instance of <code>User</code>
	 */
	public Role createUser(String name) {
		hasUserAdminRegistered();
		//create user.
		Role role = ua.createRole(name, Role.USER);
		if (role == null) {
			return null;
		}

		//put the default properties
		Dictionary props = role.getProperties();
		props.put("username", name);
		return role;
	}

	/**
	 * Creates new group. If it was created before, no new group will be created
	 * @param name
	 * @return <code>null</code> if a role with this name already exists, otherwise the new group. 
	 */
	public Role createGroup(String name) {
		hasUserAdminRegistered();

		return ua.createRole(name, Role.GROUP);
	}
	
	/**
	 * Removes the role 
	 * @param name The name of the role to be removed. If the name is incorrect(a role with such name doesn't exist), <code>false</code> will be returned
	 * @return If the role was removed returns true, otherwise false. 
	 */
	public boolean removeRole(String name) {		
		hasUserAdminRegistered();
		return ua.removeRole(name);
	}

	public Role getRole(String name) {
		hasUserAdminRegistered();
		return ua.getRole(name);
	}

	public Role[] getUsers() {
		hasUserAdminRegistered();
		
		Role[] allRoles = null;

		try {
			allRoles = ua.getRoles(null);
		}
		catch (InvalidSyntaxException e) {
		}

		if (allRoles == null)
			return null;
				
		int numUsers = 0;
		for (int i = 0; i < allRoles.length; i++) {
			if (allRoles[i].getType() == Role.USER)
				numUsers++;
		}
		
		Role[] users = new Role[numUsers];
		int j = 0;
		for (int i = 0; i < allRoles.length; i++) {
			if (allRoles[i].getType() == Role.USER)
				users[j++] = allRoles[i];
		}
					
		return users;
	}

	public Role[] getGroups() {
		hasUserAdminRegistered();
		
		Role[] allRoles = null;

		try {
			allRoles = ua.getRoles(null);
		}
		catch (InvalidSyntaxException e) {
		}

		if (allRoles == null)
			return null;
				
		int numGroups = 0;
		for (int i = 0; i < allRoles.length; i++) {
			if (allRoles[i].getType() == Role.GROUP)
				numGroups++;
		}
		
		Role[] groups = new Role[numGroups];
		int j = 0;
		for (int i = 0; i < allRoles.length; i++) {
			if (allRoles[i].getType() == Role.GROUP)
				groups[j++] = allRoles[i];
		}
		
		return groups;
	}
	
	/**
	 * Adds a basic member of the group
	 * @param group 
	 * @param roleName
	 * @return true if the role is successfully added to the group, otherwise false
	 */
	public boolean addBasicMember(String roleName, String group) {
		hasUserAdminRegistered();
		
		try {
			Group gr = (Group)ua.getRole(group);
			Role role = ua.getRole(roleName);
			return gr.addMember(role);
		} catch (Exception cce) {
			return false;
		}
	}
	
	/**
	 * Adds a required member of the group
	 * @param group 
	 * @param roleName
	 * @return true if the role is successfully added to the group, otherwise false
	 */
	public boolean addRequiredMember(String roleName, String group){
		hasUserAdminRegistered();
		
		try {
			Group gr = (Group)ua.getRole(group);
			Role role = ua.getRole(roleName);
			return gr.addRequiredMember(role);
		} catch (Exception cce) {
			return false;
		}
	}

	public Role[] getBasicMembers(String group) {
		hasUserAdminRegistered();
		
		try {
			Group gr = (Group)ua.getRole(group);
			Role[] members = gr.getMembers();
			if (members == null || members.length == 0)
				return null;
			else
				return members;
		} catch (Exception cce) {
			return null;
		}
	}
	
	public Role[] getRequiredMembers(String group) {
		hasUserAdminRegistered();
		
		try {
			Group gr = (Group)ua.getRole(group);
			Role[] members = gr.getRequiredMembers();
			if (members == null || members.length == 0)
				return null;
			else
				return members;
		} catch (Exception cce) {
			return null;
		}
	}
	
	/**
	 * Removes the member with role that has specified name
	 * @param group
	 * @param roleName
	 * @return <code>true</code> if the member has been removed. 
	 */
	public boolean removeMember(String roleName, String group) {		
		hasUserAdminRegistered();
		
		try {
			Group gr = (Group)ua.getRole(group);
			Role role = ua.getRole(roleName);
			return gr.removeMember(role);
		} catch (Exception cce) {
			return false;
		}
	}

	public String[] getMemberships(String userName) {
		hasUserAdminRegistered();
		
		try {
			User user = ua.getUser("username", userName);			
			if (user == null)
				return null;
			
			return ua.getAuthorization(user).getRoles();
		} catch (Exception exc) {
			return null;
		}
	}

	public String[] getMembers(String groupName) {		
		hasUserAdminRegistered();
		
		Role[] basic = getBasicMembers(groupName);
		Role[] required = getRequiredMembers(groupName);
		int numBasic = (basic == null) ? 0 : basic.length;
		int numRequired = (required == null) ? 0 : required.length;
		if (numBasic + numRequired == 0)
			return null;

		String[] names = new String[numBasic + numRequired];
		for (int i = 0; i < numBasic; i++)
			names[i] = basic[i].getName();
		for (int i = 0; i < numRequired; i++)
			names[numBasic + i] = required[i].getName();
		return names;
	}

	public boolean changePassword(String userName, String newPassword) {
		hasUserAdminRegistered();
		
		if (newPassword == null)
			throw new NullPointerException("newPassword is null");
		
		try {
			User usr = (User)ua.getRole(userName);
			if (usr.getType() != Role.USER)
				return false;
			
			Dictionary creds = usr.getCredentials();
			creds.put("password", newPassword);
			
			return true;
		} catch (Exception exc) {
			return false;
		} 
	}

	public boolean changePassword(String userName, byte[] newPassword) {
		hasUserAdminRegistered();
		
		if (newPassword == null)
			throw new NullPointerException("newPassword is null");
		if (newPassword.length != HASH_LENGTH)
			throw new IllegalArgumentException();
		
		try {
			User usr = (User)ua.getRole(userName);
			if (usr.getType() != User.USER)
				return false;
			
			Dictionary creds = usr.getCredentials();
			creds.put("SHA1", newPassword);
			
			return true;
		} catch (Exception exc) {
			return false;
		} 
	}
	
	/**
	 * Returns the properties of the user or group
	 * @param roleName name of the user or group
	 * @return role properties
	 */
	public Dictionary getProperties(String roleName) {		
		hasUserAdminRegistered();
		
		Role role = ua.getRole(roleName);
		if (role == null)
			return null;
		else
			return role.getProperties();
	}
	
	/**
	 * Adds new property or change existed with specified key 
	 * @param key Key of the property 
	 * @param value Value of the property
	 * @param roleName name of the user or group
	 * @return the previous value
	 */
	public Object putProperty(String roleName, String key, Object value) {		
		hasUserAdminRegistered();
		
		Role role = ua.getRole(roleName);
		return role.getProperties().put(key, value);
	}	

	/**
	 * Removes property with given key and role name
	 * @param roleName name of the user or group
	 * @param key
	 * @return removed value or <code>null</code>.
	 */
	public Object removeProperty(String roleName, String key) {		
		hasUserAdminRegistered();
		
		Role role = ua.getRole(roleName);
		return role.getProperties().remove(key);
	}

	/**
	 * Converts hexadecimal String to byte array
	 * @param hex The string to be converted to byte array
	 */
	private byte[] toByteArray(String hex) {
		//hex is a SHA hex string
		if ("".equals(hex))
			return EMPTY_HASH;
		
		if (hex.length() != HASH_LENGTH * 2) {
			log.warning(NLS.fmt(
					"[User Admin SimpleLogin] Bad length of the admin password hash: {0} expected: {1}",
					Integer.toString(hex.length()),
					Integer.toString(HASH_LENGTH * 2)), null);			
				
				return null;
		}
		
		byte[] result = new byte[HASH_LENGTH];
		
		for (int i = 0; i < HASH_LENGTH; i++) {
			char upperNibble = hex.charAt(i * 2);
			char lowerNibble = hex.charAt(i * 2 + 1);
			
			if (upperNibble >= '0' && upperNibble <= '9') 
				result[i] = (byte)((upperNibble - '0') << 4);
			else	if (upperNibble >= 'A' && upperNibble <= 'F') 
				result[i] = (byte)(((upperNibble - 'A') + 10) << 4);
			else	if (upperNibble >= 'a' && upperNibble <= 'f') 
				result[i] = (byte)(((upperNibble - 'a') + 10) << 4);
			else {
				log.warning(NLS.fmt(
						"[User Admin SimpleLogin] Bad char in the admin password hash: {0}",
						""+upperNibble), null);
					
					return null;
			}		
			
			if (lowerNibble >= '0' && lowerNibble <= '9') 
				result[i] |= lowerNibble - '0';
			else	if (lowerNibble >= 'A' && lowerNibble <= 'F') 
				result[i] |= (lowerNibble - 'A') + 10;
			else	if (lowerNibble >= 'a' && lowerNibble <= 'f') 
				result[i] |= (lowerNibble - 'a') + 10;
			else {
				log.warning(NLS.fmt(
						"[User Admin SimpleLogin] Bad char in the admin password hash: {0}",
						""+lowerNibble), null);
					
					return null;
			}		
								
		}
		
		return result;
	}
	
	private void hasUserAdminRegistered() {
		if (ua == null)
			throw new IllegalStateException("There is no UserAdmin services registered");
	}

	public class PluggableServiceFactory implements ServiceFactory {
		public Object getService(Bundle bundle, ServiceRegistration registration) {
			if(registration != pcSReg && (pcSReg != null)) {
				return null;
			}

			if(uapc == null) {
				uapc = new UAPluggableCommands(bc);
				if (ua != null)
					uapc.setUserAdmin((UserAdmin) bc.getService(uaSRef), uaSRef);
			}

			return uapc;				
		}

		public void ungetService(Bundle bundle, ServiceRegistration registration, Object service) {			
			
		}
	}
}
