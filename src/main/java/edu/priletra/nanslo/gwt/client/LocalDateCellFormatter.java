package edu.priletra.nanslo.gwt.client;

import com.google.gwt.i18n.client.DateTimeFormat;
import com.smartgwt.client.util.DateDisplayFormatter;
import com.smartgwt.client.widgets.grid.CellFormatter;
import com.smartgwt.client.widgets.grid.ListGridRecord;

import java.util.Date;

/**
 * Formats a record's date field as local time.
 */
public class LocalDateCellFormatter implements CellFormatter, DateDisplayFormatter {

  /**
   * Uses a 12-hour clock with an AM/PM marker, and one instance is shared by all formatters.
   */
  public static DateTimeFormat DF = DateTimeFormat.getFormat("yyyy-MM-dd hh:mm a");
  
  // the name of the dateTime field
  private String id;

  public LocalDateCellFormatter() {
    id = "";
  }

  public LocalDateCellFormatter(String id) {
    this.id = id;
  }


  @Override
  public String format(Object value, ListGridRecord record, int rowNum, int colNum) {
    // Ignores the cell value and reads the date from the record field named by id.
    Date date = record.getAttributeAsDate(id);
    return format(date);
  }

  /**
   * A missing date gives an empty cell.
   */
  @Override
  public String format(Date date) {
    return date == null ? "" : DF.format(date);
  }

}
