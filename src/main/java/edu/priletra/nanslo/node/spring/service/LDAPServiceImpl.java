/*
 * Manages lab user and group accounts in an Active Directory through Spring LDAP's LdapTemplate,
 * and exposes some of these operations as JSON web endpoints under /ldap. Users and groups sit
 * under container DNs read from node properties, with built-in defaults, relative to the
 * template's base; when a container is missing it is created level by level and the bind is
 * retried once. Every object this class binds carries a description marker, and removeUser deletes
 * only users that carry it. A session runs through enableUserForTimeAndGroup, which writes logon
 * hours, moves the expiry to the next midnight and enables the account before adding group
 * membership, and disableUser undoes this. Attribute changes go through modifyDN, so AD refusals
 * gain a password-policy hint.
 */
package edu.priletra.nanslo.node.spring.service;

import edu.priletra.nanslo.node.spring.security.model.LDAPUserInfo;
import edu.priletra.nanslo.node.utils.MicrosoftADHelper;
import edu.priletra.nanslo.node.utils.StackHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.SortedSet;
import java.util.TimeZone;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.ldap.NameAlreadyBoundException;
import org.springframework.ldap.NameNotFoundException;
import org.springframework.ldap.core.AttributesMapper;
import org.springframework.ldap.core.DirContextAdapter;
import org.springframework.ldap.core.DistinguishedName;
import org.springframework.ldap.core.LdapRdn;
import org.springframework.ldap.core.LdapTemplate;
import org.springframework.ldap.core.support.BaseLdapPathAware;
import org.springframework.ldap.filter.EqualsFilter;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Wrap the spring ldap package for simpler interfaces.
 *
 */
@Controller
@RequestMapping(value = "/ldap", produces = "application/json")
public class LDAPServiceImpl implements LDAPService, BaseLdapPathAware {
  static {
    // The AD we need to connect to uses a self-signed certificate.
    // It is trusted once it is imported into the trust store (javax.net.ssl.trustStore).
    MicrosoftADHelper.trustSelfSignedSSL();
  }
  private static Logger LOG = Logger.getLogger(StackHelper.callerClass());

  /**
   * Written into the description of every user, group and container this class binds; removeUser
   * compares against it exactly, so changing the text leaves users created earlier undeletable by
   * removeUser.
   */
  public static final String CREATED_BY_LAB_NODE_SCHEDULER = "Created by Lab Node Scheduler";

  /**
   * Source of the container DNs and of ldap.timezone; getNodeProperties substitutes an empty
   * Properties when nothing was injected, so the built-in defaults apply.
   */
  @Autowired
  Properties nodeProperties;

  /**
   * The single template that every read and write goes through; allGroupNames and
   * createDnForAdgroup turn on its ignore-partial-result flag, and that setting stays for all
   * later calls.
   */
  @Autowired
  @Qualifier("ldapTemplate")
  LdapTemplate ldapTemplate;
  /**
   * Filled by setBaseLdapPath or lazily by getBaseLdapPath; used only to turn relative user and
   * group DNs into full ones for member values.
   */
  private DistinguishedName baseLdapPath;

  /**
   * Cached after the first getAdServerTimeZone call, so a later change to the property is not
   * seen.
   */
  private String adTimeZone;

  /**
   * Find existing user or create new user
   *
   */
  @Override
  public void createOrUpdateUser(String loginName, String pseudonym, String password) {
    // The lookup, the password change and the bind all use this relative DN; with the default
    // property it reads cn=jdoe,OU=NANSLO Users,OU=NANSLO for login jdoe.
    DistinguishedName newContactDN = createDistinguishedUserNameForLab();
    newContactDN.add("cn", loginName);

    DirContextAdapter existing = getExistingObject(newContactDN);

    // An existing entry only has its password replaced; its logon hours, expiry and enabled state
    // are left as they are.
    if (existing != null) {
      changeUserPassword(newContactDN, password);
    } else {
      bindNewUser(newContactDN, loginName, pseudonym, password);
    }
  }

