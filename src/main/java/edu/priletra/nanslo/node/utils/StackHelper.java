package edu.priletra.nanslo.node.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.commons.io.IOUtils;

public class StackHelper {

	public static String stackAsString(Throwable e) {
		StringWriter out = new StringWriter();
		PrintWriter writer = new PrintWriter(out);
		e.printStackTrace(writer);
		IOUtils.closeQuietly(out);
		return out.toString();
	}

	public static Class<?> callerClass() {
		return callerClass(2);
	}

	/**
	 *
	 * @param level stack depth to look at; 0 is this method, 1 is its caller.
	 * @return the Java Class at the specified stack level
	 */
	public static Class<?> callerClass(int level) {
		Throwable throwable = new Throwable();
		throwable.fillInStackTrace();
		try {
			return Class.forName(throwable.getStackTrace()[level].getClassName());
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	public static String callerSimpleClassName() {
		return callerClass(2).getSimpleName();
	}

	public static String callerClassName() {
		return callerClass(2).getCanonicalName();
	}
}
