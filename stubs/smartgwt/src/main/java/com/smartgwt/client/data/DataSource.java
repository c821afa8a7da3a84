// Stand-in for SmartGWT (not the real library): only what the admin screen calls.
package com.smartgwt.client.data;

import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.core.client.JsonUtils;
import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.RequestBuilder;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.RequestException;
import com.google.gwt.http.client.Response;
import com.google.gwt.user.client.Command;
import com.smartgwt.client.util.SC;

import java.util.ArrayList;
import java.util.List;

/**
 * Without a data URL the source is client-only and serves its cache data. With one (RestDataSource),
 * fetchData and updateData POST {"operationType": "fetch" or "update", "data": criteria or record}
 * as JSON and read {"response": {"status": 0, "data": [...]}}; a negative status carries an error
 * message as data, which is shown instead of calling back.
 */
public class DataSource {

	String dataURL;
	private final List<DataSourceField> fields = new ArrayList<DataSourceField>();
	private static final List<Command> UPDATE_LISTENERS = new ArrayList<Command>();
	private Record[] cacheData = new Record[0];

	public void setID(String id) {
	}

	public void addField(DataSourceField field) {
		fields.add(field);
	}

	public DataSourceField getField(String name) {
		for (DataSourceField f : fields) {
			if (f.name.equals(name)) {
				return f;
			}
		}
		return null;
	}

	public void setAllowAdvancedCriteria(boolean allowAdvancedCriteria) {
	}

	/** A source without a data URL is client-only anyway. */
	public void setClientOnly(boolean clientOnly) {
	}

	public void setCacheData(Record... data) {
		cacheData = data;
	}

	public Record[] getCacheData() {
		return cacheData;
	}

	/** Runs after any update reply has been merged into its record (grids redraw). */
	public static void addUpdateListener(Command listener) {
		UPDATE_LISTENERS.add(listener);
	}

	public void fetchData(Criteria criteria, DSCallback callback, DSRequest request) {
		DSRequest req = request == null ? new DSRequest() : request;
		if (dataURL == null) {
			JavaScriptObject raw = JavaScriptObject.createArray();
			for (Record r : cacheData) {
				Record.push(raw, r.getJsObj());
			}
			callback.execute(new DSResponse(cacheData), raw, req);
		} else {
			send("fetch", criteria == null ? JavaScriptObject.createObject() : criteria.getJsObj(), null, callback, req);
		}
	}

	/**
	 * Sends the whole record. The reply's record is merged into the sent object (nested lists matched
	 * by id), so every view on it, nested ones included, shows the stored state.
	 */
	public void updateData(Record record, DSCallback callback) {
		if (dataURL == null) {
			callback.execute(new DSResponse(new Record[] {record}), record.getJsObj(), new DSRequest());
		} else {
			send("update", record.getJsObj(), record, callback, new DSRequest());
		}
	}

	private void send(String operation, JavaScriptObject data, final Record updated, final DSCallback callback,
			final DSRequest request) {
		RequestBuilder rb = new RequestBuilder(RequestBuilder.POST, dataURL);
		rb.setHeader("Content-Type", "application/json");
		rb.setHeader("Accept", "application/json");
		String body = "{\"operationType\":\"" + operation + "\",\"data\":" + JsonUtils.stringify(data) + "}";
		try {
			rb.sendRequest(body, new RequestCallback() {
				public void onResponseReceived(Request req, Response response) {
					received(response, updated, callback, request);
				}

				public void onError(Request req, Throwable exception) {
					SC.say("The server could not be reached: " + exception.getMessage());
				}
			});
		} catch (RequestException e) {
			SC.say("The server could not be reached: " + e.getMessage());
		}
	}

	private void received(Response response, Record updated, DSCallback callback, DSRequest request) {
		JavaScriptObject reply = null;
		try {
			Object r = Record.get(JsonUtils.<JavaScriptObject>safeEval(response.getText()), "response");
			reply = r instanceof JavaScriptObject ? (JavaScriptObject) r : null;
		} catch (IllegalArgumentException e) {
			// not JSON: reported below
		}
		Object status = reply == null ? null : Record.get(reply, "status");
		Object data = reply == null ? null : Record.get(reply, "data");
		if (response.getStatusCode() != 200 || !(status instanceof Double) || (Double) status < 0) {
			String text = data != null ? String.valueOf(data) : response.getText();
			SC.say("The server reported an error" + (response.getStatusCode() == 200 ? "" : " (HTTP "
					+ response.getStatusCode() + ")") + ": " + (text.length() > 500 ? text.substring(0, 500) + "..." : text));
			return;
		}
		Record[] records;
		if (data instanceof JavaScriptObject && Record.isArray((JavaScriptObject) data)) {
			records = new RecordList((JavaScriptObject) data).toArray();
		} else if (data instanceof JavaScriptObject) {
			records = new Record[] {new Record((JavaScriptObject) data)};
		} else {
			records = new Record[0];
		}
		if (updated != null) {
			if (records.length > 0) {
				merge(updated.getJsObj(), records[0].getJsObj());
			}
			records = new Record[] {updated};
			for (Command c : UPDATE_LISTENERS) {
				c.execute();
			}
		}
		callback.execute(new DSResponse(records), data, request);
	}

	/** Copies b into a; lists are rebuilt in place, keeping a's elements whose id matches one of b's. */
	private static native void merge(JavaScriptObject a, JavaScriptObject b) /*-{
		var merge = function(a, b) {
			for (var k in b) {
				var x = a[k], y = b[k];
				if (Array.isArray(x) && Array.isArray(y)) {
					var out = [];
					for (var i = 0; i < y.length; i++) {
						var m = null;
						for (var j = 0; y[i] != null && y[i].id != null && j < x.length; j++) {
							if (x[j] != null && typeof x[j] == 'object' && x[j].id == y[i].id) {
								m = x[j];
								break;
							}
						}
						out.push(m != null && typeof y[i] == 'object' ? merge(m, y[i]) : y[i]);
					}
					x.length = 0;
					Array.prototype.push.apply(x, out);
				} else if (x != null && y != null && typeof x == 'object' && typeof y == 'object'
						&& !Array.isArray(x) && !Array.isArray(y)) {
					merge(x, y);
				} else {
					a[k] = y;
				}
			}
			return a;
		};
		merge(a, b);
	}-*/;
}
