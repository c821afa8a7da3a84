/*
 * Maps one directory entry's attributes to an LDAPUserInfo with display name, login name, group
 * list, account expiry and logon hours. Only entries whose description contains the lab node
 * scheduler marker keep their name, login, hours and expiry. For any other entry those are blanked
 * and the expiry is pushed to the far future, while the group list is kept.
 */
package edu.priletra.nanslo.node.spring.service;

import edu.priletra.nanslo.node.spring.security.model.LDAPUserInfo;
import edu.priletra.nanslo.node.utils.MicrosoftADHelper;

import java.util.Date;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

import org.springframework.ldap.core.AttributesMapper;

public class LDAPUserInfoMapper implements AttributesMapper {
    @Override
    public Object mapFromAttributes(Attributes attributes) throws NamingException {

        String desc = LDAPServiceImpl.getAttributeValue(attributes, "description", String.class);

        LDAPUserInfo userinfo = new LDAPUserInfo();
        userinfo.setPseudonym(LDAPServiceImpl.getAttributeValue(attributes, "displayName", String.class));
        userinfo.setLoginUserName(LDAPServiceImpl.getAttributeValue(attributes, "name", String.class));

        String exp = LDAPServiceImpl.getAttributeValue(attributes, "accountExpires", String.class);

        Attribute groups = attributes.get("memberOf");

        if (groups != null) {
            // The array is sized from the attribute's value count and filled in enumeration order,
            // so each value gets its own slot.
            userinfo.setGroups(new String[groups.size()]);

            int ix = 0;
            NamingEnumeration<?> en = groups.getAll();
            while (en.hasMore()) {
                // String concatenation turns each value into text; a null value would become the
                // string "null".
                userinfo.getGroups()[ix++] = "" + en.next();
            }
        }

        if (exp != null) {
            // accountExpires is parsed as a long, so a non-numeric value throws
            // NumberFormatException out of the mapper.
            userinfo.setExpiration(MicrosoftADHelper.getDateFrom(Long.parseLong(exp)));
        }

        Object ho = LDAPServiceImpl.getAttributeValue(attributes, "logonHours", Object.class);

        if (ho != null) {
            if (ho instanceof byte[]) {
                userinfo.setLoginHours((byte[]) ho);
            } else {
                String hrs = ho.toString();

                if (hrs != null) {
                    userinfo.setLoginHours(hrs.getBytes());
                }
            }
        }


        if ((desc == null) || (! desc.contains(LDAPServiceImpl.CREATED_BY_LAB_NODE_SCHEDULER))) {
            userinfo.setPseudonym(null);
            userinfo.setLoginUserName(null);
            userinfo.setLoginHours(null);
            // Long.MAX_VALUE milliseconds gives a date far in the future, so an unmarked account
            // reads as never expiring.
            userinfo.setExpiration(new Date(Long.MAX_VALUE));
        }



        return userinfo;
    }
}
