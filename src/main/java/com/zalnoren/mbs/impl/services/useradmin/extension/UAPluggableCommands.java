/*
 * Provides a group of console commands, named "ua", that inspect and edit an OSGi UserAdmin
 * service. The commands list roles as flat lists or as a membership tree, create and delete roles,
 * change group membership, read, write and remove properties and credentials, show a user's
 * authorization, and choose which registered UserAdmin is being edited. executeCommand picks a
 * branch by the command's first letter, confirms the whole name against the CommandInfo table from
 * getCommandsInfo, checks the parameter count and then calls one execute method. Each execute
 * method returns a message, or null when it has printed its own output, and executeCommand prints
 * any non-null message. All of them work on the UserAdmin held in ua, which setUserAdmin or
 * executeChangeUserAdmin install, and most of them refuse to run while ua is null.
 */
package com.zalnoren.mbs.impl.services.useradmin.extension;

import com.zalnoren.util.pcommands.CommandInfo;
import com.zalnoren.util.pcommands.PCommandsUtils;
import com.zalnoren.util.pcommands.PluggableCommands;
import com.zalnoren.util.propertiesfile.NLS;

import java.io.PrintStream;
import java.util.Dictionary;
import java.util.Enumeration;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.useradmin.Authorization;
import org.osgi.service.useradmin.Group;
import org.osgi.service.useradmin.Role;
import org.osgi.service.useradmin.User;
import org.osgi.service.useradmin.UserAdmin;

/**
 * This implementation of PluggableCommands bundles additional UserAdmin commands
 */
public class UAPluggableCommands implements PluggableCommands {
  
  /**
   * Shared text returned when a command gets a count of parameters it does not accept. executePut
   * also returns it for a string byte-array given more than one value.
   */
  protected static final String WRONG_PARAMETERS_NUMBER = "Wrong parameters number";
  
  /**
   * <code>null</code> by default. On the first
   * call of getCommandsInfo will be set 
   */
  private static CommandInfo[] COMMANDS_INFO; 
  

  /**
   * Currently the active UserAdmin service
   */
  protected UserAdmin ua;
  
  /**
   * The ServiceReference of the currently active UserAdmin service
   */
  protected ServiceReference uaSRef; 
  
  /**
   * The service ID of the currently active UserAdmin service
   */
  protected long uaServiceID; 
  
  /**
   * Indicates if the UserAdmin was set at least once 
   */
  protected boolean isUASetted = false; 
  
  /**
   * The bundle context used to look up UserAdmin services
   */
  protected BundleContext bc; 
  
  /**
   * Only stores the context; no UserAdmin is looked up here, so ua stays null until setUserAdmin
   * or executeChangeUserAdmin assigns it.
   */
  public UAPluggableCommands(BundleContext bc) {
    this.bc = bc;
  }

  public String getGroupName() {
    return "ua";
  }

  public String getGroupHelpMessage() {
    return "Holds the commands of the UserAdmin Bundle";
  }


