/*
 * Drives the console commands of group ua through one framework that every test in the class
 * shares, typing lines and matching fragments of what gets printed. start builds the Host before
 * any test and stop shuts it down after all of them, so roles made in one test stay in the store
 * for the others, and each test works on role names of its own. The check helper splits each
 * scripted line at " => " into the typed command and an expected fragment, runs the command
 * through Host.run and asserts the fragment occurs in the output. An empty fragment after the
 * arrow checks only that the command ran, since every string contains the empty string.
 */
package com.zalnoren.mbs.services.useradmin;

import static org.junit.jupiter.api.Assertions.*;

import com.zalnoren.util.pcommands.PluggableCommands;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.useradmin.UserAdmin;

/** The commands of group ua, typed on the console. */
class CommandsIT {
	/**
	 * Created once in start and shared by all tests, so role state carries over between tests in
	 * whatever order JUnit runs them.
	 */
	static Host host;

	@BeforeAll
	static void start() throws Exception {
		host = new Host();
	}

	@AfterAll
	static void stop() throws Exception {
		host.stop();
	}

	/** Runs each line and checks that the console printed what follows it after " => ". */
	static void check(String... lines) {
		for (String line : lines) {
			// The limit of -1 keeps a trailing empty part, so "ua put putter note hello => "
			// splits into the command and "" instead of one element, which would make typed[1]
			// throw.
			String[] typed = line.split(" => ", -1);
			String printed = host.run(typed[0]);
			// The message carries the command and the whole output, so a missing fragment shows
			// what was printed instead.
			assertTrue(printed.contains(typed[1]), typed[0] + " printed:\n" + printed);
		}
	}

	@Test
	void help() {
		// Both a bare help and help ua must list the group line, and help ua must also carry the
		// usage texts of single commands.
		check("help => ua - Holds the commands of the UserAdmin Bundle\n", "help ua => ua - Holds the commands of the UserAdmin Bundle\n",
				"help ua => Lists all roles", "help ua => [-t], [-T]", "help ua => Tree view", "help ua => [ServiceID]",
				"help ua => Prints all roles currently implied by the specified");
		String help = host.run("help ua");
		// Each command and its aliases, joined by |, must start a line after two spaces and be
		// followed by a space, so one name found inside another's text does not count.
		for (String names : new String[] {"list|ls", "put", "get", "remove|rem", "create|new", "destroy", "addmember|addm",
				"removemember|remm", "setuseradmin|setua", "authorization|autho"}) {
			assertTrue(help.contains("\n  " + names + " "), names);
		}
		// Exactly ten commands are registered, one for each name checked above.
		assertEquals(10, host.service(PluggableCommands.class).getCommandsInfo().length);
	}

	/** A line of the tree: the name column is 40 wide. */
	static String row(String name, String type) {
		// Left-justifies the name in 40 columns and ends with %n, the platform line separator; for
		// example "  tree" is followed by 34 spaces and then the type.
		return String.format("%-40s%s%n", name, type);
	}

	@Test
	void list() {
		// Builds a tree: tree holds lister as basic member and loop1 as required member, while
		// loop1 and loop2 each hold the other, a cycle.
		check("ua create -u lister => created", "ua create -g tree => created", "ua create -g loop1 => created",
				"ua create -g loop2 => created", "ua addm tree lister => added", "ua addm -r tree loop1 => added",
				"ua addm loop1 loop2 => added", "ua addm loop2 loop1 => added");
		// The tree view walks from tree down through loop1 and loop2 and marks the row where loop1
		// comes back as a cycle; the property row shows username as a Str of length 6, the length
		// of "lister".
		check("ua list => Users:\n", "ua list =>   admin\n", "ua ls => Groups:\n", "ua ls -u =>   lister\n",
				"ua list -g =>   tree\n", "ua list lister => User: lister\nProperties:\nName",
				"ua list lister => " + String.format("%-39s%s", "username", "Str  6      lister\n"),
				"ua list tree => Group: tree\nProperties: <none>\n  Members:\n    Basic:\n      lister (User)\n"
						+ "    Required:\n      loop1 (Group)\n",
				"ua list nobody => No such role: nobody", "ua list a b => Wrong parameters number",
				"ua list -t => " + row("Tree(s)", "Member type") + "----",
				"ua list -t => " + row("  tree", "Root (This group is not a member)") + row("  |-lister", "Basic User")
						+ row("  \\-loop1", "Required Group") + row("    \\-loop2", "Basic Group")
						+ row("      \\-loop1", "ERROR! Cycle detected!"));
		// -u and -g each limit the listing to one section.
		assertFalse(host.run("ua list -u").contains("Groups:"));
		assertFalse(host.run("ua list -g").contains("Users:"));
		// Breaks the loop1/loop2 cycle, so the shared store holds no cycle afterwards.
		check("ua remm loop2 loop1 => removed");
	}

