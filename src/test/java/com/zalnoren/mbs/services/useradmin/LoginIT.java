/*
 * Exercises the SimpleLogin, UserAdminRemote and Authorization services that the bundle registers,
 * each test starting a Host of its own and stopping it in a finally block. The tests cover
 * installing and removing the bundle's security manager, logins by password and by SHA1 hash, how
 * logins and the ua commands behave as UserAdmin services are registered, hidden, unregistered and
 * brought back, and how authorizations bind to threads, to any handle object and to the threads
 * that a bound thread starts. Several tests supply UserAdmin services of their own: a second
 * registration of the Felix object, one hidden by service hooks, and a proxy whose authorizations
 * go stale.
 */
package com.zalnoren.mbs.services.useradmin;

import static org.junit.jupiter.api.Assertions.*;

import com.zalnoren.util.pcommands.PluggableCommands;

import java.lang.reflect.Proxy;
import java.security.Permission;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.hooks.service.EventListenerHook;
import org.osgi.framework.hooks.service.FindHook;
import org.osgi.service.useradmin.UserAdmin;

/** The login service, its authorizations and thread groups, as another bundle uses them. */
class LoginIT {
	/**
	 * Class name expected of System.getSecurityManager() while mbs.xuseradmin.sm is true.
	 */
	static final String SM = "com.zalnoren.mbs.impl.services.useradmin.extension.PSecurityManager";

	@Test
	void stopUnregistersAndPutsTheEarlierSecurityManagerBack() throws Exception {
		// A manager that permits everything, installed before the framework starts so the test can
		// check that the bundle puts it back on stop.
		SecurityManager earlier = new SecurityManager() {
			public void checkPermission(Permission permission) {
			}
		};
		System.setSecurityManager(earlier);
		try {
			Host host = new Host("mbs.xuseradmin.sm", "true", "mbs.sm", "false");
			try {
				assertEquals(SM, System.getSecurityManager().getClass().getName());
				// Stopping the security bundle must restore the earlier manager and unregister its
				// three services.
				host.security().stop();
				assertSame(earlier, System.getSecurityManager());
				assertNull(host.service(SimpleLogin.class));
				assertNull(host.service(UserAdminRemote.class));
				assertNull(host.service(PluggableCommands.class));
				// Stopping and starting UserAdmin must not throw while the security bundle is
				// stopped.
				host.userAdmin().stop();
				host.userAdmin().start();
			} finally {
				host.stop();
			}
		} finally {
			// Leaves the JVM without a security manager for the tests that follow.
			System.setSecurityManager(null);
		}
	}