  /**
   * According to the command will call corresponding execute(...) method 
   */
  public void executeCommand(String command, String[] params, PrintStream writer) {
    // Starts as the unknown-command message and is overwritten by every branch that recognises the
    // command. An unknown first letter, or a known letter followed by a name that is not in the
    // table, therefore falls through and prints this text.
    String error = NLS.fmt("No such command:{0}", command);
    // The first letter only narrows the choice. checkCommand then compares the whole lower-cased
    // name with the aliases stored at a fixed index of the CommandInfo table, so "ls" and "list"
    // both reach index 0 while "lx" does not. Where two commands share a letter (r for remove and
    // removemember, a for addmember and authorization), one index is tried and then the other.
    switch (Character.toLowerCase(command.charAt(0))) {
      case 'l' :  // List
        // list takes no parameter or one. A single parameter is an option such as -t, -u or -g, or
        // else a role name; executeList decides which.
        if (checkCommand(command, 0)) {
          if (params == null || params.length == 0) {
            error = executeList(null, writer);
          } else if (params.length == 1) {
            error = executeList(params[0], writer);
          } else {
            error = WRONG_PARAMETERS_NUMBER;
          }
        }
        break;
      case 'p' : // Put
        // put needs at least a role and a property name. executePut parses the options, names and
        // values from the whole array.
        if (checkCommand(command, 1)) {
          if (params == null || params.length < 2) {
            error = WRONG_PARAMETERS_NUMBER;
          } else {
            error = executePut(params);
          }
        }
        break;
      case 'g' : // PrintPropsCreds
        if (checkCommand(command, 2)) {
          // get accepts one to four parameters: the role, optionally preceded by -c (credentials)
          // and/or -d (decimal bytes) in either order, optionally followed by a property name.
          // Example: "get -d -c bob" sets both flags and roleName "bob" with no property name, so
          // every credential of bob is printed.
          if (params == null || params.length <= 0 || params.length > 4) {
            error = WRONG_PARAMETERS_NUMBER;
          } else {
            String roleName = null;
            String propName = null;
            boolean isCredential = false;
            boolean isDECFormat = false;
            // Each case maps the parameters onto roleName, propName and the two flags. With two
            // parameters, a first value other than -c or -d is taken as the role and the second as
            // the property name.
            switch (params.length) {
              case 1 :
                roleName = params[0];
                break;
              case 2 : 
                if (params[0].equalsIgnoreCase("-c")) {
                  isCredential = true;
                  roleName = params[1];
                } else if (params[0].equalsIgnoreCase("-d")) {
                  isDECFormat = true;
                  roleName = params[1];
                } else {
                  roleName = params[0];
                  propName = params[1];
                }
                break;
              case 3 : 
                if (params[0].equalsIgnoreCase("-c")) {
                  isCredential = true;
                  if (params[1].equalsIgnoreCase("-d")) {
                    isDECFormat = true;
                    roleName = params[2];
                  } else {
                    roleName = params[1];
                  	propName = params[2];
                  }
                } else if (params[0].equalsIgnoreCase("-d")) {
                  isDECFormat = true;
                  if (params[1].equalsIgnoreCase("-c")) {
                    isCredential = true;
                    roleName = params[2];
                  } else {
                    roleName = params[1];
                    propName = params[2];
                  }
                } else {
                  // roleName stays null here, so executePrintPropsCreds is skipped and this
                  // message is printed.
                  error = "Wrong parameter(s)";
                }
                break;
              case 4 : 
                // With four parameters, the first two positions are checked only for the flags,
                // and the role and property name are always read from positions three and four.
                // Example: "get -c -d bob pw" gives isCredential and isDECFormat true, roleName
                // "bob" and propName "pw".
                if (params[0].equalsIgnoreCase("-c") || params[1].equalsIgnoreCase("-c")) {
                  isCredential = true;
                }
                if (params[0].equalsIgnoreCase("-d") || params[1].equalsIgnoreCase("-d")) {
                  isDECFormat = true;
                }
                roleName = params[2];
                propName = params[3];
                break;
            }
            // executePrintPropsCreds is called only when a role name was chosen. It returns null
            // after printing, so a successful get prints nothing further here.
            if (roleName != null) {
              error = executePrintPropsCreds(roleName, propName, isCredential, isDECFormat, writer);
            }
          }
        }
        break;
      case 'r' : // Remove
        if (checkCommand(command, 3)) {
          // remove takes either "role name", which removes a property, or "-c role name", which
          // removes a credential. Any other first value in the three-parameter form is rejected
          // with "Wrong parameter".
          if (params == null || (params.length != 2 && params.length != 3)) {
            error = WRONG_PARAMETERS_NUMBER;
          } else {
            if (params.length == 2) {
              error = executeRemovePropCred(params[0], params[1], false);
            } else {
              if (params[0].equalsIgnoreCase("-c")) {
                error = executeRemovePropCred(params[1], params[2], true);
              } else {
                error = "Wrong parameter";
              }
            }
          }
        } else if (checkCommand(command, 7)) { // RemoveMember
          // removemember expects exactly a group and a role, in that order.
          if (params == null || params.length != 2) {
            error = WRONG_PARAMETERS_NUMBER;
          } else {
            error = executeRemoveMember(params[0], params[1]);
          }
        }
        break;
      case 'n' : // Create
	  case 'c' :
        // With one parameter a plain Role is created. With two, the first must be -u or -g
        // (compared case-insensitively) to create a User or a Group.
        if (checkCommand(command, 4)) {
          if (params == null || params.length == 0 || params.length > 2) {
            error = WRONG_PARAMETERS_NUMBER;
          } else {
            if (params.length == 1) {
              error = executeCreate(params[0], Role.ROLE);
            } else {
              if (params[0].equalsIgnoreCase("-u")) {
                error = executeCreate(params[1], Role.USER);
              } else if (params[0].equalsIgnoreCase("-g")) {
                error = executeCreate(params[1], Role.GROUP);
              } else {
                error = "Wrong role type specified";
              }
            }
          }
        }
        break;
      case 'd' : // Destroy
        // destroy takes exactly one role name. A wrong count gives a usage message instead of
        // WRONG_PARAMETERS_NUMBER.
        if (checkCommand(command, 5)) {
          if (params == null || params.length != 1) {
            error = "Specify the name of the role to be deleted";
          } else {
            error = executeDestroy(params[0]);
          }
        }
        break;
      case 'a' : // AddMember
        // addmember takes the group and then the role, optionally preceded by -r to add the role
        // as a required member rather than a basic one.
        if (checkCommand(command, 6)) {
          if (params == null || params.length <= 0 || params.length > 3) {
            error = WRONG_PARAMETERS_NUMBER;
          } else {
            // With 1 parameter neither branch matches, so the last else reports the parameters
            // number.
            if (params.length == 2) {
              error = executeAddMember(params[0], params[1], false);
            } else if (params.length == 3) {
              if (params[0].equalsIgnoreCase("-r")) {
                error = executeAddMember(params[1], params[2], true);  
              } else {
                error = NLS.fmt("Wrong parameter: {0}", params[0]);
              }
            } else {
              error = WRONG_PARAMETERS_NUMBER;
            }
          }
        } else if (checkCommand(command, 9)) { // Authorization
          // authorization expects one user name, which executeAuthorization looks up through the
          // "username" property.
          if (params == null || params.length != 1) {
            error = WRONG_PARAMETERS_NUMBER;
          } else {
            error = executeAuthorization(params[0], writer);
          }
        }
        break;
      case 's' : // SetUserAdmin
        // With no parameter, setuseradmin lists the registered UserAdmin services; with one, it
        // parses a decimal service ID and switches to that service. Example: "setua 42" calls
        // executeChangeUserAdmin(42), while "setua x" reports "Wrong parameter: x".
        if (checkCommand(command, 8)) { // ListServices
          if (params == null || params.length == 0) {
            // executeListUserAdmins prints everything itself and returns nothing, so the message
            // is cleared and nothing is printed afterwards.
            error = null; 
            executeListUserAdmins(writer);
          } else if (params.length == 1) {
            try {
              error = executeChangeUserAdmin(Long.parseLong(params[0], 10));
            } catch (NumberFormatException nfe) {
              error = NLS.fmt("Wrong parameter: {0}", params[0]);
            }
          } else {
            error = WRONG_PARAMETERS_NUMBER;
          }
        }
        break;
      default :
        break;
    }
    // Success messages travel in the same variable as errors, so they are printed here too.
    // Methods that write their own output return null, so nothing extra appears after it.
    if (error != null) {
      writer.println(error);
    }
  }

  /**
   * Builds the command descriptions on the first call and returns them
   */
  public CommandInfo[] getCommandsInfo() {
    // The table is built on the first call and kept in a static field shared by all instances.
    // checkCommand reads it by fixed index, so the order of the entries is part of the dispatch in
    // executeCommand: moving an entry would send a first-letter branch to the wrong aliases.
    if (COMMANDS_INFO == null) {
      // Ten entries, indexes 0 to 9. executeCommand refers to each of them by number through
      // checkCommand.
      COMMANDS_INFO = new CommandInfo[10];
      // 0
      COMMANDS_INFO[0] = new CommandInfo(new String[] {"list", "ls"}, "Lists all roles", 
                                         new String[] {
                                                       "[-t], [-T]", 
                                                       "Tree view", 
                                                       "[-u], [-U]", 
                                                       "Lists only users", 
                                                       "[-g], [-G]", 
                                                       "Lists only groups", 
                                                       "[role]", 
                                                       "Lists the public information for this Role"
                                                       }
                                         );
      // 1
      COMMANDS_INFO[1] = new CommandInfo(new String[] {"put"}, 
                                         "Puts/updates a Property/Credential of the specified Role/User", 
                                         new String[] {
                                                       "[-c], [-C]", 
                                                       "This is a Credential", 
                                                       "[-b], [-B]", 
                                                       "From byte-array type", 
                                                       "[-d], [-D]", 
                                                       "Input is in DEC format {byte {byte}} (only for byte-arrays). If it is not specified the format is HEX {XX  {XX}}", 
                                                       "[-s], [-S]", 
                                                       "Input is in String format (only for byte-arrays). The specified String will be converted in byte-array", 
                                                       "role", 
                                                       "The Role. Must be User or Group if -c has been specified", 
                                                       "name", 
                                                       "The Name of the Property/Credential", 
                                                       "[value]", 
                                                       "A new Value for the Property/Credential. If it is not specified then an empty string/byte-array will be added"
                                                       }
                                         );
      // 2
      COMMANDS_INFO[2] = new CommandInfo(new String[] {"get"}, 
                                         "Gets the value of the specified Property/Credential of the specified Role/User", 
                                         new String[] {
                                                       "[-c], [-C]", 
                                                       "This is a Credential", 
                                                       "[-d], [-D]", 
                                                       "Print byte-arrays in DEC format", 
                                                       "role", 
                                                       "The Role. Must be User or Group if -c has been specified", 
                                                       "[name]", 
                                                       "The Name of the Property/Credential. All if it is not specified"
                                                       }
                                         );
      // 3
      COMMANDS_INFO[3] = new CommandInfo(new String[] {"remove", "rem"}, 
                                         "Removes the specified Property/Credential of the specified Role/User", 
                                         new String[] {
                                                       "[-c], [-C]", 
                                                       "This is a Credential", 
                                                       "role", 
                                                       "The Role. Must be User or Group if -c has been specified", 
                                                       "name", 
                                                       "The Name of the Property/Credential"}
                                         );
      // 4
      COMMANDS_INFO[4] = new CommandInfo(new String[] {"create", "new"}, 
                                         "Creates a new Role/User/Group", 
                                         new String[] {
                                                       "[-u], [-U]", 
                                                       "This is an User", 
                                                       "[-g], [-G]", 
                                                       "This is a Group", 
                                                       "name", 
                                                       "A Name for the Role(User/Group)"}
                                         );
      // 5
      COMMANDS_INFO[5] = new CommandInfo(new String[] {"destroy"}, 
                                         "Deletes the specified Role", 
                                         new String[] {
                                                       "name", 
                                                       "The Name of the Role"}
                                         );
      // 6
      COMMANDS_INFO[6] = new CommandInfo(new String[] {"addmember", "addm"}, 
                                         "Adds the specified Role to the specified Group. Hint: You may use list command " + 
                                         "with option -t to check for cycles", 
                                         new String[] {
                                                       "[-r], [-R]", 
                                                       "Adds as a Required member or as a basic if this option is not specified", 
                                                       "group", 
                                                       "The Group to which to add", 
                                                       "role", 
                                                       "The Role to be added"}
                                         );
      // 7
      COMMANDS_INFO[7] = new CommandInfo(new String[] {"removemember", "remm"}, 
                                         "Removes the specified Role from the specified Group", 
                                         new String[] {
                                                       "group", 
                                                       "The Group", 
                                                       "role", 
                                                       "The Role"}
                                         );
      // 8
      COMMANDS_INFO[8] = new CommandInfo(new String[] {"setuseradmin", "setua"}, 
                                         "Changes the UserAdmin service which to be edited. If there is no parameter specified - lists all UserAdmin services", 
                                         new String[] {
                                                       "[ServiceID]", 
                                                       "The ID of the UserAdmin service"}
                                       );
      // 9
      COMMANDS_INFO[9] = new CommandInfo(new String[] {"authorization", "autho"}, 
                                         "Prints all roles currently implied by the specified User", 
                                         new String[] {
                                                       "user", 
                                                       "The User"}
                                       );
    }
    // Later calls return the same array without rebuilding it.
    return COMMANDS_INFO;
  }

