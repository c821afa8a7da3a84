// Stand-in for SmartGWT (not the real library): only what the admin screen calls.
package com.smartgwt.client.data;

import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.i18n.client.DateTimeFormat;

import java.util.Date;

/**
 * A record is a view on a plain JavaScript object (as parsed from the server's JSON): every wrapper
 * of the same object, nested ones included, reads and writes that object. Dates are stored as text
 * in the wire format yyyy-MM-dd'T'HH:mm:ss, browser local time.
 */
public class Record {

	static final DateTimeFormat WIRE = DateTimeFormat.getFormat("yyyy-MM-dd'T'HH:mm:ss");

	private final JavaScriptObject jsObj;

	public Record() {
		this(JavaScriptObject.createObject());
	}

	public Record(JavaScriptObject jsObj) {
		this.jsObj = jsObj;
	}

	public JavaScriptObject getJsObj() {
		return jsObj;
	}

	/** The raw value: String, Double, Boolean, a JavaScriptObject, or null. */
	public Object getAttributeAsObject(String name) {
		return get(jsObj, name);
	}

	public String getAttribute(String name) {
		return str(jsObj, name);
	}

	public String getAttributeAsString(String name) {
		return str(jsObj, name);
	}

	public Long getAttributeAsLong(String name) {
		Object v = get(jsObj, name);
		if (v instanceof Double) {
			return Long.valueOf(((Double) v).longValue());
		}
		try {
			return v instanceof String ? Long.valueOf((String) v) : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** Null when the attribute is absent. */
	public Boolean getAttributeAsBoolean(String name) {
		Object v = get(jsObj, name);
		return v == null || v instanceof Boolean ? (Boolean) v : Boolean.valueOf("true".equals(v.toString()));
	}

	/** Reads wire-format text (or milliseconds); null when absent or unreadable. */
	public Date getAttributeAsDate(String name) {
		Object v = get(jsObj, name);
		if (v instanceof Double) {
			return new Date(((Double) v).longValue());
		}
		if (v instanceof String) {
			String s = (String) v;
			try {
				return WIRE.parseStrict(s.length() > 19 ? s.substring(0, 19) : s);
			} catch (IllegalArgumentException e) {
				return null;
			}
		}
		return null;
	}

	/** A nested object (the first one, if the attribute holds a list). */
	public Record getAttributeAsRecord(String name) {
		Record[] recs = getAttributeAsRecordArray(name);
		return recs.length > 0 ? recs[0] : null;
	}

	/** The nested records; empty when the attribute is absent. */
	public Record[] getAttributeAsRecordArray(String name) {
		Object v = get(jsObj, name);
		if (!(v instanceof JavaScriptObject)) {
			return new Record[0];
		}
		if (!isArray((JavaScriptObject) v)) {
			return new Record[] {new Record((JavaScriptObject) v)};
		}
		return new RecordList((JavaScriptObject) v).toArray();
	}

	/** A live view on the nested list; an absent list is created in the record first. */
	public RecordList getAttributeAsRecordList(String name) {
		Object v = get(jsObj, name);
		if (!(v instanceof JavaScriptObject) || !isArray((JavaScriptObject) v)) {
			JavaScriptObject array = JavaScriptObject.createArray();
			if (v != null) {
				push(array, v);
			}
			set(jsObj, name, array);
			v = array;
		}
		return new RecordList((JavaScriptObject) v);
	}

	public void setAttribute(String name, String value) {
		set(jsObj, name, value);
	}

	public void setAttribute(String name, Date value) {
		set(jsObj, name, value == null ? null : WIRE.format(value));
	}

	static native Object get(JavaScriptObject o, String k) /*-{
		var v = o[k];
		return v === undefined ? null : v;
	}-*/;

	static native String str(JavaScriptObject o, String k) /*-{
		var v = o[k];
		return v == null ? null : String(v);
	}-*/;

	static native void set(JavaScriptObject o, String k, Object v) /*-{
		o[k] = v;
	}-*/;

	static native boolean isArray(JavaScriptObject o) /*-{
		return Array.isArray(o);
	}-*/;

	static native void push(JavaScriptObject a, Object v) /*-{
		a.push(v);
	}-*/;
}
