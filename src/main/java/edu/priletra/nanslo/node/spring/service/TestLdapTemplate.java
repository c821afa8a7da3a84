/*
 * Holds a directory in memory behind the LdapTemplate interface. bind, lookup, search,
 * modifyAttributes and unbind are overridden to work on one static map from lowercased DN strings
 * to Attributes, so every instance sees the same entries. bind checks for duplicates, for a bound
 * parent and for password rules. modifyAttributes keeps group member values and the members'
 * memberOf values in step through changeMember and changeValue. search matches the base and filter
 * by substring.
 */
package edu.priletra.nanslo.node.spring.service;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;

import org.springframework.ldap.NameNotFoundException;
import org.springframework.ldap.NamingException;
import org.springframework.ldap.core.AttributesMapper;
import org.springframework.ldap.core.ContextSource;
import org.springframework.ldap.core.DirContextAdapter;
import org.springframework.ldap.core.DistinguishedName;
import org.springframework.ldap.core.LdapTemplate;

public class TestLdapTemplate
        extends LdapTemplate
{

    static
    {
        // Runs once when the class loads and changes the default time zone for the whole JVM, so
        // every later date formatted or parsed with the defaults uses UTC.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Public and static, so entries persist across instances until they are removed, and callers
     * can read or clear the map directly.
     */
    public static HashMap<String, Attributes> ldap;


    static
    {
        ldap = new HashMap<String, Attributes>();
    }

    public TestLdapTemplate()
    {
        // Each context this source hands out is null, so only the overridden methods below work
        // without one.
        ContextSource ctx = new ContextSource()
        {

            @Override
            public DirContext getReadWriteContext()
                    throws NamingException
            {
                return null;
            }

            @Override
            public DirContext getReadOnlyContext()
                    throws NamingException
            {
                return null;
            }

            @Override
            public DirContext getContext(String principal, String credentials)
                    throws NamingException
            {
                return null;
            }
        };

        setContextSource(ctx);
    }

    @Override
    public void bind(Name dn, Object obj, Attributes attributes)
    {
        // The key is the DN's string form in lowercase, so DNs that differ only in case collide,
        // and a repeat bind throws NameAlreadyBoundException wrapped in a RuntimeException.
        String key = dn.toString().toLowerCase();
        if (ldap.containsKey(key))
        {
            throw new RuntimeException(new NameAlreadyBoundException());
        }

        DistinguishedName dnparent = new DistinguishedName(key);
        // Dropping the last component leaves the parent DN. A one-component DN has an empty parent
        // and may be bound alone, while cn=a,ou=b needs ou=b bound first.
        dnparent.removeLast();
        String dnpkey = dnparent.toCompactString();
        if (!dnpkey.isEmpty() && !ldap.containsKey(dnpkey))
        {
            throw new NameNotFoundException(dnpkey);
        }

        // test password at bind time
        Attribute pass = attributes.get("unicodePwd");
        if (pass != null)
        {
            try
            {
                // unicodePwd holds the password in quotes, encoded as UTF-16LE. Decoding it and
                // dropping the first and last characters recovers the password, so "\"Passw0rd!\""
                // yields Passw0rd!. A decoded value under two characters makes substring throw.
                String passwd = new String((byte[]) pass.get(), "UTF-16LE");
                passwd = passwd.substring(1).substring(0, passwd.length() - 2);
                if (!verifyPassword(passwd))
                {
                    // A failing password stops the bind before the put, so no entry is stored.
                    // Decoding errors are only printed, and the entry is stored anyway.
                    throw new RuntimeException("WILL_NOT_PERFORM");
                }
            }
            catch (javax.naming.NamingException e)
            {
                e.printStackTrace();
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }
        }

        ldap.put(key, attributes);
    }

    /**
     * Requires at least eight characters, with a digit, a lowercase letter, an uppercase letter
     * and one listed symbol. Passw0rd! passes, while password1! fails for lacking an uppercase
     * letter.
     */
    private boolean verifyPassword(String passwd)
    {
        if (passwd.length() < 8)
        {
            return false;
        }
        if (!passwd.matches(".*[0-9].*"))
        {
            return false;
        }
        if (!passwd.matches(".*[a-z].*"))
        {
            return false;
        }
        if (!passwd.matches(".*[A-Z].*"))
        {
            return false;
        }
        if (!passwd.matches(".*[!@#$%^&*\\-=_+,.<>/].*"))
        {
            return false;
        }

        return true;
    }

    @Override
    public void modifyAttributes(Name dn, ModificationItem[] mods)
    {
        // The DN must already be bound, except the testLabAdGroup that lookup always finds. Changes
        // go into the stored Attributes in place; operations other than add, replace and remove are
        // ignored.
        String key = dn.toString().toLowerCase();
        Attributes existing = ldap.get(key);
        if (existing == null && key.contains("testlabadgroup"))
        {
            existing = new BasicAttributes();
            ldap.put(key, existing);
        }

        for (ModificationItem m : mods)
        {
            String id = m.getAttribute().getID();

            // Adding or removing a member goes through changeMember so that memberOf stays in
            // step. A REPLACE of member falls through to the switch and updates only the group.
            if ("member".equals(id) && m.getModificationOp() != DirContext.REPLACE_ATTRIBUTE)
            {
                changeMember(key, existing, m);
                continue;
            }
            switch (m.getModificationOp())
            {
                case DirContext.ADD_ATTRIBUTE:
                    existing.put(m.getAttribute());
                    break;
                case DirContext.REPLACE_ATTRIBUTE:
                    // Replace drops every old value before it stores the new attribute.
                    existing.remove(id);
                    existing.put(m.getAttribute());
                    break;
                case DirContext.REMOVE_ATTRIBUTE:
                    existing.remove(id);
                    break;
            }
        }
    }

    /**
     * Adds or removes one member of a group, as a directory does, and keeps the member's memberOf
     * in step with it.
     */
    private void changeMember(String groupKey, Attributes group, ModificationItem m)
    {
        String member;
        try
        {
            // The member DN is lowercased and put in compact form so that it compares equal to
            // stored keys and stored member values.
            member = new DistinguishedName(m.getAttribute().get().toString().toLowerCase()).toCompactString();
        }
        catch (javax.naming.NamingException e)
        {
            throw new RuntimeException(e);
        }
        boolean add = m.getModificationOp() == DirContext.ADD_ATTRIBUTE;
        // a directory refuses to remove a member that the group does not hold
        if (!add && (group.get("member") == null || !group.get("member").contains(member)))
        {
            throw new RuntimeException("WILL_NOT_PERFORM");
        }
        changeValue(group, "member", member, add);
        // memberOf is updated on each entry whose key plus a comma begins the member value. For
        // example, key cn=jdoe,ou=users matches member cn=jdoe,ou=users,dc=example,dc=org, but a
        // member exactly equal to a key does not match.
        for (String k : ldap.keySet())
        {
            if (member.startsWith(k + ","))
            {
                changeValue(ldap.get(k), "memberOf", groupKey, add);
            }
        }
    }

    private void changeValue(Attributes entry, String id, String value, boolean add)
    {
        // A missing attribute is created empty first. Removing the last value leaves that empty
        // attribute in place, and adding a value already present changes nothing in this unordered
        // BasicAttribute.
        if (entry.get(id) == null)
        {
            entry.put(new BasicAttribute(id));
        }
        if (add)
        {
            entry.get(id).add(value);
        }
        else
        {
            entry.get(id).remove(value);
        }
    }

    @Override
    public List search(String base, String filter, SearchControls controls,
                       AttributesMapper mapper)
    {
        List result = new ArrayList();
        String lcFilter = filter.toLowerCase();
        String baselc = base.toLowerCase();

        ArrayList<Attributes> items = new ArrayList<Attributes>();

        for (String k : ldap.keySet())
        {
            // The base matches by substring test on the key, not by suffix, and the SearchControls
            // are never consulted.
            if (k.contains(baselc))
            {
                items.add(ldap.get(k));
            }
        }

        // The filter is checked only for these substrings. Group searches start with three fixed
        // names added as plain strings without the mapper, followed by the mapped group entries.
        if (lcFilter.contains("objectclass=group"))
        {
            // fixed groups are always reported
            result.add("Scheduler");
            result.add("LabTech");
            result.add("testLabAdGroup");
            lookupObjectClass(mapper, result, items, "group");
        }
        else if (lcFilter.contains("objectclass=person"))
        {
            lookupObjectClass(mapper, result, items, "person");
        }
        else
        {
            // Any other filter maps every stored entry and ignores the base matches gathered
            // above. An entry the mapper fails on is printed and left out.
            for (Attributes a : ldap.values())
            {
                try
                {
                    result.add(mapper.mapFromAttributes(a));
                }
                catch (javax.naming.NamingException e)
                {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    public void lookupObjectClass(AttributesMapper mapper, List result,
                                  ArrayList<Attributes> items, String classname)
    {
        for (Attributes a : items)
        {

            // Only the single value that get() returns is tested, as a lowercase substring, so
            // groupOfNames counts as group.
            Attribute oc = a.get("objectclass");
            if (oc != null)
            {
                Object ao = null;
                try
                {
                    ao = oc.get();
                }
                catch (javax.naming.NamingException e)
                {
                    e.printStackTrace();
                }
                if (ao != null)
                {
                    if (ao.toString().toLowerCase().contains(classname))
                    {
                        try
                        {
                            result.add(mapper.mapFromAttributes(a));
                        }
                        catch (javax.naming.NamingException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }

            }
        }
    }

    @Override
    public Object lookup(Name dn)
    {

        String key = dn.toString().toLowerCase();

        if (ldap.containsKey(key))
        {
            return new DirContextAdapter(ldap.get(key), dn);
        }

        // Any DN containing testlabadgroup resolves, to an empty entry when nothing is bound.
        if (key.contains("testlabadgroup"))
        {
            Attributes attrs = new BasicAttributes();
            return new DirContextAdapter(attrs, dn);
        }
        // Any other unbound DN returns null rather than throwing NameNotFoundException.
        return null;
    }

    @Override
    public void unbind(Name dn)
    {
        // Unbinding an absent DN does nothing, and member or memberOf values naming this DN in
        // other entries are left as they are.
        String key = dn.toString().toLowerCase();
        // only deletes the DN object
        ldap.remove(key);
    }

    @Override
    public ContextSource getContextSource()
    {
        // Returns null rather than the source set in the constructor.
        return null;
    }


}