  /**
   * List all roles or role information if @param is specified 
   */
  public String executeList(String param, PrintStream writer) {
    // Each execute method that uses ua begins with this check and returns its message at once when
    // no UserAdmin is set.
    String error = isUserAdminAvailable();
    if (error != null) {
      return error;
    }
    
    try {
      boolean flag = true; // This flag is true if all roles are requested
      Role[] roles = null;
      
      // -t is matched case-insensitively, so -T also selects the tree view. Every other parameter
      // is handled in the else branch.
      if (param != null && param.equalsIgnoreCase("-t")) {
        // Tree mode
        roles = ua.getRoles(null);
        if (roles == null || roles.length == 0) {
          error = "There is no roles in the UserAdmin";
        } else {
          // Print the tree executing a DFS
          boolean[] isNotRoot = new boolean[roles.length];
          // isNotRoot, filled in below, marks every role that is a member of some group or is not
          // a group at all. The groups left unmarked become the roots of the printed trees.
          boolean[] allPrinted = new boolean[roles.length]; // marks the last branch of a group
          boolean[] printed = new boolean[roles.length];    // marks the printed nodes of the tree
          int[] printPath = new int[roles.length];          // necessary for cycle detection
          // For a group, a slot stays null when the group has no members of that kind. For users
          // and plain roles, both slots stay null.
          int[][][] members = new int[roles.length][2][];   // [roles.length] = array of groups/users/roles; [2] = basic/required; [] = array of role indexes
          for (int i = 0; i < roles.length; i++) {
            if (roles[i].getType() == Role.GROUP) {
              // [0] = basic; [1] = required
              for (int j = 0; j < 2; j++) {
                Role[]  mems = (j == 0) ? ((Group)roles[i]).getMembers() : ((Group)roles[i]).getRequiredMembers(); 
                if (mems != null && mems.length > 0) {
                  members[i][j] = new int[mems.length];
                  for (int k = 0; k < mems.length; k++) {
                    for (int l = 0; l < roles.length; l++) {
                      // Members are mapped back to their positions in roles by comparing names in
                      // a linear search. Example: if roles is [admins, bob] and admins has the
                      // basic member bob, members[0][0] becomes {1} and isNotRoot[1] is set.
                      if (mems[k].getName().equals(roles[l].getName())) {
                        isNotRoot[l] = true;
                        members[i][j][k] = l;
                        break;
                      }
                    }
                  }
                }
              }
            } else {
              // Users and plain roles are never roots, so they appear only under the groups that
              // contain them.
              isNotRoot[i] = true;
            }
          }
          // "Tree(s)" followed by 33 spaces fills 40 columns, the same width to which printTree
          // pads each name before the member type.
          writer.print("Tree(s)");
          PCommandsUtils.printChars(writer, ' ', 33, false);
          writer.println("Member type");
          PCommandsUtils.printChars(writer, '-', 79, true);
          // The first pass prints one tree for each root group. printPath[0] holds the root, so
          // cycle detection starts from it.
          for (int i = 0; i < isNotRoot.length; i++) {
            if (!isNotRoot[i]) {
              printPath[0] = i;
              printTree(i, 0, false, false, roles, members, allPrinted, printed, printPath, writer);
            }
          }
          // print all groups between cycles etc. so all nodes will be printed
          int i;
          // A group that belongs to some group but cannot be reached from any root, such as one
          // inside a cycle with no root above it, is still unprinted after the first pass. This
          // loop picks the first such group, prints its tree, and repeats until every group is
          // printed. Each round marks at least the chosen group as printed, so the loop ends.
          while (true) {
            for (i = 0; i < printed.length; i++) {
              if (roles[i].getType() == Role.GROUP && !printed[i]) {
                break;
              }
            }
            if (i == printed.length) {
              break;
            }
            // At offset 0, printTree stores the index in printPath[0] itself, so the path need not
            // be set before this call.
            printTree(i, 0, false, false, roles, members, allPrinted, printed, printPath, writer);
          } 
        }
      } else {
        // Not Tree mode 
        if (param == null || param.equalsIgnoreCase("-u")) { // Users
          // With no parameter or with -u, the roles are fetched here and reused by the group and
          // plain-role listings below.
          roles = ua.getRoles(null);
          writer.print("Users:");
          if (roles == null || roles.length == 0) {
            writer.println(" <none>");
          } else {
            writer.println();
            for (int i = 0; i < roles.length; i++) {
              if (roles[i].getType() == Role.USER) {
                writer.println("  ".concat(roles[i].getName()));
              }
            }
          }
          flag = false;
        }
        if (param == null || param.equalsIgnoreCase("-g")) { // Groups
          // Only with -g is the list still unfetched at this point; with no parameter it was
          // already fetched in the users block.
          if (param != null && roles == null) {
            roles = ua.getRoles(null);
          }
          writer.print("Groups:");
          if (roles == null || roles.length == 0) {
            writer.println(" <none>");
          } else {
            writer.println();
            for (int i = 0; i < roles.length; i++) {
              if (roles[i].getType() == Role.GROUP) {
                writer.println("  ".concat(roles[i].getName()));
              }
            }
          }
          flag = false;
        }
        // flag stays true only when param is neither null, -u nor -g. The tree mode has already
        // taken -t, so the parameter is then read as a role name.
        if (!flag) { // Plain roles are listed after the users/groups
          // Plain Role entries are listed after no parameter, -u and -g alike. The "Roles:"
          // heading is printed only when at least one such entry exists.
          boolean rolesPrinted = false;
          for (int i = 0; roles != null && i < roles.length; i++) {
            if (roles[i].getType() == Role.ROLE) {
              if (!rolesPrinted) {
                writer.println("Roles:");
                rolesPrinted = true;
              }
              writer.println("  " + roles[i].getName());
            }
          }
        } else {
           // This flag is true if the parameter is the name of the role
          Role role = ua.getRole(param);
          // A parameter that names no role gives "No such role". Otherwise the role's type selects
          // the heading printed before its name.
          if (role == null) {
            error = NLS.fmt("No such role: {0}", param);
          } else {
            int type = role.getType();
            switch (type) {
              case Role.USER :
                writer.print("User: ");
                break;
              case Role.GROUP :
                writer.print("Group: ");
                break;
              case Role.ROLE :
                writer.print("Role: ");
                break;
              // An unrecognised type sets the error, and that skips the rest of the output for
              // this role.
              default :
                error = NLS.fmt("Unknown role type={0}", Integer.toString(type));
            }
            if (error == null) {
              writer.println(role.getName());
              // Print Role Properties
              Dictionary props = role.getProperties();
              writer.print("Properties:");
              if (props == null || props.size() == 0) {
                writer.println(" <none>");
              } else {
                writer.println();
                printProperties(props, null, false, writer);
              }
              // Print the Role members
              if (type == Role.GROUP) {
                writer.println("  Members:");
                Role[] members = null;
                writer.print("    Basic:");
                members = ((Group)role).getMembers();
                if (members == null || members.length == 0) {
                  writer.println(" <none>");
                } else {
                  writer.println();
                  printMembers(members, writer);
                }
                writer.print("    Required:");
                members = ((Group)role).getRequiredMembers();
                if (members == null || members.length == 0) {
                  writer.println(" <none>");
                } else {
                  writer.println();
                  printMembers(members, writer);
                }
              }
            }
          }
        }
      }
    } catch (InvalidSyntaxException ise) {} // Never happens as the filter is null in ua.getRoles(filter). 
    
    // Null when the listing was printed; otherwise a message for executeCommand to print.
    return error;
  }