	@Test
	void userAdminServicesComingAndGoing() throws Exception {
		Host host = new Host();
		try {
			SimpleLogin login = host.service(SimpleLogin.class);
			UserAdminRemote remote = host.service(UserAdminRemote.class);
			remote.createUser("zoe");
			// Registers the Felix UserAdmin object a second time through the system bundle, so it
			// stays registered when the Felix bundle stops.
			ServiceRegistration<UserAdmin> second = host.bc.registerService(UserAdmin.class, host.service(UserAdmin.class), null);
			long secondId = (Long) second.getReference().getProperty(Constants.SERVICE_ID);
			host.userAdmin().stop();
			// With the Felix bundle stopped, the second service becomes the active one.
			assertTrue(host.run("ua setua").contains("ServiceID=" + secondId + " by bundle with BundleID=0"));
			// UserAdminRemote keeps working through the second service.
			assertDoesNotThrow(() -> remote.getRole("admin"));
			// Now no UserAdmin is left: login throws, ua list reports it missing, and remote calls
			// throw IllegalStateException.
			second.unregister();
			Exception none = assertThrows(Exception.class, () -> login.login("admin", "admin"));
			assertEquals("UserAdmin service not available", none.getMessage());
			assertEquals("UserAdmin is not available\n", host.run("ua list"));
			assertThrows(IllegalStateException.class, () -> remote.getRole("admin"));

			// The user created earlier is listed again after the restart, and the admin hash still
			// logs in.
			host.userAdmin().start();
			assertTrue(host.run("ua list").contains("  zoe\n"));
			assertEquals("admin", login.login("admin", "SHA1", StartIT.sha1("admin")).getName());

			// Felix registers its UserAdmin before it finds its store, so the defaults are shown with a
			// UserAdmin that the test registers later while the Felix one is hidden from this bundle.
			remote.removeRole("admin");
			// With both defaults removed, they can only be back later if the bundle creates them
			// again on the UserAdmin it binds.
			remote.removeRole("administration");
			host.userAdmin().stop();
			Bundle security = host.security();
			Bundle felix = host.userAdmin();
			// Drops the Felix UserAdmin from every service lookup made by the security bundle.
			host.bc.registerService(FindHook.class, (context, name, filter, all, refs) -> {
				if (context.getBundle() == security) {
					refs.removeIf(ref -> ref.getBundle() == felix);
				}
			}, null);
			// Keeps service events of the Felix bundle away from the security bundle, so it does
			// not learn of the service when it registers.
			host.bc.registerService(EventListenerHook.class, (event, listeners) -> {
				if (event.getServiceReference().getBundle() == felix) {
					listeners.keySet().removeIf(context -> context.getBundle() == security);
				}
			}, null);
			felix.start();
			// The Felix service is hidden, so the security bundle still sees no UserAdmin.
			assertEquals("UserAdmin is not available\n", host.run("ua list"));
			// The same object, registered by the system bundle, passes both hooks; once bound, the
			// bundle has put the defaults back, with admin in administration.
			host.bc.registerService(UserAdmin.class, host.service(UserAdmin.class), null);
			assertTrue(host.run("ua list administration").contains("      admin (User)\n"));
			assertEquals("admin", login.login("admin", "SHA1", StartIT.sha1("admin")).getName());
		} finally {
			host.stop();
		}
	}

	@Test
	void loginByPassword() throws Exception {
		Host host = new Host();
		try {
			SimpleLogin login = host.service(SimpleLogin.class);
			host.service(UserAdminRemote.class).createUser("pat");
			host.service(UserAdminRemote.class).changePassword("pat", "secret");
			assertEquals("pat", login.login("pat", "secret").getName());
			// A wrong password, an unknown user and a group name all give the same message.
			for (String[] wrong : new String[][] {{"pat", "wrong"}, {"nobody", "secret"}, {"administration", "secret"}}) {
				assertEquals("Wrong username or password!", assertThrows(Exception.class, () -> login.login(wrong[0], wrong[1])).getMessage());
			}
		} finally {
			host.stop();
		}
	}

	@Test
	void loginByCredential() throws Exception {
		Host host = new Host();
		try {
			SimpleLogin login = host.service(SimpleLogin.class);
			byte[] hash = StartIT.sha1("admin");
			assertEquals("admin", login.login("admin", "SHA1", hash).getName());
			// A hash of 19 bytes is refused since SHA-1 yields 20; a null algorithm or hash throws
			// NullPointerException.
			assertThrows(IllegalArgumentException.class, () -> login.login("admin", "SHA1", new byte[19]));
			assertThrows(NullPointerException.class, () -> login.login("admin", null, hash));
			assertThrows(NullPointerException.class, () -> login.login("admin", "SHA1", null));
			Authorization anonymous = login.login("", "SHA1", new byte[20]);
			assertNull(anonymous.getName());
			assertFalse(anonymous.hasRole("administration"));

			// Without UserAdmin the login fails, unless mbs.useradmin.anonymousConnect is true,
			// which yields an ANONYMOUS_CONNECTION authorization that has any role.
			host.userAdmin().stop();
			assertEquals("UserAdmin service not available", assertThrows(Exception.class, () -> login.login("admin", "SHA1", hash)).getMessage());
			System.setProperty("mbs.useradmin.anonymousConnect", "true");
			try {
				Authorization connection = login.login("admin", "SHA1", hash);
				assertEquals("ANONYMOUS_CONNECTION", connection.getName());
				assertTrue(connection.hasRole("any role"));
			} finally {
				// System properties are JVM-wide, so the flag is cleared for the other tests.
				System.clearProperty("mbs.useradmin.anonymousConnect");
			}
		} finally {
			host.stop();
		}
	}