  /**
   * Change the password for an existing user.
   *
   * @param newContactDN
   * @param password
   */
  public void changeUserPassword(DistinguishedName newContactDN, String password) {
    LOG.debug("Changing existing password for user " + newContactDN);
    // The new value is encoded by MicrosoftADHelper.unicodePwd before it is written, and a refusal
    // from AD reaches the caller through modifyDN.
    modifyDN(newContactDN, "modify user " + newContactDN, //
        mi(DirContext.REPLACE_ATTRIBUTE, "unicodePwd", MicrosoftADHelper.unicodePwd(password))
    );
  }

  /**
   * Create new user in specified container
   */
  public void bindNewUser(DistinguishedName newContactDN, String loginName, String pseudonym, String password) {
    // The public entry always starts with recursion false, which allows exactly one
    // container-creation retry.
    bindNewUser(newContactDN, loginName, pseudonym, password, false);
  }

  /**
   * Create the user; if the container is missing, create it and retry once.
   */
  private void bindNewUser(DistinguishedName newContactDN, String loginName, String pseudonym, String password, boolean recursion) {
    LOG.debug("Creating new user in active directory: " + loginName + " aka " + pseudonym);
    Attributes personAttributes = new BasicAttributes();
    BasicAttribute personBasicAttribute = new BasicAttribute("objectclass");
    personBasicAttribute.add("person");
    personBasicAttribute.add("user");
    personAttributes.put(personBasicAttribute);
    // All naming attributes take the login name; only displayName below takes the pseudonym.
    personAttributes.put("givenName", loginName);
    personAttributes.put("name", loginName);
    personAttributes.put("cn", loginName);
    personAttributes.put("sn", loginName);

    // special description marker for removing a user later
    personAttributes.put("description", CREATED_BY_LAB_NODE_SCHEDULER);

    // initial non-encoded password. later, the accountControl is set to 66050
    personAttributes.put("userpassword", password);

    // expiration date in the past keeps the new account unusable until enabled
    Date newExp = createExpDate(new Date(0));
    // Example: with the JVM in UTC, createExpDate(new Date(0)) gives midnight at the start of the
    // day after the epoch, which MicrosoftADHelper then converts to AD's long date form.
    long newexp = MicrosoftADHelper.getAdLongDateFrom(newExp);

    LOG.debug("Setting accountExpires to " + newexp + " (" + newExp + ")");
    personAttributes.put("accountExpires", "" + newexp);

    personAttributes.put("userPrincipalName", loginName);
    personAttributes.put("sAMAccountName", loginName);
    personAttributes.put("displayName", pseudonym);

    personAttributes.put("pwdLastSet", "0");
    personAttributes.put("lockOutTime", "0");
    personAttributes.put("unicodePwd", MicrosoftADHelper.unicodePwd(password));

    // 66050: normal account, password never expires, disabled
    personAttributes.put("userAccountControl", "66050");
    try {
      // A null object means the entry is built purely from personAttributes.
      getLdapTemplate().bind(newContactDN, null, personAttributes);

      LOG.debug("Created new user in active directory: " + loginName);

    } catch (NameNotFoundException nnfe) {
      if (recursion) {
        throw nnfe;
      }
      createUserDnPath();
      bindNewUser(newContactDN, loginName, pseudonym, password, true);
    } catch (RuntimeException iae) {
      rethrowADException("add user " + loginName, iae);
    }

  }

  /**
   * Truncates to midnight and adds one day in the JVM's default time zone, giving the start of the
   * next day; for example 14:25:07.300 becomes 00:00:00.000 the following day, and an input
   * already at midnight still moves a full day ahead.
   */
  protected Date createExpDate(Date date) {
    Calendar c = Calendar.getInstance();
    c.setTime(date);
    c.set(Calendar.MILLISECOND, 0);
    c.set(Calendar.MINUTE, 0);
    c.set(Calendar.SECOND, 0);
    c.set(Calendar.HOUR_OF_DAY, 0);
    c.add(Calendar.DATE, 1);
    return c.getTime();
  }

