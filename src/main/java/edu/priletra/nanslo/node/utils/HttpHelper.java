/*
 * Gets the user name from a Basic authorization header by Base64-decoding the credentials and
 * keeping the text before the first colon.
 */
package edu.priletra.nanslo.node.utils;

import java.io.UnsupportedEncodingException;

import javax.xml.bind.DatatypeConverter;

public class HttpHelper {

	public static final String BASIC = "Basic ";

	public static String getUserFromAuth(String auth) throws UnsupportedEncodingException {
		if (auth.startsWith(BASIC)) {
			String authdec = new String(DatatypeConverter.parseBase64Binary(auth.split(" ")[1]), "UTF-8");
			return authdec.split(":")[0];
		}
		// Any header that does not use the Basic scheme yields an empty string.
		return "";
	}
}
