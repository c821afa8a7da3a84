// Stand-in for SmartGWT (not the real library): only what the admin screen calls.
package com.smartgwt.client.data;

import com.smartgwt.client.types.DateDisplayFormat;
import com.smartgwt.client.types.FieldType;

/**
 * Name, type, title and record type are used. Key, visibility, edit, list, required, value map and
 * date format flags are accepted only: grids and forms show the fields they are given, dates as
 * MM/dd/yyyy HH:mm.
 */
public class DataSourceField {

	final String name;
	private final FieldType type;
	private final String title;
	private DataSource typeAsDataSource;

	public DataSourceField(String name, FieldType type, String title, int length, boolean required) {
		this.name = name;
		this.type = type;
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public FieldType getType() {
		return type;
	}

	public void setTypeAsDataSource(DataSource dataSource) {
		typeAsDataSource = dataSource;
	}

	public DataSource getTypeAsDataSource() {
		return typeAsDataSource;
	}

	public void setPrimaryKey(boolean primaryKey) {
	}

	public void setHidden(boolean hidden) {
	}

	public void setCanEdit(boolean canEdit) {
	}

	public void setMultiple(boolean multiple) {
	}

	public void setRequired(boolean required) {
	}

	public void setValueMap(String... values) {
	}

	public void setDateFormatter(DateDisplayFormat format) {
	}
}
