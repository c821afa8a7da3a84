/*
 * Defines a client-only SmartGWT data source for a user's lab record: a hidden integer primary
 * key, nested fields typed by other data sources (user, access events, comments, timespan) and a
 * boolean cleanup flag. The constructor builds every field, so each instance has the full schema
 * as soon as it exists.
 */
package edu.priletra.nanslo.gwt.client.ds;

import com.smartgwt.client.data.DataSource;
import com.smartgwt.client.data.DataSourceField;
import com.smartgwt.client.types.FieldType;

public class UserLabRecordDataSource extends DataSource { 
	
	// Master field
	public static final String ID = "id";
	public static final String USER = "user";
	public static final String ACCESS_EVENTS = "accessEvents";
    public static final String COMMENTS = "comments";
    public static final String CLEANED_UP = "cleanedUp";
    public static final String TIMESPAN = "timespan";

	public UserLabRecordDataSource() {
		setID("UserLabRecordDataSource");
		
        // Each nested data source is created per instance and bound to its field with
        // setTypeAsDataSource, so a field value is a record, or a list of records for multiple
        // fields, shaped by that data source.
        DataSource systemAccessDataSource = new SystemAccessDataSource();
        DataSource commentDataSource = new LabCommentDataSource();
        DataSource userDataSource = new UserDataSource();
        DataSource timespanDataSource = new TimespanDataSource();

		DataSourceField field = new DataSourceField(ID, FieldType.INTEGER, "User Lab Record Id",
				100, true);

		// The primary key identifies each record; it is hidden, so bound components do not show it
		// by default.
		field.setPrimaryKey(true);
		field.setHidden(true);
		addField(field);

		field = new DataSourceField(USER, FieldType.ANY, "User",
				100, true);
		field.setMultiple(true);
		field.setHidden(true);
		field.setTypeAsDataSource(userDataSource);
		addField(field);

		field = new DataSourceField(ACCESS_EVENTS, FieldType.ANY, "Accesses",
				100, true);
		field.setMultiple(true);
		field.setHidden(true);
		field.setRequired(false);
		field.setTypeAsDataSource(systemAccessDataSource);
		addField(field);

        field = new DataSourceField(COMMENTS, FieldType.ANY, "Comments",
                100, true);
        field.setMultiple(true);
        field.setRequired(false);
        field.setTypeAsDataSource(commentDataSource);
        addField(field);

        field = new DataSourceField(TIMESPAN, FieldType.ANY, "Timespan",
                100, true);
        // Timespan is not marked multiple, unlike the other nested fields, so it holds a single
        // nested record.
        field.setRequired(false);
        field.setTypeAsDataSource(timespanDataSource);
        addField(field);
        
		field = new DataSourceField(CLEANED_UP, FieldType.BOOLEAN, "Cleanup message completed",
				100, true);
		addField(field);

		// Only simple criteria can be used for filtering, and being client-only, records are kept
		// in the browser with no server requests from this data source.
		setAllowAdvancedCriteria(false);
		setClientOnly(true);
	}
}
