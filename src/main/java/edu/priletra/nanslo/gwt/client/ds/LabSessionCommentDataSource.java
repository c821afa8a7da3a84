/*
 * A client-only data source for comments on a lab session; LabSessionDataSource uses it as the
 * record type of its comments field. Records carry a hidden key, a technician id, a saved time and
 * an editable comment.
 */
package edu.priletra.nanslo.gwt.client.ds;

import com.smartgwt.client.data.DataSource;
import com.smartgwt.client.data.DataSourceField;
import com.smartgwt.client.types.DateDisplayFormat;
import com.smartgwt.client.types.FieldType;

public class LabSessionCommentDataSource extends DataSource {

	public static final String ID 					= "id";
	public static final String TIME 				= "time";
	public static final String LAB_TECH 	        = "labTechnician";
	public static final String COMMENT   			= "comment";
	
	public LabSessionCommentDataSource() {

		this.setID("LabSessionCommentDataSource");

		DataSourceField field = new DataSourceField(ID, FieldType.INTEGER, "Lab Session Comment Id", 100, true);
		field.setPrimaryKey(true);
		field.setHidden(true);
		addField(field);

		field = new DataSourceField(LAB_TECH, FieldType.TEXT, "Lab Tech id", 100, true);
		field.setCanEdit(false);
		addField(field);

		field = new DataSourceField(TIME, FieldType.DATETIME, "Saved Date", 100, true);
		field.setDateFormatter(DateDisplayFormat.TOUSSHORTDATETIME); 
		field.setCanEdit(false);
		addField(field);
		
		field = new DataSourceField(COMMENT, FieldType.TEXT, "Comment", 100, true);
		field.setCanEdit(true);
		addField(field);
		
		setAllowAdvancedCriteria(false);
		// Client-only, so the comments arrive inside lab session records rather than through a
		// request of their own.
		setClientOnly(true);

	}

}
