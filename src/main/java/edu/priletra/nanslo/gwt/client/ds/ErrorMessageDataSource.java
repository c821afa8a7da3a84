/*
 * A REST data source for error reports, exchanging JSON posted as the message body with an
 * endpoint resolved against the GWT module base URL. Every field except the hidden integer primary
 * key is read-only: creation date plus the exception text and the node request and response
 * messages.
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

public class ErrorMessageDataSource extends RestDataSource {

	public static final String ID 					= "id";
	public static final String DATE_CREATED 		= "dateCreated";
	public static final String EXCEPTION 	        = "exception";
	public static final String NODE_REQUEST   		= "requestMessage";
	public static final String NODE_RESPONSE 		= "nodeResponseMessage";
	
	public ErrorMessageDataSource() {

		this.setID("ErrorMessageDataSource");

		// The last constructor argument marks the field as required; the id is also the hidden
		// primary key that identifies each report.
		DataSourceField field = new DataSourceField(ID, FieldType.INTEGER, "Message Id", 100, true);
		field.setPrimaryKey(true);
		field.setHidden(true);
		addField(field);

		field = new DataSourceField(DATE_CREATED, FieldType.DATETIME, "Date Created", 100, true);
		field.setDateFormatter(DateDisplayFormat.TOUSSHORTDATETIME); 
		field.setCanEdit(false);
		addField(field);
		
		field = new DataSourceField(EXCEPTION, FieldType.TEXT, "Exception", 1000, true);
		field.setCanEdit(false);
		addField(field);

		field = new DataSourceField(NODE_REQUEST, FieldType.TEXT, "Node Request", 1000, true);
		field.setCanEdit(false);
		addField(field);
		
		field = new DataSourceField(NODE_RESPONSE, FieldType.TEXT, "Node Response", 1000, true);
		field.setCanEdit(false);
		addField(field);
		
		// Relative to the module base URL, so the endpoint follows wherever the application is
		// deployed.
		setDataURL(GWT.getModuleBaseURL() + "../rest/errorreport/smartgwt");
		setDataFormat(DSDataFormat.JSON);
		setDataProtocol(DSProtocol.POSTMESSAGE);
		setAllowAdvancedCriteria(false);

	    // Fetch, add, update and remove are all bound with the same POST-message protocol and JSON
	    // format, matching the data-source-wide settings above.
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
	    // Requests run without the library's blocking progress prompt.
	    setShowPrompt(false);
	    
	    
	}
	

}
