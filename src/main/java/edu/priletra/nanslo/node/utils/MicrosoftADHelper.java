package edu.priletra.nanslo.node.utils;

import com.ibm.icu.text.SimpleDateFormat;

import java.io.UnsupportedEncodingException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.log4j.Logger;

public final class MicrosoftADHelper {

	static {
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
	}
	/**
	 * one day in milliseconds
	 */
	private final static long ONE_DAY_IN_MS = 24 * 60 * 60 * 1000L;

	/**
	 * The offset between "dates" is ONE_DAY larger than the "date-times"
	 */
	private final static long DIFF_NET_JAVA_FOR_DATE_AND_TIMES = 11644473600000L;
	private final static long DIFF_NET_JAVA_FOR_DATES = DIFF_NET_JAVA_FOR_DATE_AND_TIMES + ONE_DAY_IN_MS;

	public static final String UTF_16LE = "UTF-16LE";

	private static Logger LOG = Logger.getLogger(StackHelper.callerClass());

	private MicrosoftADHelper() {
	}

	public static byte[] unicodePwd(String pass) {
		try {
			return ("\"" + pass + "\"").getBytes(UTF_16LE);
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	/**
	 * Converts an AD date into a Java date
	 */
	public static Date getDateFrom(long adDate) {
		long milliseconds = (adDate / 10000) - DIFF_NET_JAVA_FOR_DATES;
		return new Date(milliseconds);
	}

	/**
	 * Converts an AD date and time into a Java date
	 */
	public static Date getDateTimeFrom(long adDateTime) {
		long milliseconds = (adDateTime / 10000) - DIFF_NET_JAVA_FOR_DATE_AND_TIMES;
		return new Date(milliseconds);
	}

	/**
	 * Create a long AD date from a Java date
	 */
	public static long getAdLongDateFrom(Date javaDate) {
		long javams = javaDate.getTime();
		long result = javams + DIFF_NET_JAVA_FOR_DATES;
		result *= 10000;
		return result;
	}

	/**
	 * Create a long AD date-time from a Java date
	 */
	public static long getAdLongDateTimeFrom(Date javaTimestamp) {
		long javams = javaTimestamp.getTime();
		long result = javams + DIFF_NET_JAVA_FOR_DATE_AND_TIMES;
		result *= 10000;
		return result;
	}

	public static byte[] createLogonHours(Date startTime, Date endTime,
			byte[] existing, String activeDirectoryTimeZone) {
		return createLogonHours(startTime, endTime, existing, false, activeDirectoryTimeZone);
	}

	public static byte[] undoLogonHours(Date startTime, Date endTime,
			byte[] existing, String activeDirectoryTimeZone) {
		return createLogonHours(startTime, endTime, existing, true, activeDirectoryTimeZone);
	}

	/**
	 * create logon hours bit mask algorithm.
	 *
	 * @param startTime start of granted time block
	 * @param endTime   end of granted time block
	 * @param existing  existing logon hours that have already been granted.
	 * @param clearBit  indicate to clear the bit.
	 * @return A new 21 byte logonHours bitmap array with bits set (or cleared) for all hours from start to end time.
	 * An end time on the full hour does not include that hour.
	 * Existing bytes beyond the first 21 are ignored.
	 * Bit 0 is the hour starting at midnight on Sunday. It is the lowest bit of the first byte.
	 * <br>
	 * Algorithm:<br>
	 * <ul>
	 *     <li>Find out which bits represent the start and end hours.</li>
	 *     <li>If the end lies before the start, the block wraps around the week and is set in two parts.</li>
	 *     <li>Set (or clear) every bit from start bit to end bit.</li>
	 * </ul>
	 */
	public static byte[] createLogonHours(Date startTime, Date endTime,
			byte[] existing, boolean clearBit, String activeDirectoryTimeZone) {

		byte[] bytes = new byte[(24 * 7) / 8]; // one bit per hour of the week

		// copy existing values to be preserved
		if (existing != null) {
			int len = 0;
			if (existing.length > bytes.length) {
				if (LOG.isDebugEnabled()) {
					StringBuffer sb = new StringBuffer();
					for (byte b : existing) {
						sb.append(String.format("%d ", b));
					}
					LOG.debug("Bytes " + sb.toString());
				}
				len = bytes.length;
			} else {
				len = existing.length;
			}
			System.arraycopy(existing, 0, bytes, 0, len);
		}

		// calculate which bits need to be set/unset
		int startbit = getBitForTime(startTime, activeDirectoryTimeZone);
		int endbit = getBitForTime(endTime, activeDirectoryTimeZone);

		// Deal with partial hours. MicroSoft allows end hours to be partial hours.
		// If minutes are specified, the hour of the end time is included.
		Calendar ecal = Calendar.getInstance();
		ecal.setTime(endTime);
		int endMinute = ecal.get(Calendar.MINUTE);
		if (endMinute == 0) {
			// final time ends on the hour, so do not set the last bit.
			if (--endbit < 0) {
				// earlier this week?  use last bit of last week
				endbit = bytes.length * 8;
			}
		}

		if (endbit < startbit) {
			// time slot wrapped around the week. Create two.
			bytes = setBits(bytes, startbit, bytes.length * 8, clearBit);
			startbit = 0;
			// go on .. endbit is still higher than startbit
		}
		bytes = setBits(bytes, startbit, endbit, clearBit);
		return bytes;
	}

	public static int getBitForTime(Date time, String activeDirectoryTimeZone) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(time);
		// find the Microsoft bit for the specified time.
		int day = cal.get(Calendar.DAY_OF_WEEK) - 1;
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int bit = (day * 24) + hour;
		return bit + getDST(activeDirectoryTimeZone);
	}

	public static int getDST(String activeDirectoryTimeZone) {
		Date date = new Date();
		String dateString = System.getProperty("ldap.compare.date");
		if (dateString != null) {
			try {
				date = new SimpleDateFormat("yyyy-MM-dd").parse(dateString);

			} catch (ParseException e) {
				LOG.warn ("Invalid date (should be yyyy-MM-dd) " + dateString);
				date = new Date();
			}
		}
		boolean inDST = TimeZone.getTimeZone(activeDirectoryTimeZone).inDaylightTime(date);
		return inDST ? 1 : 0;
	}

	private static byte[] setBits(byte[] bytes, int startbit, int endbit, boolean clear) {
		int bitcount = 0;
		for (int bytecount = 0; bytecount < bytes.length; bytecount++) {
			for (int bit = 0; bit < 8; bit++) {
				int bitval = 0;
				if (startbit <= bitcount && endbit >= bitcount) {
					bitval = 1;
				}
				bitval = (byte) (bitval << bit);
				if (clear) {
					bytes[bytecount] &= ~bitval;
				} else {
					bytes[bytecount] |= bitval;
				}
				if (++bitcount > endbit) {
					break;
				}
			}
			if (bitcount > endbit) {
				break;
			}
		}
		return bytes;
	}

	/**
	 * Certificates are checked against the trust store (javax.net.ssl.trustStore, else the JDK's
	 * cacerts), so a self-signed certificate is trusted once it has been imported there.
	 */
	public static void trustSelfSignedSSL() {
		try {
			SSLContext ctx = SSLContext.getInstance("TLS");
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore) null);
			final X509TrustManager trusted = (X509TrustManager) tmf.getTrustManagers()[0];
			X509TrustManager tm = new X509TrustManager() {

				@Override
				public void checkClientTrusted(X509Certificate[] xcs, String string) throws CertificateException {
					trusted.checkClientTrusted(xcs, string);
				}

				@Override
				public void checkServerTrusted(X509Certificate[] xcs, String string) throws CertificateException {
					trusted.checkServerTrusted(xcs, string);
				}

				@Override
				public X509Certificate[] getAcceptedIssuers() {
					return trusted.getAcceptedIssuers();
				}
			};
			ctx.init(null, new TrustManager[]{tm}, null);
			SSLContext.setDefault(ctx);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
