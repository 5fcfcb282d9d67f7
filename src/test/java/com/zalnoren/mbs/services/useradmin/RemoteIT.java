/*
 * Calls the UserAdminRemote service through one Host shared by all tests, created in start and
 * stopped in stop, so roles remain between tests. The tests cover creating, finding and removing
 * users and groups, basic and required membership, passwords as text or hash, and properties; one
 * also checks that every method of the interface throws IllegalStateException while the Felix
 * UserAdmin bundle is stopped.
 */
package com.zalnoren.mbs.services.useradmin;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.osgi.service.useradmin.Role;
import org.osgi.service.useradmin.User;

/** The UserAdminRemote service that the bundle registers. */
class RemoteIT {
	static Host host;
	static UserAdminRemote remote;

	@BeforeAll
	static void start() throws Exception {
		host = new Host();
		remote = host.service(UserAdminRemote.class);
	}

	@AfterAll
	static void stop() throws Exception {
		host.stop();
	}

	/**
	 * Collects names into a set, so checks do not depend on the order UserAdmin returns roles in.
	 */
	static HashSet<String> names(Role[] roles) {
		HashSet<String> names = new HashSet<>();
		for (Role role : roles) {
			names.add(role.getName());
		}
		return names;
	}

	@Test
	void roles() throws Exception {
		Role bob = remote.createUser("bob");
		assertEquals(Role.USER, bob.getType());
		assertEquals("bob", bob.getProperties().get("username"));
		// Creating a name that exists, as a user or as a group, returns null.
		assertNull(remote.createUser("bob"));
		assertEquals(Role.GROUP, remote.createGroup("staff").getType());
		assertNull(remote.createGroup("bob"));
		assertEquals(bob, remote.getRole("bob"));
		assertTrue(names(remote.getUsers()).containsAll(Arrays.asList("admin", "bob")));
		assertFalse(names(remote.getUsers()).contains("staff"));
		assertTrue(names(remote.getGroups()).containsAll(Arrays.asList("administration", "staff")));
		assertFalse(names(remote.getGroups()).contains("bob"));
		assertTrue(remote.removeRole("bob"));
		assertFalse(remote.removeRole("bob"));
		assertNull(remote.getRole("bob"));

		// With UserAdmin stopped, calls every method reflectively with "x" for each argument, or a
		// 20-byte array when the last parameter is byte[]; the IllegalStateException comes wrapped
		// in InvocationTargetException.
		host.userAdmin().stop();
		try {
			for (Method method : UserAdminRemote.class.getMethods()) {
				Object[] args = new Object[method.getParameterTypes().length];
				Arrays.fill(args, "x");
				if (args.length > 0 && method.getParameterTypes()[args.length - 1] == byte[].class) {
					args[args.length - 1] = new byte[20];
				}
				InvocationTargetException thrown = assertThrows(InvocationTargetException.class, () -> method.invoke(remote, args));
				assertEquals(IllegalStateException.class, thrown.getCause().getClass(), method.getName());
			}
		} finally {
			// Restarted in finally so the other tests sharing the host have UserAdmin again.
			host.userAdmin().start();
		}
		assertNotNull(remote.getRole("admin"));
	}

	@Test
	void membership() {
		remote.createUser("carol");
		remote.createUser("dave");
		remote.createGroup("team");
		remote.createGroup("empty");
		assertTrue(remote.addBasicMember("carol", "team"));
		assertFalse(remote.addBasicMember("carol", "team"));
		assertTrue(remote.addRequiredMember("dave", "team"));
		// The member comes first and the group second, so reversed arguments fail.
		assertFalse(remote.addBasicMember("team", "carol"));
		assertFalse(remote.addBasicMember("nobody", "team"));
		assertFalse(remote.addRequiredMember("carol", "nobody"));
		assertEquals(new HashSet<>(Arrays.asList("carol")), names(remote.getBasicMembers("team")));
		assertEquals(new HashSet<>(Arrays.asList("dave")), names(remote.getRequiredMembers("team")));
		assertArrayEquals(new String[] {"carol", "dave"}, remote.getMembers("team"));
		// getMembers gives null for an empty group, a user and an unknown name.
		assertNull(remote.getMembers("empty"));
		assertNull(remote.getMembers("carol"));
		assertNull(remote.getMembers("nobody"));
		assertNull(remote.getBasicMembers("empty"));
		assertNull(remote.getRequiredMembers("carol"));
		// A user's memberships include the user itself.
		assertEquals(Arrays.asList("carol"), Arrays.asList(remote.getMemberships("carol")));
		assertEquals(new HashSet<>(Arrays.asList("admin", "administration")), new HashSet<>(Arrays.asList(remote.getMemberships("admin"))));
		assertNull(remote.getMemberships("nobody"));
		assertTrue(remote.removeMember("carol", "team"));
		assertFalse(remote.removeMember("carol", "team"));
		assertFalse(remote.removeMember("carol", "nobody"));
		// With its only basic member removed the group returns null rather than an empty array.
		assertNull(remote.getBasicMembers("team"));
	}

	@Test
	void passwordsAndProperties() throws Exception {
		remote.createUser("erin");
		remote.createGroup("crew");
		SimpleLogin login = host.service(SimpleLogin.class);
		assertTrue(remote.changePassword("erin", "pw"));
		assertEquals("erin", login.login("erin", "pw").getName());
		byte[] hash = StartIT.sha1("pw");
		// The byte[] form stores the hash as the SHA1 credential, and it must be 20 bytes long.
		assertTrue(remote.changePassword("erin", hash));
		assertArrayEquals(hash, (byte[]) ((User) remote.getRole("erin")).getCredentials().get("SHA1"));
		assertThrows(IllegalArgumentException.class, () -> remote.changePassword("erin", new byte[19]));
		assertThrows(NullPointerException.class, () -> remote.changePassword("erin", (String) null));
		// A group and an unknown name get no password.
		assertFalse(remote.changePassword("crew", "pw"));
		assertFalse(remote.changePassword("nobody", hash));

		assertEquals("erin", remote.getProperties("erin").get("username"));
		assertNull(remote.getProperties("nobody"));
		// putProperty returns the value it replaces, null the first time, and removeProperty the
		// value it removes.
		assertNull(remote.putProperty("erin", "mail", "erin@example.org"));
		assertEquals("erin@example.org", remote.putProperty("erin", "mail", "e@example.org"));
		assertEquals("e@example.org", remote.getProperties("erin").get("mail"));
		assertEquals("e@example.org", remote.removeProperty("erin", "mail"));
		assertNull(remote.removeProperty("erin", "mail"));
	}
}
