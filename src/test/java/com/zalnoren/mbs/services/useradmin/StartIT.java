/*
 * Starts the framework with chosen properties and checks the services that the security bundle
 * registers and the default roles it creates: admin with its SHA1 hash as credential, inside the
 * administration group. start redirects System.out while a Host runs a check, then returns the
 * captured console text and the bundle's log file, so tests can see where warnings and debug lines
 * go. The properties set the admin name and hash, skip the admin, add an anonymous user and switch
 * on debug output.
 */
package com.zalnoren.mbs.services.useradmin;

import static org.junit.jupiter.api.Assertions.*;

import com.zalnoren.util.pcommands.PluggableCommands;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.osgi.framework.ServiceReference;
import org.osgi.service.useradmin.Group;
import org.osgi.service.useradmin.User;
import org.osgi.service.useradmin.UserAdmin;

/** The framework starts the bundle, which registers its services and sets the defaults. */
class StartIT {
	/**
	 * Hashes the UTF-8 bytes of the text, 20 bytes as the SHA1 credential expects.
	 */
	static byte[] sha1(String text) throws Exception {
		return MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"));
	}

	/**
	 * Two lowercase hex digits per byte, so a SHA-1 hash becomes 40 characters.
	 */
	static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	interface Check {
		void on(Host host) throws Exception;
	}

	/** Starts with the properties, runs the check and returns what was printed on the console and what the log kept. */
	static String[] start(Check check, String... properties) throws Exception {
		// Captured so console output during start can be returned; restored before the host stops.
		PrintStream console = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		Host host = null;
		try {
			host = new Host(properties);
			check.on(host);
			// The second element is log.txt from the security bundle's data area.
			return new String[] {printed.toString(),
					new String(Files.readAllBytes(host.security().getBundleContext().getDataFile("log.txt").toPath()))};
		} finally {
			System.setOut(console);
			if (host != null) {
				host.stop();
			}
		}
	}

	static Check login(String user, String password) {
		// Logs in with the SHA1 hash of the password and expects the authorization to carry the
		// user's name.
		return host -> assertEquals(user, host.service(SimpleLogin.class).login(user, "SHA1", sha1(password)).getName());
	}

	@Test
	void registersServicesAndSetsDefaults() throws Exception {
		Host host = new Host();
		try {
			assertNotNull(host.service(SimpleLogin.class));
			ServiceReference<PluggableCommands> ref = host.bc.getServiceReference(PluggableCommands.class);
			assertEquals("ua", ref.getProperty("group"));
			assertEquals("Holds the commands of the UserAdmin Bundle", ref.getProperty("description"));
			UserAdmin ua = host.service(UserAdmin.class);
			User admin = (User) ua.getRole("admin");
			assertEquals("admin", admin.getProperties().get("username"));
			assertArrayEquals(sha1("admin"), (byte[]) admin.getCredentials().get("SHA1"));
			// The admin user is the only member of administration.
			assertEquals(Arrays.asList(admin), Arrays.asList(((Group) ua.getRole("administration")).getMembers()));
			assertNull(ua.getRole("anonymous"));
			assertTrue(host.run("ua list").contains("Users:\n  admin\nGroups:\n  administration\n"));
		} finally {
			host.stop();
		}
	}

	@Test
	void takesTheAdminNameAndHashAndAddsAnonymous() throws Exception {
		// The admin is named root with the uppercase hex hash of secret; the anonymous user is
		// created on request, and admin is absent.
		String[] out = start(host -> {
			login("root", "secret").on(host);
			login("anonymous", "").on(host);
			assertNull(host.service(UserAdmin.class).getRole("admin"));
		}, "mbs.useradmin.default.username", "root", "mbs.useradmin.default.password", hex(sha1("secret")).toUpperCase(),
				"mbs.useradmin.createAnonymous", "true", "mbs.xuseradmin.debug", "true");
		// Debug lines go to the log, not the console.
		assertFalse(out[0].contains("[DEBUG]"), out[0]);
		assertTrue(out[1].contains("[DEBUG] [User Admin SimpleLogin] Successful login for user: root"), out[1]);
	}

	@Test
	void keepsTheDefaultHashWhenTheGivenOneIsBad() throws Exception {
		// A 3-character hash fails the 40-character check, and the default admin/admin login still
		// works.
		String[] out = start(login("admin", "admin"), "mbs.useradmin.default.password", "abc");
		assertTrue(out[0].contains("[WARNING] [User Admin SimpleLogin] Bad length of the admin password hash: 3 expected: 40"), out[0]);
		assertFalse(out[1].contains("[DEBUG]"), out[1]);
		// A g is no hex digit, so this hash is refused too, and with debug.onconsole set the debug
		// line reaches the console.
		out = start(login("admin", "admin"), "mbs.useradmin.default.password", hex(sha1("x")).replace('a', 'g'),
				"mbs.xuseradmin.debug", "true", "mbs.xuseradmin.debug.onconsole", "true");
		assertTrue(out[0].contains("[WARNING] [User Admin SimpleLogin] Bad char in the admin password hash: g"), out[0]);
		assertTrue(out[0].contains("[DEBUG] [User Admin SimpleLogin] Successful login for user: admin"), out[0]);
	}

	@Test
	void createsNoAdminWhenTold() throws Exception {
		// With createAdmin false, the administration group exists without an admin user.
		start(host -> {
			assertNull(host.service(UserAdmin.class).getRole("admin"));
			assertNotNull(host.service(UserAdmin.class).getRole("administration"));
		}, "mbs.useradmin.createAdmin", "false");
	}
}