  /**
   * Create a new role with @type and @name. If type = User, property "username" will be added
   */
  public String executeCreate(String name, int type) {
    String error = isUserAdminAvailable();
    if (error != null) {
      return error;
    }
    // The success text is prepared first and replaced only if createRole returns null, which the
    // UserAdmin API does when a role of that name already exists.
    error = NLS.fmt("Role: {0}  successfuly created", name);
    
    Role role = ua.createRole(name, type);
    if (role == null) {
      error = NLS.fmt("Unable to create role: {0}. May be it already exists", name);
    } else if (type == Role.USER) {
      Dictionary props = role.getProperties();
      // Users get a "username" property equal to their name. executeAuthorization finds users
      // through exactly this property, so a user that lacks it cannot be found by that command.
      props.put("username", name);
    }
    
    return error;
  }
  
  /**
   * Remove the role/group/user from the useradmin
   */
  public String executeDestroy(String name) {
    String error = isUserAdminAvailable();
    if (error != null) {
      return error;
    }
    
    // removeRole returns false when the role cannot be removed, for example when no role of that
    // name exists. Both outcomes are reported as a message.
    if (ua.removeRole(name)) {
      error = NLS.fmt("Role: {0} successfuly removed", name);
    } else {
      error = NLS.fmt("The role: {0} do not exists or can not be removed", name);
    }
    
    return error;
  }
  
  /**
   * Add a role/group/user (namely toAdd) to a group (namely addTo). If specified group does not exist or it exist but is not
   * a group - error will be returned also if the role that we want to add do not exists. This method must be called
   * very carefully because it is NOT checked for cycles
   */
  public String executeAddMember(String addTo, String toAdd, boolean addAsRequired) {
    String error = isUserAdminAvailable();
    if (error != null) {
      return error;
    }
    
    // The group is checked first for existence and then for type, so a name belonging to a user or
    // plain role gives "is not a group" rather than a membership error.
    Role group = ua.getRole(addTo);
    if (group == null) {
      error = NLS.fmt("Group: {0} do not exists", addTo);
    } else if (group.getType() != Role.GROUP) {
      error = NLS.fmt("Role: {0} is not a group", addTo);
    } else {
      Role role = ua.getRole(toAdd);
      if (role == null) {
        error = NLS.fmt("Role: {0} do not exists", toAdd);
      } else { 
        // Required members go through addRequiredMember and basic ones through addMember. False
        // from either is reported as the role already being in the group. No cycle check is made
        // here; the -t listing reports cycles when it meets them.
        boolean success = addAsRequired ? ((Group)group).addRequiredMember(role) : ((Group)group).addMember(role);
        if (!success) {
          error = NLS.fmt("Role: {0} is already added to Group: {1}", toAdd, addTo);
        }
      }
      // Reached only after a successful add. The message uses the member's own type, e.g. "User:
      // bob added to Group: admins".
      if (error == null) {
        error = NLS.fmt("{0}: {1} added to Group: {2}", getStringType(role.getType()), toAdd, addTo);
      }
    }
    
    return error;
  }

  /**
   * Removes role/group/user with name roleName from group with name groupName 
   * @param groupName name of the group
   * @param roleName name of the role/group/user that must be removed from group with name groupName
   * @return message - the result of the operation
   */
  public String executeRemoveMember(String groupName, String roleName) {
    String error = isUserAdminAvailable();
    if (error != null) {
      return error;
    }
    
    // The group and the role are checked in the same order as in executeAddMember, so the error
    // messages match.
    Role group = ua.getRole(groupName);
    if (group == null) {
      error = NLS.fmt("Group: {0} do not exists", groupName);
    } else if (group.getType() != Role.GROUP) {
      error = NLS.fmt("Role: {0} is not a group", groupName);
    } else {
      Role role = ua.getRole(roleName);
      if (role == null) {
        error = NLS.fmt("Role: {0} do not exists", roleName);
      } else { 
        // False from removeMember is reported as the role not being in the group.
        boolean success = ((Group)group).removeMember(role);
        if (!success) {
          error = NLS.fmt("Role: {0} is not added to Group: {1}", roleName, groupName);
        } else {
          error = NLS.fmt("{0}:  {1} removed from Group: {2}", getStringType(role.getType()), roleName, groupName);
        }
      }
    }
    
    return error;
  }