	@Test
	void automaticBindsTheLoginToItsThread() throws Exception {
		// With mbs.useradmin.automatic true, a login binds its authorization to the thread that
		// logged in.
		Host host = new Host("mbs.useradmin.automatic", "true");
		try {
			SimpleLogin login = host.service(SimpleLogin.class);
			Authorization[] seen = new Authorization[2];
			Thread thread = new Thread(() -> {
				try {
					seen[0] = login.login("admin", "SHA1", StartIT.sha1("admin"));
					seen[1] = login.getAuthorization(null);
				} catch (Exception exc) {
					throw new RuntimeException(exc);
				}
			});
			thread.start();
			// join makes the array written by the thread visible here; the test thread itself
			// never logged in, so its own binding is null.
			thread.join();
			assertNotNull(seen[0]);
			assertSame(seen[0], seen[1]);
			assertNull(login.getAuthorization(null));
		} finally {
			host.stop();
		}
	}

	@Test
	void authorizationsBoundToThreadsAndHandles() throws Exception {
		Host host = new Host();
		try {
			SimpleLogin login = host.service(SimpleLogin.class);
			Authorization first = login.login("admin", "SHA1", StartIT.sha1("admin"));
			Authorization second = login.login("admin", "SHA1", StartIT.sha1("admin"));
			// Without automatic, a login binds nothing.
			assertNull(login.getAuthorization(null));
			// setAuthorization returns the previous binding, and a null key means the current
			// thread, the same as passing Thread.currentThread().
			assertNull(login.setAuthorization(null, first));
			assertSame(first, login.getAuthorization(Thread.currentThread()));
			assertSame(first, login.setAuthorization(Thread.currentThread(), second));
			assertSame(second, login.getAuthorization(null));
			assertSame(second, login.setAuthorization(null, null));
			assertNull(login.getAuthorization(null));

			// Any object can serve as a handle; another new object finds no binding.
			Object handle = new Object();
			assertNull(login.setAuthorization(handle, first));
			assertSame(first, login.getAuthorization(handle));
			assertSame(first, login.setAuthorization(handle, second));
			assertNull(login.getAuthorization(new Object()));
			// Logging out drops the binding held for the handle, and a logged-out authorization
			// can no longer be bound.
			second.logout();
			assertNull(login.getAuthorization(handle));
			assertThrows(IllegalArgumentException.class, () -> login.setAuthorization(null, second));

			// A binding made by a thread is gone for that thread once it has ended.
			Thread ended = new Thread(() -> login.setAuthorization(null, first));
			ended.start();
			ended.join();
			assertNull(login.getAuthorization(ended));
		} finally {
			host.stop();
		}
	}

