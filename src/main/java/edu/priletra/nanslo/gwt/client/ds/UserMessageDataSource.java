/*
 * Describes a user's messages as two read-only columns, creation time and text, and points the
 * source at the server's message endpoint. Setting the data URL is what makes the source POST
 * {"operationType", "data"} JSON and read the reply's response.status and response.data; without
 * it the source would only serve its cache. The format, protocol and binding calls all restate
 * that same JSON POST.
 */
package edu.priletra.nanslo.gwt.client.ds;

import com.google.gwt.core.client.GWT;
import com.smartgwt.client.data.DataSourceField;
import com.smartgwt.client.data.OperationBinding;
import com.smartgwt.client.data.RestDataSource;
import com.smartgwt.client.types.DSDataFormat;
import com.smartgwt.client.types.DSOperationType;
import com.smartgwt.client.types.DSProtocol;
import com.smartgwt.client.types.DateDisplayFormat;
import com.smartgwt.client.types.FieldType;

/**
 * REST source for the messages of one user. A fetch sends the range (startTime, endTime) and the
 * user's id as criteria; all operations go as JSON by POST to a URL relative to the module base.
 */
public class UserMessageDataSource extends RestDataSource {

	public static final String DATE_CREATED 		= "dateCreated";
	public static final String MESSAGE 				= "message";

	public UserMessageDataSource() {

		this.setID("UserMessageDataSource");

		// Both fields are read-only.
		DataSourceField field = new DataSourceField(DATE_CREATED, FieldType.DATETIME, "Date Created", 100, true);
		// Pattern MM/dd/yyyy HH:mm; the value itself travels as yyyy-MM-dd'T'HH:mm:ss text in
		// browser local time.
		field.setDateFormatter(DateDisplayFormat.TOUSSHORTDATETIME);
		field.setCanEdit(false);
		addField(field);

		field = new DataSourceField(MESSAGE, FieldType.TEXT, "Message", 1000, true);
		field.setCanEdit(false);
		addField(field);

		// The module base ends in the module's directory, so the ".." climbs one level: a base of
		// .../app/mod/ gives .../app/rest/message/smartgwt.
		setDataURL(GWT.getModuleBaseURL() + "../rest/message/smartgwt");
		setDataFormat(DSDataFormat.JSON);
		setDataProtocol(DSProtocol.POSTMESSAGE);
		// Criteria stay plain field values, sent as the request's data.
		setAllowAdvancedCriteria(false);

		OperationBinding fetch = new OperationBinding();
		fetch.setOperationType(DSOperationType.FETCH);
		fetch.setDataProtocol(DSProtocol.POSTMESSAGE);
		fetch.setDataFormat(DSDataFormat.JSON);

		OperationBinding add = new OperationBinding();
		add.setOperationType(DSOperationType.ADD);
		add.setDataProtocol(DSProtocol.POSTMESSAGE);
		add.setDataFormat(DSDataFormat.JSON);

		OperationBinding update = new OperationBinding();
		update.setOperationType(DSOperationType.UPDATE);
		update.setDataProtocol(DSProtocol.POSTMESSAGE);
		update.setDataFormat(DSDataFormat.JSON);

		OperationBinding remove = new OperationBinding();
		remove.setOperationType(DSOperationType.REMOVE);
		remove.setDataProtocol(DSProtocol.POSTMESSAGE);
		remove.setDataFormat(DSDataFormat.JSON);

		setOperationBindings(fetch,add,update,remove);
		setShowPrompt(false);
	}

}