	@Test
	void putAndGet() {
		// Plain put stores a string, -c a credential, -b bytes read as hex (0a FF -80 gives 0A FF
		// 80, since -0x80 is -128 as a byte), -b -d bytes read as decimal (255 -1 7 gives FF FF
		// 07), -b -s the string's bytes, and a missing value an empty string.
		check("ua create -u putter => created", "ua put putter note hello => ", "ua put -c putter pw secret => ",
				"ua put -b putter hex 0a FF -80 => ", "ua put -b -d -c putter dec 255 -1 7 => ", "ua put -b -s putter str abc => ",
				"ua put putter empty => ");
		// Binary values show as hex in groups of two bytes, with the text beside them for "str"
		// (6162 63 beside abc), while -d shows each byte unsigned in decimal, so 0A FF 80 reads 10
		// 255 128; -c and -d are taken in either order.
		check("ua get putter => Properties for User: putter\nName                                   Type Length Value\n",
				"ua get putter => empty                                  Str  0      <empty>\n",
				"ua get putter => hex                                    Bin  3      0AFF 80             ...\n",
				"ua get -d putter => hex                                    Bin  3       10 255 128\n",
				"ua get putter str => str                                    Bin  3      6162 63             abc\n",
				"ua get putter note => note                                   Str  5      hello\n",
				"ua get -c putter => Credentials for User: putter\n",
				"ua get -c putter => pw                                     Str  6      secret\n",
				"ua get -c -d putter => dec                                    Bin  3      255 255   7\n",
				"ua get -d -c putter dec => dec                                    Bin  3      255 255   7\n",
				"ua get -c putter dec => FFFF 07",
				"ua get => Wrong parameters number", "ua get a b c d e => Wrong parameters number",
				"ua get putter x y => Wrong parameter(s)", "ua get nobody => Role: nobody do not exists",
				"ua get putter none => There is no property: none in User: putter",
				"ua get -c putter none => There is no credential: none in User: putter",
				"ua get -c administration => There is no any credentials for this role",
				"ua get administration => There is no any properties for this role");
		// Each flag may be given once, -d and -s exclude each other and need -b, and a byte must
		// fit its range: 1FF is too large as hex, -129 is below -128 as decimal, and 0A is no
		// decimal number.
		check("ua put putter => Wrong parameters number", "ua put -c -c putter n => Duplicate parameter",
				"ua put -b -b putter n => Duplicate parameter", "ua put -b -d -d putter n => Duplicate parameter",
				"ua put -b -s -s putter n => Duplicate parameter", "ua put -b -s -d putter n => Option -s already specified",
				"ua put -b -d -s putter n => Option -d already specified",
				"ua put -d putter n 1 => You can not specify -d or -s without -b option",
				"ua put -c -b => Not enough parameters", "ua put -c putter => Not enough parameters",
				"ua put nobody n v => Role: nobody do not exists", "ua put putter n a b => Too many parameters",
				"ua put -b -s putter n a b => Wrong parameters number", "ua put -b putter n 1FF => Wrong value for array element",
				"ua put -b -d putter n -129 => Wrong value for array element", "ua put -b -d putter n 0A => Number format error");
		// None of the failed puts on n stored anything.
		check("ua get putter n => There is no property: n in User: putter");
		// -b -s with no value stores zero bytes, listed as Bin of length 0.
		check("ua put -b -s putter blank => ", "ua get putter blank => Bin  0      <empty>\n");
	}

	@Test
	void remove() {
		// Once its only credential is gone the user reports no credentials at all, whereas
		// removing a property twice still names the property, because username stays.
		check("ua create -u remover => created", "ua put remover note x => ", "ua put -c remover pw x => ",
				"ua remove remover note => Property: note has been removed from User: remover",
				"ua rem -c remover pw => Credential: pw has been removed from User: remover",
				"ua rem remover note => There is no property: note in User: remover",
				"ua rem -c remover pw => There is no any credentials for this role",
				"ua rem -c administration pw => There is no any credentials for this role",
				"ua rem nobody note => Role: nobody do not exists",
				"ua rem -x remover note => Wrong parameter", "ua rem remover => Wrong parameters number");
	}

	@Test
	void createAndDestroy() {
		// -u and -g pick the type, and -G works too; a name already taken by a user cannot be
		// reused for a group, no type flag ends in the role-type exception, and destroying a role
		// twice fails the second time.
		check("ua create -u creator => Role: creator  successfuly created", "ua new -G creators => Role: creators  successfuly created",
				"ua list creator => User: creator", "ua get creator username => creator",
				"ua list creators => Group: creators", "ua create -g creator => Unable to create role: creator. May be it already exists",
				"ua create -x n => Wrong role type specified", "ua create => Wrong parameters number",
				"ua create a b c => Wrong parameters number",
				"ua create plain => java.lang.IllegalArgumentException: Invalid role type!",
				"ua destroy creator => Role: creator successfuly removed",
				"ua destroy creator => The role: creator do not exists or can not be removed",
				"ua destroy => Specify the name of the role to be deleted", "ua list creator => No such role: creator");
	}