  private void rethrowADException(String action, RuntimeException iae) {
    // Only messages containing one of these two AD phrases are wrapped, with a password-policy
    // hint and the original as cause; anything else is rethrown as the same object, so outer catch
    // clauses still see its own type.
    if (iae.getMessage().contains("Error in attribute conversion") || iae.getMessage().contains("WILL_NOT_PERFORM")) {
      throw new RuntimeException("Active directory refused to " + action + ". Check that the password is compliant with the policy", iae);
    }
    throw iae;
  }

  /**
   * Add a user to a group.
   */

  public void addUserToGroup(String loginName, String adGroup) {
    // The group and user names are resolved under their respective lab containers; a false from
    // addDNUserToGroup, meaning any failure other than an existing membership, becomes a
    // RuntimeException here.
    DistinguishedName groupDN = createDistinguishedGroupNameForLab();
    groupDN.add("cn", adGroup);
    DistinguishedName userDN = createDistinguishedUserNameForLab();
    userDN.add("cn", loginName);
    if (!addDNUserToGroup(userDN, groupDN)) {
      throw new RuntimeException("Unable to add user " + loginName + " to group " + adGroup);
    }

  }

  /**
   * Returns true both for a fresh add and when AD reports the value already bound; any other
   * exception is only logged at debug level and turned into false.
   */
  public boolean addDNUserToGroup(DistinguishedName userDN, DistinguishedName groupDN) {
    // The member value must be a full DN, so the base path is appended to each relative name.
    String userDistinguishedName = userDN.toString() + "," + getBaseLdapPath();
    String groupDistinguishedName = groupDN.toString() + "," + getBaseLdapPath();
    try {
      LOG.debug("Group name: " + groupDistinguishedName);

      DistinguishedName distinguishedName = new DistinguishedName(userDistinguishedName);

      // Splitting the lowercased full DN at ",dc" drops the domain components again, so the modify
      // targets the relative group name; for example cn=lab1,ou=citrix,ou=nanslo
      // groups,ou=nanslo,dc=school,dc=local yields cn=lab1,ou=citrix,ou=nanslo groups,ou=nanslo.
      String[] split = groupDistinguishedName.toLowerCase().split(",dc");
      modifyDN(new DistinguishedName(split[0]), //
          "add user " + userDistinguishedName + " to group " + groupDistinguishedName, //
          new ModificationItem(DirContext.ADD_ATTRIBUTE, new BasicAttribute("member", distinguishedName.encode())));
      LOG.debug("Added user " + userDistinguishedName + " to group " + split[0]);
      return true;

    } catch (NameAlreadyBoundException nambe) {
      LOG.debug("User " + userDistinguishedName + " already member of group " + groupDistinguishedName);
      return true;

    } catch (Exception e) {
      LOG.debug("Error on adding user to group", e);
    }
    return false;
  }

  @Override
  @RequestMapping(value = "/groups", method = RequestMethod.GET)
  public
  @ResponseBody
  List<String> allGroupNames() {
    // Searches the whole subtree of the group container for group objects and maps each hit to the
    // first value of its cn.
    EqualsFilter filter = new EqualsFilter("objectclass", "group");

    SearchControls searchControls = new SearchControls();
    searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);

    // The flag stays set on the shared template after this call returns.
    getLdapTemplate().setIgnorePartialResultException(true);

    List<String> list = getLdapTemplate().search(createDistinguishedGroupNameForLab().toString(), filter.encode(), searchControls, new AttributesMapper() {
      @Override
      public Object mapFromAttributes(Attributes attrs) throws NamingException {
        return attrs.get("cn").get().toString();
      }
    });

