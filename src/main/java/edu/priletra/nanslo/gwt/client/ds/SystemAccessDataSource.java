/*
 * A client-only data source for logon and logoff events. Each event has a hidden integer key, an
 * access time kept as plain text and an event type limited to two values.
 */
package edu.priletra.nanslo.gwt.client.ds;

import com.smartgwt.client.data.DataSource;
import com.smartgwt.client.data.DataSourceField;
import com.smartgwt.client.types.FieldType;

public class SystemAccessDataSource extends DataSource {

	public static final String ID 					= "id";
	public static final String TIME 				= "time";
	public static final String EVENT_TYPE           = "eventType";

	
	public SystemAccessDataSource() {
		this.setID("SystemAccessDataSource");

		DataSourceField field = new DataSourceField(ID, FieldType.INTEGER, "System Access Id", 100, true);
		field.setPrimaryKey(true);
		field.setHidden(true);
		addField(field);

		// Typed as text rather than datetime, so the time is shown as given, without date parsing
		// or formatting.
		field = new DataSourceField(TIME, FieldType.TEXT, "Access time", 100, true);
		addField(field);
		
		field = new DataSourceField(EVENT_TYPE, FieldType.ENUM, "Event type", 100, true);
		// Limits the event type to LOGON and LOGOFF.
		field.setValueMap("LOGON", "LOGOFF");
		field.setCanEdit(false);
		addField(field);
		
		setAllowAdvancedCriteria(false);
		setClientOnly(true);

	}

}
