/*
 * Describes users as an integer key plus pseudonym and login name, and binds the source to the
 * server's user endpoint, so fetchData POSTs the criteria as JSON and gets the rows back. If the
 * reply has a negative status or a non-200 HTTP code, an error dialog is shown and the callback is
 * not run.
 */
package edu.priletra.nanslo.gwt.client.ds;

import com.google.gwt.core.client.GWT;
import com.smartgwt.client.data.DataSourceField;
import com.smartgwt.client.data.OperationBinding;
import com.smartgwt.client.data.RestDataSource;
import com.smartgwt.client.types.DSDataFormat;
import com.smartgwt.client.types.DSOperationType;
import com.smartgwt.client.types.DSProtocol;
import com.smartgwt.client.types.FieldType;

/**
 * REST source for the users who have messages in a time range (criteria startTime and endTime). All
 * operations go as JSON by POST to a URL relative to the module base.
 */
public class UsersWithMessagesDataSource extends RestDataSource {

	public static final String ID 					= "id";
	public static final String PSEUDONYM 	        = "pseudonym";
	public static final String LOGINNAME   			= "loginName";

	public UsersWithMessagesDataSource() {

		this.setID("UsersWithMessagesDataSource");

		// JSON numbers arrive as Double; Record.getAttributeAsLong turns the key into a Long, or
		// null when it is absent.
		DataSourceField field = new DataSourceField(ID, FieldType.INTEGER, "User Id", 100, true);
		field.setPrimaryKey(true);
		field.setHidden(true);
		addField(field);

		field = new DataSourceField(PSEUDONYM, FieldType.TEXT, "User", 100, true);
		field.setCanEdit(false);
		addField(field);

		field = new DataSourceField(LOGINNAME, FieldType.TEXT, "Login", 100, true);
		field.setCanEdit(false);
		addField(field);

		// Resolves one level above the module directory, so .../app/mod/ gives
		// .../app/rest/user/smartgwt.
		setDataURL(GWT.getModuleBaseURL() + "../rest/user/smartgwt");
		setDataFormat(DSDataFormat.JSON);
		setDataProtocol(DSProtocol.POSTMESSAGE);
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

		// Every binding repeats the JSON POST set above, so all four operation types go the same
		// way; DataSource itself sends only fetch and update.
		setOperationBindings(fetch,add,update,remove);
		setShowPrompt(false);
	}

}