    return list;
  }

  public LdapTemplate getLdapTemplate() {
    return ldapTemplate;
  }

  public void setLdapTemplate(LdapTemplate ldap) {
    ldapTemplate = ldap;
  }

  /**
   * Delete the user from the active directory by finding the user then deleting
   * it.
   *
   */
  @Override
  public boolean removeUser(String loginName) {
    DistinguishedName newContactDN = createDistinguishedUserNameForLab();
    newContactDN.add("cn", loginName);

    DirContextAdapter existing = getExistingObject(newContactDN);
    if (existing == null) {
      LOG.info("No user found in Active Directory named " + loginName);
      return false;
    }

    try {
      // Deletion needs an exact match with the marker; a user without a description compares as an
      // empty string and is refused, as is any user created by other means.
      Attribute att = existing.getAttributes().get("description");
      String desc = "";
      if (att != null) {
        desc = existing.getAttributes().get("description").get().toString();
      }
      if (CREATED_BY_LAB_NODE_SCHEDULER.equals(desc)) {
        getLdapTemplate().unbind(newContactDN);
        return true;
      }
      LOG.warn("User " + loginName + " was not created by the Lab Node software. Refusing to remove it!");
    } catch (NamingException e) {
      LOG.warn("Unable to get description from user " + loginName + " in active directory", e);
    }
    return false;

  }

  /**
   * With user=all every user is processed; otherwise only entries whose login name equals the
   * parameter exactly.
   */
  @RequestMapping(value = "/cleanup", method = RequestMethod.GET)
  @ResponseBody
  public String cleanupLDAP(@RequestParam(required = true, value = "user") String user) {
    StringBuffer result = new StringBuffer();
    List<LDAPUserInfo> list = getAllUsersFromLDAP();
    String msg;
    int mods = 0;

    // Each of a user's group DNs that contains the lab group container text, compared
    // case-insensitively, gets one removeUserFromGroup call, and mods counts those calls rather
    // than distinct users.
    for (LDAPUserInfo u : list) {
      if ((u.getGroups() != null) && (u.getGroups().length > 0))

        if ("all".equals(user) || (u.getLoginUserName().equals(user))) {
          for (String g : u.getGroups()) {
            if (g.toLowerCase().contains(getGroupProperty().toLowerCase())) {
              // Example: CN=Lab1,OU=Citrix,OU=NANSLO Groups,OU=NANSLO,DC=x is lowercased and split
              // down to lab1, so removeUserFromGroup receives a lowercased group cn.
              String adGroup = g.toLowerCase().split("cn=")[1].split(",")[0];
              msg = removeUserFromGroup(u.getLoginUserName(), adGroup);
              LOG.debug(msg);
              result.append(msg);
              result.append("\n");
              mods++;
            }
          }
        }
    }
    result.append("\nRemoved ");
    result.append(mods);
    result.append(" users from their groups");
    return result.toString();

  }

  @Override
  @RequestMapping(value = "/users", method = RequestMethod.GET)
  public
  @ResponseBody
  List<LDAPUserInfo> getAllUsersFromLDAP() {

    AttributesMapper userMapper = new LDAPUserInfoMapper();

    SearchControls searchControls = new SearchControls();
    searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
    // Subtree search of the user container for objectclass=person, returning all attributes (the
    // null list) with no time limit.
    searchControls.setDerefLinkFlag(true);
    searchControls.setReturningAttributes(null);

    searchControls.setReturningObjFlag(true);
    searchControls.setTimeLimit(0); // no time limit
    EqualsFilter filter = new EqualsFilter("objectclass", "person");

    List<LDAPUserInfo> results = getLdapTemplate().search(createDistinguishedUserNameForLab().toString(), filter.encode(), //
        searchControls, userMapper);

    List<LDAPUserInfo> res = new ArrayList<LDAPUserInfo>();

    // Entries that the mapper produced without a login name are left out of the returned list.
    for (LDAPUserInfo r : results) {
      if (r.getLoginUserName() != null)
        res.add(r);
    }

    return res;
  }

  /**
   * Returns null when the key is absent or reading it throws NamingException; otherwise the
   * attribute's first value, cast to T.
   */
  public static <T> T getAttributeValue(Attributes attributes, String key, Class<T> resclass) {
    Attribute att = attributes.get(key);
    if (att == null)
      return null;

    try {
      return (T) att.get();
    } catch (NamingException e) {
      return null;
    }
  }

  /**
   * Callback from BaseLdapPathAware; a value set here takes precedence over the lazy lookup in
   * getBaseLdapPath.
   */
  public void setBaseLdapPath(DistinguishedName base) {
    baseLdapPath = base;
  }

  public DistinguishedName getBaseLdapPath() {
    // When nothing was set, the base comes from the name-in-namespace of a read-only context; any
    // failure, including a connection problem, falls back to dc=local, and either result is cached
    // for later calls.
    if (baseLdapPath == null) {
      try {
        baseLdapPath = new DistinguishedName(getLdapTemplate().getContextSource().getReadOnlyContext().getNameInNamespace());
      } catch (Exception e) {
        baseLdapPath = new DistinguishedName("dc=local");
      }
    }
    return baseLdapPath;
  }

  public void addLogonHoursFor(String loginName, Date start, Date end) {
    DistinguishedName lduser = createDistinguishedUserNameForLab();
    lduser.add("cn", loginName);
    byte[] logonHours;
    DirContextAdapter existing = getExistingObject(lduser);

    // A missing user is only logged; no exception reaches the caller, so enableUserForTimeAndGroup
    // still goes on to the group add.
    if (existing == null) {
      LOG.info("User does not exist in LDAP for modify of login hours:" + loginName);
      return;
    }
    try {
      // A missing logonHours attribute makes get() fail on null, which lands in the catch and
      // starts from a blank 21-byte array; a String value is converted with the platform default
      // charset.
      Object o = existing.getAttributes().get("logonHours").get();
      if (o instanceof byte[]) {
        logonHours = (byte[]) o;
      } else {
        logonHours = ((String) o).getBytes();
      }
    } catch (Exception e) {
      // new user
      logonHours = new byte[21];
    }
    // The merged schedule comes from MicrosoftADHelper, using the time zone string resolved from
    // node properties.
    byte[] hrs = MicrosoftADHelper.createLogonHours(start, end, logonHours, false, getAdServerTimeZone());

    // Must schedule the expiration date for a later date or the LDAP system
    // will not allow the user to login
    Date newExp = createExpDate(new Date());
    long newexp = MicrosoftADHelper.getAdLongDateFrom(newExp);
    // The old logonHours value is deleted in a separate request first so that the ADD below does
    // not clash with it; failures there are swallowed.
    removeLogonHoursFromUser(loginName, lduser);

    // Removing and then adding accountExpires in one request replaces the value with the next
    // midnight, and userAccountControl becomes 66048 instead of the 66050 written at creation and
    // by disableUser.
    modifyDN(lduser, "modify user " + loginName, //
        mi(DirContext.ADD_ATTRIBUTE, "logonHours", hrs), //
        mi(DirContext.REMOVE_ATTRIBUTE, "accountExpires"), //
        mi(DirContext.ADD_ATTRIBUTE, "accountExpires", "" + newexp), //
        mi(DirContext.REPLACE_ATTRIBUTE, "userAccountControl", "66048")//
    );
  }

  private String getAdServerTimeZone() {
    if (adTimeZone == null) {
      // ZZZ serves only as a not-set marker, turning a missing property into UTC; otherwise the
      // raw string is returned, and the TimeZone lookup below only feeds the log line.
      adTimeZone = getNodeProperties().getProperty("ldap.timezone", "ZZZ");
      if ("ZZZ".equals(adTimeZone)) {
        LOG.warn("No ldap.timezone string! Setting to UTC");
        adTimeZone = "UTC";
      } else {
        TimeZone tz = TimeZone.getTimeZone(adTimeZone);
        LOG.info("Server is using the following time zone to set loginHours (set with ldap.timezone property): '" + tz.getDisplayName() + "'");
      }
    }
    return adTimeZone;
  }

  public void removeLogonHoursFromUser(String loginName, DistinguishedName lduser) {
    try {
      // A null value makes this REMOVE drop every logonHours value; any RuntimeException is
      // swallowed, whatever its cause.
      modifyDN(lduser, "modify user " + loginName, //
          mi(DirContext.REMOVE_ATTRIBUTE, "logonHours")//
      );
    } catch (RuntimeException e) {
      // If this fails, it is because logonHours does not already exist.
      // just continue
    }
  }

  public void modifyDN(DistinguishedName dn, String actionMessage, ModificationItem... mods) {
    try {
      // All mods are applied in one modifyAttributes call, and a failure gets the password-policy
      // wrapping of rethrowADException.
      getLdapTemplate().modifyAttributes(dn, mods);
    } catch (RuntimeException iae) {
      rethrowADException(actionMessage, iae);
    }
  }

  /**
   * With no value the attribute carries no values, which under JNDI rules makes REMOVE_ATTRIBUTE
   * delete every value of that attribute.
   */
  protected ModificationItem mi(int type, String key) {
    return mi(type, key, null);
  }

  protected ModificationItem mi(int type, String key, Object value) {
    if (value == null) {
      return new ModificationItem(type, new BasicAttribute(key));
    } else {
      return new ModificationItem(type, new BasicAttribute(key, value));
    }
  }

  @Override
  @RequestMapping(value = "/groups/{name}", method = RequestMethod.POST)
  public
  @ResponseBody
  String createGroup(@PathVariable("name") String groupName) {
    // The endpoint returns the name even when the group already existed, because createGroup only
    // logs that case.
    createGroup(groupName, false);
    return groupName;

  }

  /**
   * Same retry scheme as bindNewUser: on NameNotFoundException the group container path is created
   * and the call repeated with recursion true, which rethrows a second failure.
   */
  public void createGroup(String groupName, boolean recursion) {
    DistinguishedName newGroupDN = createDnForAdgroup(groupName);

    DirContextAdapter existing = getExistingObject(newGroupDN);

    if (existing == null) {
      Attributes groupAttributes = new BasicAttributes();
      BasicAttribute groupBasicAttribute = new BasicAttribute("objectclass");
      groupBasicAttribute.add("group");
      groupAttributes.put(groupBasicAttribute);

      groupAttributes.put("name", groupName);
      groupAttributes.put("cn", groupName);

      // special description marker for objects created by this software
      groupAttributes.put("description", CREATED_BY_LAB_NODE_SCHEDULER);

      groupAttributes.put("sAMAccountName", groupName);
      groupAttributes.put("displayname", groupName);

      try {
        getLdapTemplate().bind(newGroupDN, null, groupAttributes);
      } catch (NameNotFoundException nnfe) {
        if (recursion) {
          throw nnfe;
        }
        createGroupDnPath();
        createGroup(groupName, true);
      } catch (RuntimeException iae) {
        rethrowADException("add group " + groupName, iae);
      }
    } else {
      LOG.info("Group already exists in LDAP: " + groupName);
    }
  }

  @Override
  public String getGroupDnPath() {
    return createDistinguishedGroupNameForLab().toString();
  }

  @Override
  public void createGroupDnPath() {
    DistinguishedName dn = createDistinguishedGroupNameForLab();
    createPath(dn);
  }

  @Override
  public void createUserDnPath() {
    DistinguishedName dn = createDistinguishedUserNameForLab();
    createPath(dn);
  }

  /**
   * Walks the DN from its most significant component down: removeFirst takes the top RDN, so path
   * grows as OU=NANSLO, then OU=NANSLO Users,OU=NANSLO, and each missing level is bound. The
   * argument is emptied by the loop, so callers pass a fresh DN.
   */
  public void createPath(DistinguishedName dn) {
    DistinguishedName path = new DistinguishedName();
    int max = dn.size();
    for (int i = 0; i < max; i++) {
      LdapRdn component = dn.removeFirst();
      path.add(component);

      // If the component doesn't exist we must create it
      DirContextAdapter existing = getExistingObject(path);

      if (existing == null) {
        String key = component.getKey();
        String value = component.getValue();
        Attributes attrs = new BasicAttributes();
        attrs.put("name", value);
        attrs.put("description", CREATED_BY_LAB_NODE_SCHEDULER);
        if ("cn".equalsIgnoreCase(key)) {
          attrs.put("cn", value);
          attrs.put("objectClass", "container");
        } else if ("ou".equalsIgnoreCase(key)) {
          attrs.put("ou", value);
          attrs.put("objectClass", "organizationalUnit");
        } else {
          // Any other attribute type, such as dc, aborts; levels created before this point remain
          // in the directory.
          throw new RuntimeException("Unable to handle creating " + key + " LDAP components. Create this name in LDAP manually:" + dn);
        }
        getLdapTemplate().bind(path, null, attrs);
      }
    }
  }

  public DirContextAdapter getExistingObject(DistinguishedName dn) {
    DirContextAdapter existing = null;
    try {
      // Any lookup failure, not only a missing entry, yields null, so callers treat a connection
      // error the same as an absent object.
      existing = (DirContextAdapter) getLdapTemplate().lookup(dn);
    } catch (Exception e) {
      // this is okay -- it is just the false signal that the lookup is going
      // to return
      LOG.debug("exception in finding existing object " + e.getMessage() + " returning null");
    }
    return existing;
  }

  public DistinguishedName createDnForAdgroup(String groupName) {
    // Side effect: the shared template's ignore-partial-result flag is turned on.
    getLdapTemplate().setIgnorePartialResultException(true);
    DistinguishedName newGroupDN = createDistinguishedGroupNameForLab();
    newGroupDN.add("cn", groupName);
    return newGroupDN;
  }

  public String removeUserFromGroup(String loginName, String adGroup) {
    String msg = String.format("Removing %s from %s", loginName, adGroup);
    LOG.debug(msg);

    DistinguishedName groupDN = createDnForAdgroup(adGroup);

    DirContextAdapter existingGroup = getExistingObject(groupDN);

    if (existingGroup == null)
      throw new RuntimeException("Unable to find group " + adGroup);

    SortedSet<String> members = existingGroup.getAttributeSortedStringSet("member");

    if (members != null) {
      boolean found = false;
      for (String member : members) {
        // Membership is decided by the substring cn=<login>, inside any member DN,
        // case-insensitively, so a user with the same cn in another container also matches.
        if (member.toLowerCase().contains("cn=" + loginName.toLowerCase() + ",")) {
          found = true;
          break;
        }
      }
      if (found) {
        DistinguishedName userDN = createDistinguishedUserNameForLab();
        userDN.add("cn", loginName);

        DirContextAdapter existingUser = getExistingObject(userDN);

        if (existingUser == null)
          throw new RuntimeException("Unable to find group " + adGroup);

        // The value to remove is the full user DN built from the lab user container and the base
        // path; the ",dc" split below strips the base from the group DN as in addDNUserToGroup.
        String fulluserdn = userDN.encode() + "," + getBaseLdapPath().encode();
        String[] split = groupDN.toString().toLowerCase().split(",dc");
        modifyDN(new DistinguishedName(split[0]), //
            "remove user " + loginName + " from group " + adGroup, //
            mi(DirContext.REMOVE_ATTRIBUTE, "member", fulluserdn));

        return msg;
      } else {
        msg = String.format("Unable to find %s in group %s", loginName, adGroup);
        LOG.debug(msg);
        return msg;
      }

    }
    // With no member attribute at all, the initial Removing message is returned and nothing is
    // changed.
    return msg;
  }

  @Override
  public boolean verifyValidPassword(String lName, String pseudonym, String loginPassword) {
    try {
      String loginName;
      DistinguishedName dn;
      do {
        // A suffix from 0 to 99 is appended, and a new one is drawn until no entry exists under
        // that name.
        int rand = (int) (Math.random() * 100);
        loginName = lName + rand;
        dn = createDistinguishedUserNameForLab();
        dn.add("cn", loginName);
      } while (getExistingObject(dn) != null);
      // The probe account goes through the normal bind, so AD's password policy decides; it
      // carries the marker, which lets removeUser delete it, and any RuntimeException from the
      // bind or the removal counts as an invalid password.
      bindNewUser(dn, loginName, pseudonym, loginPassword);
      removeUser(loginName);
    } catch (RuntimeException e) {
      LOG.debug("Invalid password for user " + lName);
      return false;
    }
    return true;
  }

  private DistinguishedName createDistinguishedUserNameForLab() {
    return new DistinguishedName(getNodeProperties().getProperty("ldap.user.container.dn", "OU=NANSLO Users,OU=NANSLO"));
  }

  private DistinguishedName createDistinguishedGroupNameForLab() {
    return new DistinguishedName(getGroupProperty());
  }

  private String getGroupProperty() {
    // This string is both the group container DN and, in cleanupLDAP, the text a group DN must
    // contain to be cleaned.
    return getNodeProperties().getProperty("ldap.group.container.dn", "OU=Citrix,OU=NANSLO Groups,OU=NANSLO");
  }

  @Override
  public void enableUserForTimeAndGroup(String loginName, Date startTime, Date endTime, String group) {
    LOG.debug("Adding logon hours for " + loginName + " from " + startTime + " to " + endTime);
    // Logon hours are applied before the group add, so a failed group add leaves the hours, expiry
    // and enabled state already written.
    addLogonHoursFor(loginName, startTime, endTime);
    LOG.debug("Adding " + loginName + " to group " + group);
    addUserToGroup(loginName, group);
  }

  @Override
  public void disableUser(String loginName, String group) {
    LOG.debug("Removing " + loginName + " from group " + group);
    // The named group is handled first, and a missing group throws here before the account is
    // touched.
    removeUserFromGroup(loginName, group);
    LOG.debug("Disabling user " + loginName);
    DistinguishedName dn = createDistinguishedUserNameForLab();
    dn.add("cn", loginName);
    DirContextAdapter user = getExistingObject(dn);
    if (user == null) {
      throw new RuntimeException("user is not in LDAP: " + loginName);
    }

    removeLogonHoursFromUser(loginName, dn);

    // The same past expiry as at creation; together with 66050 this returns the account to its
    // created, disabled state.
    Date newExp = createExpDate(new Date(0));
    long newexp = MicrosoftADHelper.getAdLongDateFrom(newExp);

    modifyDN(dn, "modify user " + loginName, //
        mi(DirContext.REMOVE_ATTRIBUTE, "accountExpires"), //
        mi(DirContext.ADD_ATTRIBUTE, "accountExpires", "" + newexp), //
        mi(DirContext.REPLACE_ATTRIBUTE, "userAccountControl", "66050")//
    );

    DistinguishedName groupdn = createDistinguishedGroupNameForLab();
    LOG.debug("Checking for all groups that the user belongs to in " + groupdn);
    // memberOf comes from the entry read before the removals, so the group just left can appear
    // again; removeUserFromGroup then only reports that the user is not a member.
    SortedSet<String> groups = user.getAttributeSortedStringSet("memberOf");
    if (groups != null) {

      for (String groupString : groups) {
        if (groupString.toLowerCase().contains(groupdn.toCompactString().toLowerCase())) {
          String groupCN = groupString.toLowerCase().split("cn=")[1].split(",")[0];
          removeUserFromGroup(loginName, groupCN);
        }
      }
    }
    LOG.debug("Disabled user " + loginName);
  }

  @Override
  public boolean userIsInGroup(String loginName, String group) {
    DistinguishedName dn = createDistinguishedUserNameForLab();
    dn.add("cn", loginName);
    DistinguishedName grp = createDistinguishedGroupNameForLab();
    grp.add("cn", group);
    // A failed group lookup yields false, the same as a non-member.
    DirContextAdapter existingGroup = getExistingObject(grp);
    if (existingGroup != null) {
      SortedSet<String> members = existingGroup.getAttributeSortedStringSet("member");
      if (members != null) {
        for (String member : members) {
          if (member.toLowerCase().contains("cn=" + loginName.toLowerCase() + ",")) {
            return true;
          }
        }
      }
    }
    return false;
  }

  @Override
  public String groupExists(String groupName) {
    DistinguishedName grp = createDistinguishedGroupNameForLab();
    grp.add("cn", groupName);
    // Returns an empty string when the group is found, and the DN it looked for when the lookup
    // returns nothing.
    DirContextAdapter existingGroup = getExistingObject(grp);
    if (existingGroup != null) {
      return "";
    }
    return grp.toString();
  }

  public Properties getNodeProperties() {
    if (nodeProperties == null)
      nodeProperties = new Properties();
    return nodeProperties;
  }

  public void setNodeProperties(Properties nodeProperties) {
    this.nodeProperties = nodeProperties;
  }
}
