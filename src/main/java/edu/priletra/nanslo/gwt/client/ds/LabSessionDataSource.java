/*
 * A REST data source for lab sessions, exchanging JSON posted as the message body with an endpoint
 * under the module base URL. Each session has flat fields: computer, session id, directory group,
 * reported flag and scheduled start and end. It also has two nested lists. Comments are typed by
 * LabSessionCommentDataSource and student records by UserLabRecordDataSource, each declared
 * multiple so that a session holds an array of them.
 */
package edu.priletra.nanslo.gwt.client.ds;

import com.google.gwt.core.client.GWT;
import com.smartgwt.client.data.DataSource;
import com.smartgwt.client.data.DataSourceField;
import com.smartgwt.client.data.OperationBinding;
import com.smartgwt.client.data.RestDataSource;
import com.smartgwt.client.types.DSDataFormat;
import com.smartgwt.client.types.DSOperationType;
import com.smartgwt.client.types.DSProtocol;
import com.smartgwt.client.types.DateDisplayFormat;
import com.smartgwt.client.types.FieldType;

public class LabSessionDataSource extends RestDataSource {

	public static final String RECORDS               = "records";
	public static final String COMMENTS              = "comments";
	public static final String SCHEDULED_LAB_END_TIME= "scheduledLabEndTime";
	public static final String SCHEDULED_LAB_START_TIME= "scheduledLabStartTime";
	public static final String AD_GROUP              = "adGroup";
	public static final String LAB_COMPUTER          = "labComputer";
	public static final String ID 	                 = "id"; 
	public static final String REPORTED              = "reported";
	public static final String LABSESSIONID             = "labSessionId";

	public LabSessionDataSource() {

		setID("LabSessionDataSource");
		
		// Created before the fields so the nested list fields below can take them as their record
		// types.
		final DataSource userLabRecordDataSource = new UserLabRecordDataSource();
		final DataSource commentDataSource = new LabSessionCommentDataSource(); 
		
		// Hidden primary key; it is separate from the visible labSessionId field below, which is
		// also an integer.
		DataSourceField field = new DataSourceField(ID, FieldType.INTEGER, "Lab Session Id", 100, true);
		field.setPrimaryKey(true);
		field.setHidden(true);
		addField(field);

		field = new DataSourceField(LAB_COMPUTER, FieldType.TEXT, "LabVIEW Computer", 100, true);
		field.setCanEdit(false);
		addField(field);
		
		field = new DataSourceField(LABSESSIONID, FieldType.INTEGER, "Session Id", 100, true);
		field.setCanEdit(false);
		addField(field);

	
		field = new DataSourceField(AD_GROUP, FieldType.TEXT, "Active Directory Group", 100, true);
		field.setCanEdit(false);
		addField(field);

		// Boolean flag, shown read-only, for whether the session was reported to the scheduler.
		field = new DataSourceField(REPORTED, FieldType.BOOLEAN, "Reported to scheduler", 120, true);
		field.setCanEdit(false);
		addField(field);

		field = new DataSourceField(SCHEDULED_LAB_START_TIME, FieldType.DATETIME, "Scheduled Start Time", 200, true);
		field.setDateFormatter(DateDisplayFormat.TOUSSHORTDATETIME);
		field.setCanEdit(false); 
		addField(field);
		
		field = new DataSourceField(SCHEDULED_LAB_END_TIME, FieldType.DATETIME, "Scheduled End Time", 200, true);
		field.setDateFormatter(DateDisplayFormat.TOUSSHORTDATETIME);
		field.setCanEdit(false); 
		addField(field);

		
		
		// Declared as ANY with a data source type, so each element of the comments array is read
		// as a LabSessionCommentDataSource record. setRequired(false) overrides the required flag
		// passed to the constructor.
		field = new DataSourceField(COMMENTS, FieldType.ANY, "Comments", 100, true);
		field.setMultiple(true);
		field.setRequired(false);
		field.setCanEdit(false);
		field.setTypeAsDataSource(commentDataSource);
		addField(field);
		
		// Hidden list of student records typed by UserLabRecordDataSource. Unlike comments, it
		// keeps the required flag from the constructor.
		field = new DataSourceField(RECORDS, FieldType.ANY, "Student Records", 100, true);
		field.setMultiple(true);
		field.setHidden(true);

		field.setTypeAsDataSource(userLabRecordDataSource);
		addField(field);
		
		setDataURL(GWT.getModuleBaseURL() + "../rest/labsession/smartgwt");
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
	 
	    // All four operation types use the same POST-message and JSON settings as the data source
	    // as a whole.
	    setOperationBindings(fetch,add,update,remove);
	    setShowPrompt(false);
	}


}
