// Stand-in for SmartGWT (not the real library): only what the admin screen calls.
package com.smartgwt.client.util;

import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.core.client.JsArrayString;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class JSOHelper {

	/**
	 * Converts a JavaScript array element by element: objects become LinkedHashMaps, arrays Lists,
	 * whole numbers Longs, other numbers Doubles; strings and booleans stay as they are.
	 */
	public static Object[] convertToArray(JavaScriptObject array) {
		if (array == null) {
			return new Object[0];
		}
		Object[] out = new Object[length(array)];
		for (int i = 0; i < out.length; i++) {
			out[i] = toJava(get(array, "" + i));
		}
		return out;
	}

	private static Object toJava(Object v) {
		if (v instanceof JavaScriptObject) {
			JavaScriptObject o = (JavaScriptObject) v;
			if (isArray(o)) {
				List<Object> list = new ArrayList<Object>();
				for (Object e : convertToArray(o)) {
					list.add(e);
				}
				return list;
			}
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			JsArrayString keys = keys(o);
			for (int i = 0; i < keys.length(); i++) {
				map.put(keys.get(i), toJava(get(o, keys.get(i))));
			}
			return map;
		}
		if (v instanceof Double) {
			double d = (Double) v;
			if (d == Math.rint(d) && Math.abs(d) < 9e15) {
				return Long.valueOf((long) d);
			}
		}
		return v;
	}

	private static native int length(JavaScriptObject a) /*-{ return a.length; }-*/;

	private static native boolean isArray(JavaScriptObject o) /*-{ return Array.isArray(o); }-*/;

	private static native JsArrayString keys(JavaScriptObject o) /*-{ return Object.keys(o); }-*/;

	private static native Object get(JavaScriptObject o, String k) /*-{
		var v = o[k];
		return v === undefined ? null : v;
	}-*/;
}