	@Test
	void authorizationRolesLogoutAndStaleLogin() throws Exception {
		Host host = new Host();
		try {
			UserAdminRemote remote = host.service(UserAdminRemote.class);
			remote.createUser("kim");
			remote.changePassword("kim", "pw");
			// The member comes first and the group second.
			remote.addBasicMember("kim", "administration");
			Authorization kim = host.service(SimpleLogin.class).login("kim", "pw");
			assertEquals("kim", kim.getName());
			assertTrue(kim.hasRole("administration"));
			assertFalse(kim.hasRole("admin"));
			// getRoles lists the user and the groups it belongs to, not admin, which kim does not
			// imply.
			assertEquals(new HashSet<>(Arrays.asList("kim", "administration")), new HashSet<>(Arrays.asList(kim.getRoles())));
			// After logout the authorization has no role and getRoles returns null.
			kim.logout();
			assertFalse(kim.hasRole("administration"));
			assertNull(kim.getRoles());

			// A UserAdmin whose authorizations go stale (IllegalStateException) once the age changes
			UserAdmin felix = host.service(UserAdmin.class);
			// Each increment of age makes every authorization the proxy handed out earlier throw;
			// logins counts calls to getAuthorization.
			AtomicInteger age = new AtomicInteger();
			AtomicInteger logins = new AtomicInteger();
			ClassLoader loader = getClass().getClassLoader();
			// Forwards each call to the Felix service and wraps each authorization it returns in a
			// proxy that remembers the age at creation.
			UserAdmin staling = (UserAdmin) Proxy.newProxyInstance(loader, new Class[] {UserAdmin.class}, (proxy, method, args) -> {
				Object result = method.invoke(felix, args);
				if (!method.getName().equals("getAuthorization")) {
					return result;
				}
				logins.incrementAndGet();
				int born = age.get();
				return Proxy.newProxyInstance(loader, new Class[] {org.osgi.service.useradmin.Authorization.class}, (p, m, a) -> {
					if (born != age.get()) {
						throw new IllegalStateException("stale");
					}
					return m.invoke(result, a);
				});
			});
			// Stopping the security bundle around the registration makes it bind again on start;
			// ranking 1 beats the Felix service's default 0, so it binds the proxy.
			host.security().stop();
			Hashtable<String, Object> ranking = new Hashtable<>();
			ranking.put(Constants.SERVICE_RANKING, 1);
			host.bc.registerService(UserAdmin.class, staling, ranking);
			host.security().start();
			kim = host.service(SimpleLogin.class).login("kim", "pw");
			// The first age change makes the login's authorization stale; getName still gives kim,
			// and the count of 2 shows UserAdmin was asked for an authorization again.
			age.incrementAndGet();
			assertEquals("kim", kim.getName());
			assertEquals(2, logins.get());
			age.incrementAndGet();
			assertTrue(kim.hasRole("administration"));
			remote = host.service(UserAdminRemote.class);
			// Once the password has changed, the stale authorization is not renewed: it reports no
			// role, no roles and no name.
			remote.changePassword("kim", "new");
			age.incrementAndGet();
			assertFalse(kim.hasRole("administration"));
			assertNull(kim.getRoles());
			assertNull(kim.getName());
		} finally {
			host.stop();
		}
	}

	@Test
	void threadsStartedByAnAuthorizedThreadShareItsAuthorization() throws Exception {
		// Runs with the bundle's security manager, under which threads that a bound thread starts
		// share its authorization.
		Host host = new Host("mbs.xuseradmin.sm", "true", "mbs.sm", "false");
		try {
			SimpleLogin login = host.service(SimpleLogin.class);
			Authorization admin = login.login("admin", "SHA1", StartIT.sha1("admin"));
			Authorization own = login.login("admin", "SHA1", StartIT.sha1("admin"));
			// Filled by the threads and read only after parent.join().
			Object[] seen = new Object[8];
			CountDownLatch done = new CountDownLatch(1);
			Thread parent = new Thread(() -> {
				login.setAuthorization(null, admin);
				// Created while the parent is bound, so it gets the bundle's thread group and sees
				// admin without a binding of its own.
				Thread child = new Thread(() -> {
					seen[0] = login.getAuthorization(null);
					// Starts a thread that waits on the latch until the child has finished
					// changing its bindings.
					new Thread(() -> assertDoesNotThrow(() -> done.await())).start();
					// the child's own binding stands over its group's authorization
					seen[3] = login.setAuthorization(null, own);
					// Replacing the child's own binding returns own.
					seen[4] = login.setAuthorization(null, admin);
					// Clearing the own binding returns admin, yet afterwards the child sees no
					// authorization, and clearing again returns null.
					seen[5] = login.setAuthorization(null, null);
					seen[6] = login.getAuthorization(null);
					seen[7] = login.setAuthorization(null, null);
					done.countDown();
				});
				seen[1] = child.getThreadGroup().getClass().getName();
				child.start();
				// Unbinds the parent after the child has started; the thread created next gets no
				// authorization.
				login.setAuthorization(null, null);
				Thread unbound = new Thread(() -> seen[2] = login.getAuthorization(null));
				unbound.start();
				try {
					child.join();
					unbound.join();
				} catch (InterruptedException exc) {
				}
			});
			parent.start();
			parent.join();
			assertSame(admin, seen[0]);
			assertEquals("com.zalnoren.mbs.impl.services.useradmin.extension.PThreadGroup", seen[1]);
			assertNull(seen[2]);
			assertSame(admin, seen[3]);
			assertSame(own, seen[4]);
			assertSame(admin, seen[5]);
			assertNull(seen[6]);
			assertNull(seen[7]);
		} finally {
			host.stop();
		}
		// Stopping the framework also removes the security manager.
		assertNull(System.getSecurityManager());
	}
}