  /**
   * Prints all currently registered useradmins and the currently active one. If there is no useradmins registered - prints message
   */
  public void executeListUserAdmins(PrintStream writer) {
    // Print info about the currently active UserAdmin
    ServiceReference[] srefs = null;
    // uaSRef is read only when ua is set, since both are assigned together by setUserAdmin and
    // executeChangeUserAdmin.
    if (ua == null) {
      writer.println("Currently there is no active UserAdmin");
    } else {
      writer.println(NLS.fmt("Currently active UserAdmin is registered with ServiceID={0} by bundle with BundleID={1}",
                             Long.toString(uaServiceID),
                             Long.toString(uaSRef.getBundle().getBundleId())
                             )
                     );
    }
    
    // Print all current UserAdmins
    try {
      // Fetches every registered UserAdmin. An InvalidSyntaxException is ignored and leaves srefs
      // null, which is then reported as no services registered.
      srefs = bc.getServiceReferences(UserAdmin.class.getName(), "(objectClass=" + UserAdmin.class.getName() + ")");
    } catch(InvalidSyntaxException ise) {
    }
    
    if (srefs == null || srefs.length == 0) {
	    writer.println("There is no UserAdmin services registered");
    } else {
      writer.println("Currently registered UserAdmin services:");
      writer.print("ServiceID ");
      writer.print("BundleID ");
      writer.println("Location ");
      PCommandsUtils.printChars(writer, '-', 79, true);
      // One row per service: the service ID, the ID of the bundle that registered it, and that
      // bundle's location.
      for (int i = 0; i < srefs.length; i++) {
        String serviceIDS = null;
        String bundleIDS = null;
        // Example: service ID 42 and bundle ID 7 print "42" plus 8 spaces, then "7" plus 8 spaces,
        // then the location.
        writer.print(serviceIDS = ((Long)srefs[i].getProperty(Constants.SERVICE_ID)).toString());
        // This pads the ID to the 10-char "ServiceID " header. The bundle ID is padded below to the
        // 9-char "BundleID ".
        PCommandsUtils.printChars(writer, ' ', 10 - serviceIDS.length(), false);
        writer.print(bundleIDS = String.valueOf(srefs[i].getBundle().getBundleId()));
        PCommandsUtils.printChars(writer, ' ', 9 - bundleIDS.length(), false);
        writer.println(srefs[i].getBundle().getLocation());
      }
    }
  }
  
  /**
   * Sets as active the UserAdmin with the specified ServiceID
   */
  public String executeChangeUserAdmin(long serviceID) {
    String error = null;
    
    // Asking for the ID already recorded as active returns without looking up any services. Until
    // a UserAdmin has been set, the recorded ID is 0.
    if (serviceID == uaServiceID) {
      error = "This UserAdmin is currently active";
    } else {
      ServiceReference[] srefs = null;
      
      try {
        srefs = bc.getServiceReferences(UserAdmin.class.getName(), "(objectClass=" + UserAdmin.class.getName() + ")");
      } catch(InvalidSyntaxException ise) {
      }
      
      if (srefs == null || srefs.length == 0) {
      	error = "There is no UserAdmin services registered";
      } else {
        // The loop stops as soon as a match sets the message. If nothing matches, the message is
        // still null and becomes the not-found text below.
        for (int i = 0; i < srefs.length && error == null; i++) {
          if (((Long)srefs[i].getProperty(Constants.SERVICE_ID)).longValue() == serviceID) {
            // The previous service is released before the new one is obtained, so after each
            // switch only the reference in uaSRef is held through this path.
            if (uaSRef != null) {
              bc.ungetService(uaSRef);
            }
            // ua, uaSRef and uaServiceID are replaced together. Unlike setUserAdmin, this path
            // leaves isUASetted unchanged.
            ua = (UserAdmin)bc.getService(srefs[i]);
            uaSRef = srefs[i];
            uaServiceID = serviceID;
            error = "Active UserAdmin service has been changed";
          }
        }
        if (error == null) {
          error = NLS.fmt("There is no UserAdmin services registered with ServiceID={0}", 
                          Long.toString(serviceID)
                          );
        }
      }
    }
    
    return error;
  }

  /**
   * Prints properties/credentials of the specified role. If isCredential = true 
   * prints credentials, else - properties. 
   * If propName != null - prints only the specified property
   */
  public String executePrintPropsCreds(String roleName, String propName, 
                                       boolean isCredential, boolean isDECFormat,
                                       PrintStream writer) {
    String error = isUserAdminAvailable();
    if (error != null) {
      return error;
    }
    
    // The role name is looked up directly, unlike executeAuthorization, which searches by the
    // "username" property.
    Role role = ua.getRole(roleName);
    if (role == null) {
      error = NLS.fmt("Role: {0} do not exists", roleName);
    } else {
      Dictionary dict = null;
      if (isCredential) {
        // Credentials exist only on users. Group extends User in the OSGi UserAdmin API, so the
        // cast below works for both accepted types.
        if (role.getType() != Role.USER && role.getType() != Role.GROUP) {
          error = "You must specify User or Group in order to get a credential(s)";
        } else {
          dict = ((User)role).getCredentials();
          // An empty dictionary is reported as an error here, which also means printProperties
          // never receives an empty dictionary from this method.
          if (dict.size() == 0) {
            error = "There is no any credentials for this role";
          }
        }
      } else {
        dict = role.getProperties();
        if (dict.size() == 0) {
          error = "There is no any properties for this role";
        }
      }
      if (error == null) {
        // With a name, only that entry is printed, after checking that it exists; without one, a
        // heading and the whole dictionary follow. Example: "get -c bob pw" when bob has no pw
        // credential returns "There is no credential: pw in User: bob".
        if (propName != null) {
          Object value = dict.get(propName);
          if (value == null) {
            error = NLS.fmt("There is no {0}{1} in {2}: {3}", 
                            new Object[] {(isCredential) ? "credential: " : "property: ", propName, getStringType(role.getType()), roleName}
                            );
          } else {
            printProperties(dict, propName, isDECFormat, writer);
          }
        } else {
          writer.println(NLS.fmt("{0} for {1}: {2}", 
                                 (isCredential) ? "Credentials" : "Properties", 
                                 getStringType(role.getType()), 
                                 roleName));
          printProperties(dict, null, isDECFormat, writer);
        }
      }
    }
    
    return error;
  }

  /**
   * Remove property/credentials with name propName of the role named roleName. If isCredential = true removes the credential, if it (with name propName) exists
   */
  public String executeRemovePropCred(String roleName, String propName, boolean isCredential) {
    String error = isUserAdminAvailable();
    if (error != null) {
      return error;
    }
    
    Role role = ua.getRole(roleName);
    if (role == null) {
      error = NLS.fmt("Role: {0} do not exists", roleName);
    } else {
      Dictionary dict = null;
      if (isCredential) {
        // The type checks and empty-dictionary checks match executePrintPropsCreds, so remove
        // reports the same messages for the same situations.
        if (role.getType() != Role.USER && role.getType() != Role.GROUP) {
          error = "You must specify User or Group in order to remove a credential(s)";
        } else {
          dict = ((User)role).getCredentials();
          if (dict.size() == 0) {
            error = "There is no any credentials for this role";
          }
        }
      } else {
        dict = role.getProperties();
        if (dict.size() == 0) {
          error = "There is no any properties for this role";
        }
      }
      if (error == null) {
        Object value = dict.get(propName);
        if (value == null) {
          error = NLS.fmt("There is no {0}{1} in {2}: {3}", 
                          new Object[] {(isCredential) ? "credential: " : "property: ", propName, getStringType(role.getType()), roleName}
                          );
        } else {
          // The dictionary comes from getProperties or getCredentials, whose changes the UserAdmin
          // API applies to the role, so no separate save step follows.
          dict.remove(propName);
          error = NLS.fmt("{0}{1} has been removed from {2}: {3}", 
                          new Object[] {(isCredential) ? "Credential: " : "Property: ", propName, getStringType(role.getType()), roleName}
                          );
        }
      }
    }

    return error;
  }