	@Test
	void addAndRemoveMembers() {
		// -R adds a required member, and adding the same basic member twice is refused; errors
		// name an unknown role, an unknown group or a member that is not a group.
		check("ua create -g members => ", "ua create -u member => ", "ua create -u required => ",
				"ua addmember members member => User: member added to Group: members",
				"ua addm members member => Role: member is already added to Group: members",
				"ua addm -R members required => User: required added to Group: members",
				"ua list members => Basic:\n      member (User)\n    Required:\n      required (User)\n",
				"ua addm members nobody => Role: nobody do not exists", "ua addm nogroup member => Group: nogroup do not exists",
				"ua addm member members => Role: member is not a group", "ua addm -x members member => Wrong parameter: -x",
				"ua addm members => Wrong parameters number", "ua addm a b c d => Wrong parameters number",
				"ua removemember members member => User:  member removed from Group: members",
				"ua remm members member => Role: member is not added to Group: members",
				"ua remm members nobody => Role: nobody do not exists", "ua remm nogroup member => Group: nogroup do not exists",
				"ua remm member members => Role: member is not a group", "ua remm members => Wrong parameters number");
	}

	@Test
	void setUserAdmin() {
		// The service ID of the UserAdmin that the Felix bundle registers, looked up to find its
		// row in setua's table.
		ServiceReference<UserAdmin> felix = host.bc.getServiceReference(UserAdmin.class);
		long felixId = (Long) felix.getProperty(Constants.SERVICE_ID);
		// Without an argument setua names the active service and lists all of them, ServiceID in
		// 10 columns and BundleID in 9, followed by a location that starts with file:.
		check("ua setua => Currently active UserAdmin is registered with ServiceID=" + felixId + " by bundle with BundleID="
				+ host.userAdmin().getBundleId() + "\nCurrently registered UserAdmin services:\nServiceID BundleID Location \n---",
				"ua setuseradmin => " + String.format("%-10d%-9d", felixId, host.userAdmin().getBundleId()) + "file:",
				"ua setua " + felixId + " => This UserAdmin is currently active");
		// Registers the same UserAdmin object again through the system bundle's context, which is
		// why setua reports it with BundleID=0.
		ServiceRegistration<UserAdmin> second = host.bc.registerService(UserAdmin.class, host.bc.getService(felix), null);
		long secondId = (Long) second.getReference().getProperty(Constants.SERVICE_ID);
		try {
			// Switching to the second service must keep the commands working, since both
			// registrations wrap the same store.
			check("ua setua " + secondId + " => Active UserAdmin service has been changed",
					"ua setua => Currently active UserAdmin is registered with ServiceID=" + secondId + " by bundle with BundleID=0",
					"ua list => Users:\n", "ua setua 999 => There is no UserAdmin services registered with ServiceID=999",
					"ua setua x => Wrong parameter: x", "ua setua 1 2 => Wrong parameters number");
		} finally {
			// Unregistered even when a check fails, so the tests that share the host see only the
			// Felix service.
			second.unregister();
		}
		// With the second service gone, setua is back on the Felix one.
		check("ua setua => Currently active UserAdmin is registered with ServiceID=" + felixId);
	}

	@Test
	void authorization() {
		// autho lists the roles a user implies: the user itself and, once added, the
		// administration group; the last step takes the membership back out of the shared store.
		check("ua create -u authorized => ", "ua addm administration authorized => ",
				"ua autho authorized => User: authorized implies:\n", "ua autho authorized =>   authorized\n",
				"ua autho authorized =>   administration\n",
				"ua authorization nobody => User: nobody do not exists", "ua autho => Wrong parameters number",
				"ua remm administration authorized => ");
	}

	@Test
	void unknownCommandsAndNoUserAdmin() throws Exception {
		// Neither an unknown word, a role name nor a single letter is taken as a command.
		check("ua foo => No such command:foo", "ua lister => No such command:lister", "ua c => No such command:c");
		// Stopping the Felix UserAdmin bundle removes its service, so every command but setua
		// reports that UserAdmin is unavailable.
		host.userAdmin().stop();
		try {
			for (String command : new String[] {"list", "put a b", "get a", "rem a b", "create -u a", "destroy a", "addm a b",
					"remm a b", "autho a"}) {
				check("ua " + command + " => UserAdmin is not available\n");
			}
			check("ua setua => Currently there is no active UserAdmin\nThere is no UserAdmin services registered\n");
		} finally {
			// Restarted in finally so the other tests sharing the host find UserAdmin again.
			host.userAdmin().start();
		}
		// After the restart the admin user is listed again.
		check("ua list =>   admin\n");
	}
}
