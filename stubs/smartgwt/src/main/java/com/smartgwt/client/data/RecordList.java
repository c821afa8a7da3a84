// Stand-in for SmartGWT (not the real library): only what the admin screen calls.
package com.smartgwt.client.data;

import com.google.gwt.core.client.JavaScriptObject;

/** A live view on a JavaScript array of records. */
public class RecordList {

	private final JavaScriptObject array;

	RecordList(JavaScriptObject array) {
		this.array = array;
	}

	public void add(Record record) {
		Record.push(array, record.getJsObj());
	}

	public int getLength() {
		return length(array);
	}

	public Record get(int index) {
		return new Record(at(array, index));
	}

	/** Removes the records whose objects are in the list. */
	public void removeList(Record[] records) {
		for (Record r : records) {
			remove(array, r.getJsObj());
		}
	}

	Record[] toArray() {
		Record[] out = new Record[getLength()];
		for (int i = 0; i < out.length; i++) {
			out[i] = get(i);
		}
		return out;
	}

	private static native int length(JavaScriptObject a) /*-{
		return a.length;
	}-*/;

	private static native JavaScriptObject at(JavaScriptObject a, int i) /*-{
		return a[i];
	}-*/;

	private static native void remove(JavaScriptObject a, JavaScriptObject o) /*-{
		var i = a.indexOf(o);
		if (i >= 0) {
			a.splice(i, 1);
		}
	}-*/;
}