  /**
   * Puts a property/credential into a role. After the options come the role name, the property name and
   * optionally the value.
   */
  public String executePut(String[] params) {
    String error = isUserAdminAvailable();
    if (error != null) {
      return error;
    }
    
    // Flags for -c (credential), -b (byte array), -d (decimal input) and -s (string input).
    boolean isCred = false;
    boolean isArr = false;
    boolean isDEC = false;
    boolean isSTR = false;
    String roleName = null;
    String propName = null;
    Object propValue = null;
    int lastFound = 0; // Index of the last option found; afterwards walks over role, name and value
    int valueLength = 0;
    
    // Parse the options
    for (int i = 0; i < params.length; i++) {
      // Every parameter is scanned, including those after the role and name, so a value spelled
      // like an option is taken as that option and moves lastFound. Options are matched
      // case-insensitively. Repeating one, or giving both -d and -s, stops the scan with an error.
      if (params[i].equalsIgnoreCase("-c")) {
        if (isCred) {
          error = "Duplicate parameter";
          break;
        }
        isCred = true;
        lastFound = i;
      } else if (params[i].equalsIgnoreCase("-b")) {
        if (isArr) {
          error = "Duplicate parameter";
          break;
        }
        isArr = true;
        lastFound = i;
      } else if (params[i].equalsIgnoreCase("-d")) {
        if (isDEC) {
          error = "Duplicate parameter";
          break;
        }
        if (isSTR) {
          error = "Option -s already specified";
          break;
        }
        isDEC = true;
        lastFound = i;
      } else if (params[i].equalsIgnoreCase("-s")) {
        if (isSTR) {
          error = "Duplicate parameter";
          break;
        }
        if (isDEC) {
          error = "Option -d already specified";
          break;
        }
        isSTR = true;
        lastFound = i;
      }
    }
    // -d and -s only describe byte-array input, so they require -b.
    if ((isDEC || isSTR) && !isArr) {
      error = "You can not specify -d or -s without -b option";
    }

    if (error == null) {
      // Because -d and -s need -b, any option seen means -c or -b is set, and lastFound points at
      // the last option; one step on reaches the role. With no options lastFound stays 0 and the
      // role is params[0]. Example: "put -c -b -d bob key 1 2" gives lastFound 2, so the role
      // "bob" is at 3, the name "key" at 4, and two values remain.
      if (isCred || isArr) {
        lastFound++;
      }
      if (lastFound >= params.length) {
        error = "Not enough parameters";
      } else {
        roleName = params[lastFound]; 
        lastFound++;
        if (lastFound >= params.length) {
          error = "Not enough parameters";
        } else {
          propName = params[lastFound];
          lastFound++;
          // valueLength counts the parameters after the name and stays 0 when there are none.
          if (lastFound < params.length) {
            valueLength = params.length - lastFound;
          }
        }
        // This runs even when the property name is missing. The error already set then keeps
        // dict.put from writing anything, unless the role lookup replaces it.
        Role role = ua.getRole(roleName);
        if (role == null) {
          error = NLS.fmt("Role: {0} do not exists", roleName);
        } else {
          // Here we have the role on which we will add a property
          Dictionary dict = null;
          if (isCred) {
            if (role.getType() != Role.USER && role.getType() != Role.GROUP) {
              error = "You must specify User or Group in order to put a credential";
            } else {
              dict = ((User)role).getCredentials();
            }
          } else {
            dict = role.getProperties();
          }
          if (error == null) {
            // Without -b the value is a single string, or empty when none is given. Two or more
            // words are rejected rather than joined.
            if (!isArr) {
              if (valueLength == 0) {
                propValue = "";
              } else if (valueLength == 1) { 
                propValue = params[lastFound];
              } else {
                error = "Too many parameters";
              }
            } else {
              if (isSTR) {
                if (valueLength == 0) {
                  propValue = new byte[0];
                } else if (valueLength == 1) {
                  // The string is converted to bytes with the platform's default charset.
                  propValue = params[lastFound].getBytes();
                } else {
                  error = WRONG_PARAMETERS_NUMBER;
                }
              } else {
                // Without -s each remaining parameter is one byte, parsed in base 10 with -d and
                // in base 16 otherwise. The loop stops at the first bad element and leaves the
                // error set, so nothing is stored.
                propValue = new byte[valueLength];
                for (int i = lastFound; i < params.length && error == null; i++) {
                  try {
                    int j = Integer.parseInt(params[i], (isDEC) ? 10 : 16); 
                    // Both signed and unsigned readings are accepted, and the cast keeps the low
                    // eight bits. Example: "255" with -d and "FF" without it both store -1; "200"
                    // with -d stores -56; "256" is rejected.
                    if (j >= - 128 && j <= 255) {
                      ((byte[])propValue)[i - lastFound] = (byte)j;
                    } else {
                      error = 
                      "Wrong value for array element. Must be in interval [-128; 255] in DEC or [00; FF] in HEX";
                    }
                  } catch (NumberFormatException e) {
                    error = "Number format error";
                  }
                }
              }
            }
            if (error == null) {
              // Writes into the role's dictionary and replaces any entry of the same name. Success
              // returns null, so a put that works prints nothing.
              dict.put(propName, propValue);
            }
          }
        }
      }
    }
    
    return error;
  }

  /**
   * Prints all roles implied by the user with the specified name
   */
  public String executeAuthorization(String userName, PrintStream writer) {
    String error = isUserAdminAvailable();
    if (error != null) {
      return error;
    }
    
    // Users are found through their "username" property, which executeCreate sets to the role
    // name; the role name itself is not searched.
    User user = ua.getUser("username", userName);
    if (user == null) {
      error = NLS.fmt("User: {0} do not exists", userName);
    } else {
      // getRoles lists the names of all roles the user implies. A null or empty result is reported
      // as a message instead of an empty list.
      Authorization autho = ua.getAuthorization(user);
      String[] implied = autho.getRoles();
      if (implied == null || implied.length == 0) {
        error = NLS.fmt("There is no roles implied by User: {0}", userName);
      } else {
        writer.println(NLS.fmt("User: {0} implies:", userName));
        for (int i = 0; i < implied.length; i++) {
          writer.println("  " + implied[i]);
        }
      }
    }
    
    return error;
  }
  
