/*
 * A client-only data source describing a span of time. Its optional start, attempt and end times
 * and its logged-in flag have no primary key, so records are not identified by any field.
 */
package edu.priletra.nanslo.gwt.client.ds;

import com.smartgwt.client.data.DataSource;
import com.smartgwt.client.data.DataSourceField;
import com.smartgwt.client.types.FieldType;

public class TimespanDataSource extends DataSource {
	
	public static final String ATTEMPT              = "attempt";
	public static final String START                = "start";
	public static final String END                  = "end";
	public static final String LOGGEDIN             = "loggedIn";

	
	public TimespanDataSource() {
		this.setID("TimespanDataSource");

		DataSourceField field = new DataSourceField(START, FieldType.DATETIME, "Start time", 10, true);
		// setRequired(false) undoes the required flag passed as the constructor's last argument,
		// so the same pattern makes all four fields optional.
		field.setRequired(false);
		addField(field);

		 field = new DataSourceField(ATTEMPT, FieldType.DATETIME, "Attempt time", 10, true);
		field.setRequired(false);
		addField(field);

		field = new DataSourceField(END, FieldType.DATETIME, "End time", 10, true);
		field.setRequired(false);
		addField(field);

		field = new DataSourceField(LOGGEDIN, FieldType.BOOLEAN, "logged in", 10, true);
		field.setRequired(false);
		addField(field);
		
		setAllowAdvancedCriteria(false);
		setClientOnly(true);

	}

}
