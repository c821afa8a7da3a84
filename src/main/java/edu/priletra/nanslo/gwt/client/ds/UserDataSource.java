/*
 * A client-only data source for users in which every field is read-only. The id is a hidden
 * integer key, the pseudonym is shown under the title "User" and the login name is kept but
 * hidden.
 */
package edu.priletra.nanslo.gwt.client.ds;

import com.smartgwt.client.data.DataSource;
import com.smartgwt.client.data.DataSourceField;
import com.smartgwt.client.types.FieldType;

public class UserDataSource extends DataSource {

	public static final String ID 					= "id";
	public static final String PSEUDONYM 	        = "pseudonym";
	public static final String LOGINNAME   			= "loginName";
	
	public UserDataSource() {

		this.setID("UserDataSource");

		DataSourceField field = new DataSourceField(ID, FieldType.INTEGER, "User Id", 100, true);
		field.setPrimaryKey(true);
		field.setHidden(true);
		field.setCanEdit(false);
		addField(field);

		// The only visible field, so the login name stays out of grids bound to this data source.
		field = new DataSourceField(PSEUDONYM, FieldType.TEXT, "User", 100, true);
		field.setCanEdit(false);
		addField(field);
		
		field = new DataSourceField(LOGINNAME, FieldType.TEXT, "Login", 100, true);
		field.setCanEdit(false);
		field.setHidden(true);
		addField(field);

		setAllowAdvancedCriteria(false);
		setClientOnly(true);

	}

}
