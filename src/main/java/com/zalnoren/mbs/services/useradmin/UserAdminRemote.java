/*
 * Declares remote user administration by role name: creating, listing and removing users and
 * groups, managing basic and required group members, changing passwords, and reading or editing
 * role properties. Roles are identified by name strings rather than Role objects, and most
 * mutators report their outcome as a boolean.
 */
package com.zalnoren.mbs.services.useradmin;

import java.util.Dictionary;

import org.osgi.service.useradmin.Role;

public interface UserAdminRemote {
	//roles/
	public boolean removeRole(String roleName);	
	public Role    createUser(String username);
	public Role    createGroup(String groupname);	
	public Role[] getUsers();
	public Role[] getGroups();	
	public Role getRole(String name);
	
	//group operations
	public boolean addBasicMember(String memberName, String groupName);		
	public boolean addRequiredMember(String memberName, String groupName);	
	
	public Role[] getBasicMembers(String groupName);
    public Role[] getRequiredMembers(String groupName);
    	
	public boolean removeMember(String roleName, String groupName);

	public String[] getMemberships(String username);
    public String[] getMembers(String groupName);
    
    //user operations
    public boolean changePassword(String username, byte[] pass);
    public boolean changePassword(String username, String pass);
    	
    //properties read/write
	public Dictionary getProperties(String roleName);
	public Object putProperty(String roleName, String key, Object value);
	public Object removeProperty(String roleName, String key);
}