  /**
   * Returns true if command is found in the corresponding index of COMMANDS_INFO array
   */
  protected boolean checkCommand(String command, int commandsInfoIndex) {
    // Lower-casing makes commands case-insensitive, e.g. "LS" matches the alias "ls", since all
    // aliases in the table are lower case. Calling getCommandsInfo builds the table on the first
    // dispatch if it does not exist yet.
    command = command.toLowerCase();
    String[] commandNames = getCommandsInfo()[commandsInfoIndex].getNames();
    // The scan order does not affect the result; any matching alias returns true.
    for (int i = commandNames.length - 1; i >= 0; i--) {
      if (command.equals(commandNames[i])) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Just return a type according to the passed @param
   */
  protected String getStringType(int type) {
    // Used in messages and tree labels. Any type other than the three standard ones gets the
    // fallback text.
    return type == Role.ROLE ? "Role" : 
           type == Role.USER ? "User" : 
           type == Role.GROUP ? "Group" : "Uknown";
  }
  
  /**
   * Prints members type names of @param roles
   */
  protected void printMembers(Role[] members, PrintStream writer) {
    // Each member is printed on its own line, indented six spaces, with its type in parentheses,
    // e.g. "      bob (User)".
    for (int i = 0; i < members.length; i++) {
      int type = members[i].getType();
      writer.println("      " + members[i].getName() + " (" + getStringType(type) + ")");
    }
  }
  
  /**
   * Prints recursively a tree of the UserAdmin
   * @param currentIndex The root of the current sub-tree
   * @param offset The offset of the subtree (how many spaces)
   * @param basic Is the currentIndex basic member
   * @param last Is this the last member of the father (the last branch)
   * @param roles The array of all roles in the UserAdmin
   * @param members Details info about the member roles of the tree. [Role Index][0 - basic member; 1 - Required member]
   * @param allPrinted Array mark each node with 'true' if it is the last branch for its father otherwise - 'false' 
   *        (if 'false' the '|' sign will be printed in the tree, else ' ')
   * @param printed Array mark each node with 'true' if it has been printed otherwise - 'false'
   * @param writer The stream to write to
   */
  protected void printTree(int currentIndex, int offset, boolean basic, boolean last, Role[] roles, 
      int[][][] members, boolean[] allPrinted, boolean[] printed, int[] printPath, PrintStream writer) {
    // This recursion DFS-walk through the relations
    writer.print(' ');
    // Each line starts with two spaces, so the prefix before the name is 2 + 2 × offset characters
    // long.
    writer.print(' ');

    String roleName = roles[currentIndex].getName();
    if (offset != 0) {
      // Print the lines of all fathers
      for (int i = 0; i < offset - 1; i++) {
        // Each ancestor level except the direct parent draws '|' to continue that ancestor's
        // branch, unless allPrinted shows its last child is being drawn. Example: with printPath
        // [A, B] at offset 2, while A still has later children the line starts "  | " and then
        // "|-" or "\-".
        if (!allPrinted[printPath[i]]) {
          writer.print('|');
          writer.print(' ');  
        } else {
          writer.print(' ');
          writer.print(' ');
        }
      }
      // The last child of its parent gets '\' as its corner; every other child gets '|'.
      writer.print((last) ? '\\' : '|');
      writer.print('-');
    }
    
    writer.print(roleName);
    // Names are padded to column 40 so the member type lines up under the "Member type" header; a
    // longer name gets a single space. Example: at offset 1 the name "bob" takes 2 + 2 + 3 = 7
    // columns, so 33 spaces follow.
    if (offset * 2 + 2 + roleName.length() > 40) {
      writer.print(' ');
    } else {
      PCommandsUtils.printChars(writer, ' ', 40 - (offset * 2 + 2 + roleName.length()), false);
    }
    // print cycle error and return if detected
    for (int i = 0; i < offset; i++) { 
      // A node already on the path from the root closes a membership cycle. The line ends with the
      // error and the walk stops there without descending again, which is what makes the recursion
      // terminate on cyclic groups.
      if (printPath[i] == currentIndex) {
        writer.println("ERROR! Cycle detected!");
        return;
      }
    }

    // if root then group is not a member
    if (offset != 0) {
      // The label combines the kind of membership in the parent with the node's own type, e.g.
      // "Required User".
      writer.println((basic ? "Basic " : "Required ") + getStringType(roles[currentIndex].getType()));
    } else {
      writer.println("Root (This group is not a member)");
    }
    
    // mark the node as printed
    printed[currentIndex] = true;
    // update the current sub-tree of the tree 
    printPath[offset] = currentIndex;
    // becomes true while the last branch is printed, so no more '|' signs are drawn below this node
    allPrinted[currentIndex] = false;
    // Basic members (j = 0) are drawn before required ones (j = 1). The value passed as last is
    // true only for the final required member, or for the final basic member when there are no
    // required members. It is stored in allPrinted for this node before the recursive call, so
    // descendants of the last branch draw a space instead of '|' at this level.
    if (roles[currentIndex].getType() == Role.GROUP) {
      for (int j = 0; j < 2; j++) {
        if (members[currentIndex][j] != null) {
          for (int i = 0; i < members[currentIndex][j].length; i++) {
            // Recursively print all members of this group
            printTree(members[currentIndex][j][i], offset + 1, 
                (j == 0),
                (allPrinted[currentIndex] =
                  (i == members[currentIndex][j].length - 1) && 
                  (j == 1 || 
                      (j == 0 && (members[currentIndex][1] == null || members[currentIndex][1].length == 0))
                      )
                 ), 
                 roles, members, allPrinted, printed, printPath, writer);
          }
        }
      }
    } 
  }
  
  /**
   * Prints the propeties/credentials of the specified @param dict
   * if @param key is specified then prints only a property with name = @param key
   */
  protected void printProperties(Dictionary dict, String key, boolean dec, PrintStream writer) {
    // "Name" plus 35 spaces fills 39 columns, the width printProperty gives to names. "Type " and
    // "Length " add 5 and 7, so values start in column 51.
    writer.print("Name");
    PCommandsUtils.printChars(writer, ' ', 35, false);
    writer.print("Type ");
    writer.print("Length ");
    writer.println("Value");
    PCommandsUtils.printChars(writer, '-', 79, true);
    // With a key, only that entry is printed. If it is missing, printProperty reports it.
    if (key != null) {
      printProperty(key, dict.get(key), dec, writer);
    } else {
      // With several keys, the keys are collected, non-String keys are reported and dropped, and
      // the rest are sorted before printing, so output order does not depend on the dictionary's
      // enumeration order.
      if (dict.size() > 1) {
        String[] keys = new String[dict.size()];
        int i = 0;
        int size = 0;
        boolean allOK = true;
        Enumeration keysEnum = dict.keys();
        while (keysEnum.hasMoreElements()) {
          try {
            // i advances for every key but size only for String keys, so a failed cast leaves a
            // null slot that the compaction below removes. Example: keys "a", 5, "b" give keys
            // {"a", null, "b"}, size 2 and temp {"a", "b"}.
            keys[i] = (String)keysEnum.nextElement();
            size++;
          } catch(ClassCastException cce) {
            writer.println("  Prop/cred with wrong key detected!");
            keys[i] = null;
            allOK = false;
          }
          i++;
        }
        if (!allOK) {
          int j = 0;
          String[] temp = new String[size];
          for (i = 0; i < keys.length; i++) {
            if (keys[i] != null) {
              temp[j++] = keys[i];
            }
          }
          keys = temp;
        }
        PCommandsUtils.sort(keys, true, false);
        for (i = 0; i < keys.length; i++) {
          printProperty(keys[i], dict.get(keys[i]), dec, writer);
        }
      } else {
        // A single entry is printed without sorting. This branch takes an element without calling
        // hasMoreElements, so the dictionary must not be empty; executeList and
        // executePrintPropsCreds check the size before calling.
        Enumeration keysEnum = dict.keys();
        try {
          key = (String)keysEnum.nextElement();
          printProperty(key, dict.get(key), dec, writer);
        } catch(ClassCastException cce) {
          writer.println("  Prop/cred with wrong key detected!");
        }
      }
    }
  }
  
  /**
   * Prints a column of a property in the corrsponding useradmin command output format
   */
  protected void printProperty(String name, Object value, boolean dec, PrintStream writer) {
    writer.print(name);
    // A name longer than 39 characters is printed on its own line, and the type column starts on
    // the next line after 39 spaces.
    if (name.length() > 39) {
      writer.println();
      PCommandsUtils.printChars(writer, ' ', 39, false);
    } else {
      PCommandsUtils.printChars(writer, ' ', 39 - name.length(), false);
    }
    // A null value arises when a requested key is missing. The message replaces the type, length
    // and value columns.
    if (value == null) {
      writer.println("No such property/credential!");
    } else if (value instanceof String) {
      writer.print("Str  ");
      String lengthS = null;
      writer.print(lengthS = String.valueOf(((String)value).length()));
      // Pads the length figure to the 7-column field. The returned offset is passed on to
      // fillColumn together with the value column, 51.
      int off = PCommandsUtils.printSpaces(writer, 7, lengthS.length()); // 7 spaces
      if (((String)value).length() == 0) {
        writer.println("<empty>");
      } else {
        // An empty string is shown as "<empty>"; any other string is written by fillColumn
        // starting in column 51.
        PCommandsUtils.fillColumn(writer, 51, (String)value, off);
      }
    } else if (value instanceof byte[]) {
      writer.print("Bin  ");
      byte[] bytes = null;
      String lengthS = null;
      writer.print(lengthS = String.valueOf((bytes = (byte[])value).length));
      int off = PCommandsUtils.printSpaces(writer, 7, lengthS.length()); // 7 spaces
      if (bytes.length != 0) {
        if (dec) {
          // In decimal mode each byte is shown unsigned, right-aligned in three characters and
          // separated by single spaces. Example: bytes {5, -1, 42} become "  5 255  42".
          StringBuffer sb = new StringBuffer(bytes.length * 4);
          int bytei;
          for (int i = 0; i < bytes.length; i++) {
            bytei = bytes[i] & 0xff;
            if (bytei < 100) {
              sb.append(' ');
              if (bytei < 10) {  
                sb.append(' ');
              }
            }
            sb.append(bytei);
            if (i < bytes.length - 1) {
              sb.append(' ');
            }
          }
          PCommandsUtils.fillColumn(writer, 51, sb.toString(), off);
        } else {
          // In hex mode each row holds eight bytes: hex pairs grouped two bytes at a time, then
          // padding, then the same bytes as characters.
          for (int i = 0; i < bytes.length; i+=8) {
            if (i > 7) {
              // Continuation rows are padded to 50 rather than 51 because the first byte of such a
              // row has an even, non-zero index. The byte loop below therefore prints a space
              // before it, so the hex text still starts in column 51.
              PCommandsUtils.printChars(writer, ' ', 50, false);
            }
            int j = 0;
            int index = i;
            // A space precedes every even index except 0, so a full first row reads "0001 0203
            // 0405 0607" for bytes 0 to 7.
            for (; j < 8 && index < bytes.length; j++, index++) {
              if (index != 0 && index % 2 == 0) {
                writer.print(' ');
              }
              // Each nibble becomes a character by adding 0x30 for 0 to 9 or 0x37 for 10 to 15,
              // which gives '0' to '9' and 'A' to 'F'. Example: byte 0xAB prints "AB".
              int nibble = (bytes[index] & 0xf0) >>> 4;
              writer.print((char)(nibble + ((nibble > 9) ? 0x37 : 0x30)));
              nibble = bytes[index] & 0xf;
              writer.print((char)(nibble + ((nibble > 9) ? 0x37 : 0x30)));
            }
            // The hex part of a row takes j*2 characters plus (j-1)/2 group spaces and is padded
            // up to 20. Example: a full row of 8 bytes uses 16 + 3 = 19 characters and gets 1
            // space; a row of 3 bytes uses 6 + 1 = 7 and gets 13.
            PCommandsUtils.printChars(writer, ' ', 20 - (j * 2 + (j - 1) / 2), false);
            j = 0;
            index = i;
            for (; j < 8 && index < bytes.length; j++, index++) {
              int bytei = bytes[index] & 0xff;
              // Bytes from 0x20 to 0x7f are printed as themselves and all others as '.', so
              // control characters cannot break the layout.
              if (bytei >= 0x20 && bytei <= 0x7f) {
                writer.print((char)bytei);
              } else {
                writer.print('.');
              }
            }
            writer.println();
          }
        }
      } else {
        writer.println("<empty>");
      }
    } else {
      // Only String and byte[] values are formatted; any other type gets this notice instead.
      writer.println("Value with wrong type detected. Must be java.lang.String or byte-array");
    }
  }
  
  /**
   * Sets as the UserAdmin used in this group the UserAdmin which calls this method
   */
  public synchronized void setUserAdmin(UserAdmin ua, ServiceReference uaSRef) {
    // Both fields are assigned even when null, which is how the service is cleared. isUASetted and
    // uaServiceID change only when both arguments are non-null, so after clearing, the last
    // service's ID stays recorded.
    this.ua = ua;
    this.uaSRef = uaSRef;
    if (ua != null && uaSRef != null) {
	    isUASetted = true;
	    // The ID comes from the reference's standard service.id property, which holds a Long.
	    uaServiceID = ((Long)uaSRef.getProperty(Constants.SERVICE_ID)).longValue();
    }
  }

  /**
   * If UserAdmin == null return error message
   */
  protected synchronized String isUserAdminAvailable() {
    // Synchronized like setUserAdmin, so the check sees the latest assignment made there.
    if (ua == null) {
      return "UserAdmin is not available";
    }
    return null;
  }
  
  /**
   * Returns the reference recorded by setUserAdmin or executeChangeUserAdmin, or null before
   * either has run.
   */
  public synchronized ServiceReference getUserAdminServiceReference() {
    return uaSRef;
  }
  
  /**
   * 0 until a UserAdmin has been recorded; executeChangeUserAdmin compares requested IDs against
   * this value.
   */
  public synchronized long getUserAdminServiceId() {
    return uaServiceID;
  }
  
  /**
   * True once setUserAdmin has received a non-null service and reference. Clearing the service
   * later does not reset it.
   */
  public boolean isUASetted() {
    return isUASetted;
  }
}
