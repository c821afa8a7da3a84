/*
 * A client-only data source for lab comments, holding records in the browser with no server URL.
 * It has a hidden integer key, a technician id, a save time and a comment; only the comment field
 * can be edited.
 */
package edu.priletra.nanslo.gwt.client.ds;

import com.smartgwt.client.data.DataSource;
import com.smartgwt.client.data.DataSourceField;
import com.smartgwt.client.types.DateDisplayFormat;
import com.smartgwt.client.types.FieldType;

public class LabCommentDataSource extends DataSource {

	public static final String ID 					= "id";
	public static final String TIME 				= "time";
	public static final String LAB_TECH 	        = "labTechnician";
	public static final String COMMENT   			= "comment";
	
	public LabCommentDataSource() {

		this.setID("LabCommentDataSource");

		DataSourceField field = new DataSourceField(ID, FieldType.INTEGER, "Lab Comment Id", 100, true);
		field.setPrimaryKey(true);
		field.setHidden(true);
		addField(field);

		field = new DataSourceField(LAB_TECH, FieldType.TEXT, "Lab Tech id", 100, true);
		field.setCanEdit(false);
		addField(field);

		field = new DataSourceField(TIME, FieldType.DATETIME, "Save Date", 100, true);
		field.setCanEdit(false);
		field.setDateFormatter(DateDisplayFormat.TOUSSHORTDATETIME);
		addField(field);
		
		// The only editable field, so grids bound here allow changes to the comment text alone.
		field = new DataSourceField(COMMENT, FieldType.TEXT, "Comment", 100, true);
		field.setCanEdit(true);
		addField(field);
		
		setAllowAdvancedCriteria(false);
		setClientOnly(true);

	}

}
