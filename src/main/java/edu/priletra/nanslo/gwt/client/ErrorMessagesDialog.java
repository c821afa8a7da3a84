/*
 * Shows server error messages for a chosen date range in a grid backed by ErrorMessageDataSource.
 * Start and end fields on the toolbar default to midnight 90 days ago through midnight tomorrow.
 * onInit loads that range when the dialog is created, and the reload button checks the fields
 * before loading again. The shared criteria field must be rebuilt by setCriteriaFromDates before
 * refreshGridData or createMessageDsRequest use it. Fetched rows are placed in a client-side
 * ResultSet, and double-clicking a row opens MessageDetailDialog with that row's exception,
 * request and response text.
 */
package edu.priletra.nanslo.gwt.client;

import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.user.datepicker.client.CalendarUtil;
import com.smartgwt.client.data.Criteria;
import com.smartgwt.client.data.DSCallback;
import com.smartgwt.client.data.DSRequest;
import com.smartgwt.client.data.DSResponse;
import com.smartgwt.client.data.DataSource;
import com.smartgwt.client.data.ResultSet;
import com.smartgwt.client.types.DateDisplayFormat;
import com.smartgwt.client.types.FetchMode;
import com.smartgwt.client.util.SC;
import com.smartgwt.client.widgets.Dialog;
import com.smartgwt.client.widgets.events.ClickEvent;
import com.smartgwt.client.widgets.events.ClickHandler;
import com.smartgwt.client.widgets.form.fields.DateTimeItem;
import com.smartgwt.client.widgets.grid.ListGrid;
import com.smartgwt.client.widgets.grid.ListGridField;
import com.smartgwt.client.widgets.grid.ListGridRecord;
import com.smartgwt.client.widgets.grid.events.RecordDoubleClickEvent;
import com.smartgwt.client.widgets.grid.events.RecordDoubleClickHandler;
import com.smartgwt.client.widgets.layout.VLayout;
import com.smartgwt.client.widgets.toolbar.ToolStrip;
import com.smartgwt.client.widgets.toolbar.ToolStripButton;

import edu.priletra.nanslo.gwt.client.ds.ErrorMessageDataSource;

import java.util.Date;
import java.util.logging.Logger;

public class ErrorMessagesDialog extends Dialog {

  private static Logger LOG = Logger.getLogger("ErrorMessagesDialog");

  /**
   * Builds and draws the dialog. The first fetch happens in onInit, not here.
   */
  public static ErrorMessagesDialog showMessages() {

    ErrorMessagesDialog dialog = new ErrorMessagesDialog();
    dialog.setIcon("[SKIN]ask.png");
    dialog.setWidth(950);
    dialog.setHeight(400);
    dialog.setCanDragReposition(true);
    dialog.setCanDragResize(true);

    dialog.setTitle("Error Messages");

    dialog.draw();
    return dialog;
  }
  private DateTimeItem startDate;
  private DateTimeItem endDate;

  private ListGrid errorMessageGrid = new ListGrid();
  private ErrorMessageDataSource ds;
  /**
   * Null until setCriteriaFromDates runs. It is replaced, not changed, on each valid reload.
   */
  private Criteria criteria;

  // Criteria keys for the date range
  public static final String RANGE_START_TIME = "startTime";
  public static final String RANGE_END_TIME = "endTime";

  public ErrorMessagesDialog() {

    VLayout top = new VLayout();


    ToolStrip tools = new ToolStrip();

    tools.setWidth100();

    ToolStripButton reload = new ToolStripButton("Get Error Messages", "[SKIN]/actions/refresh.png");

    reload.addClickHandler(new ClickHandler() {

      @Override
      public void onClick(ClickEvent event) {
        reloadGrid();
      }
    });



    // date range fields: last 90 days up to the start of tomorrow
    tools.addSpacer(20);

    Date now = new Date();
    DateTimeFormat dayonly = DateTimeFormat.getFormat("yyyy-MM-dd");
    DateTimeFormat daytime = DateTimeFormat.getFormat("yyyy-MM-dd HH:mm:ss");

    // Formatting to the day and parsing again with 00:00:00 truncates now to local midnight, so
    // 2:15 PM today becomes 00:00 today.
    String nowdate = dayonly.format(now);

    Date dtNow = daytime.parse(nowdate + " 00:00:00");

    int numdays = 90;

    // The default range runs from midnight 90 days ago to midnight tomorrow. The steps are
    // calendar days, so across a daylight-saving change both bounds stay at midnight.
    Date dt1 = CalendarUtil.copyDate(dtNow);
    CalendarUtil.addDaysToDate(dt1, -numdays);
    Date dt2 = CalendarUtil.copyDate(dtNow);
    CalendarUtil.addDaysToDate(dt2, 1);

    startDate = dateField("startDate", "Start");
    tools.addFormItem(startDate);

    endDate = dateField("endDate", "End");
    tools.addFormItem(endDate);

    startDate.setValue(dt1);
    endDate.setValue(dt2);

    tools.addSpacer(20);
    tools.addSeparator();

    tools.addButton(reload);
    tools.addSpacer(20);

    top.addMember(tools);

    ds = new ErrorMessageDataSource();

    errorMessageGrid = new ListGrid();
    errorMessageGrid.setDataSource(ds);
    // BASIC mode fetches the whole matching set in one request instead of paging it as the grid
    // scrolls.
    errorMessageGrid.setDataFetchMode(FetchMode.BASIC);
    errorMessageGrid.setWidth100();
    errorMessageGrid.setHeight100();



    ListGridField dateField = new ListGridField("dateCreated", 150);
    ListGridField nodeRequestField = new ListGridField("requestMessage", 400);
    ListGridField nodeResponseField = new ListGridField("nodeResponseMessage");

    errorMessageGrid.setFields(new ListGridField[] {dateField, nodeRequestField, nodeResponseField});

    errorMessageGrid.addRecordDoubleClickHandler(new RecordDoubleClickHandler() {
      @Override
      public void onRecordDoubleClick(RecordDoubleClickEvent event) {
        displayFullErrorMessage();
      }
    });

    this.addItem(top);
    this.addItem(errorMessageGrid);
  }


  private DateTimeItem dateField(String name, String title) {
    DateTimeItem di = new DateTimeItem(name, title);
    // A masked text field in short US date-time format, rather than a set of pickers.
    di.setType("datetime");
    di.setDateFormatter(DateDisplayFormat.TOUSSHORTDATETIME);
    di.setUseTextField(true);
    di.setUseMask(true);
    return di;
  }

  private void reloadGrid() {
    Date d1 = startDate.getValueAsDate();
    Date d2 = endDate.getValueAsDate();

    // Both dates are required, and a start equal to the end passes. After an invalid entry, the
    // criteria and the rows shown stay as they were.
    if (d1 == null || d2 == null) {
      SC.say("Please enter a start date and an end date.");
    } else if (d1.after(d2)) {
      SC.say("The start date must be before the end date! Please correct and try again.");
    } else {
      setCriteriaFromDates();
      refreshGridData();
    }
  }

  protected void setCriteriaFromDates() {
    criteria = new Criteria();

    Date d1 = startDate.getValueAsDate();
    Date d2 = endDate.getValueAsDate();
    // The data source receives the range under the keys startTime and endTime.
    criteria.addCriteria(RANGE_START_TIME, d1);
    criteria.addCriteria(RANGE_END_TIME, d2);

    LOG.info("Dates from " + d1 + " to " + d2);

  }


  public DSRequest createMessageDsRequest() {
    DSRequest request = new DSRequest();
    request.setCriteria(criteria);
    return request;
  }

  private void refreshGridData() {

    DataSource dataSource = errorMessageGrid.getDataSource();
    DSRequest request = createMessageDsRequest();

    // The same criteria go both as the fetch argument and inside the request.
    dataSource.fetchData(criteria, new DSCallback() {

      /**
       * What to do when response arrives from server. DataSource has already set the data in
       * DSResponse thru response.getData()
       */
      public void execute(DSResponse response, Object rawData, DSRequest request) {
        DataSource dataSource = errorMessageGrid.getDataSource();

        // The ResultSet is seeded with the full response, and its length is set to the row count.
        // The grid therefore treats it as complete and sorts and filters in the browser without
        // another fetch.
        ResultSet resultSet = new ResultSet(dataSource);

        resultSet.setInitialLength(response.getData().length);
        resultSet.setInitialData(response.getData());
        resultSet.setUseClientSorting(true);
        resultSet.setUseClientFiltering(true);

        errorMessageGrid.setData(resultSet);
      }
    }, request);
  }



  private void displayFullErrorMessage() {
    // The double-clicked row is the selected one. Each part below gets its own heading, and the
    // parts are separated by blank lines.
    ListGridRecord rec = errorMessageGrid.getSelectedRecord();
    String stringException = "Exception : \n";
    String stringRequest = "Node Request : \n";
    String stringResponse = "Node Response : \n";

    stringException += rec.getAttributeAsString("exception");
    stringRequest += rec.getAttributeAsString("requestMessage");
    stringResponse += rec.getAttributeAsString("nodeResponseMessage");

    MessageDetailDialog.showMessage(stringException + "\n\n" + stringRequest + "\n\n"
        + stringResponse);
  }

  @Override
  protected void onInit() {
    // The date fields were filled in the constructor, so the default range is available here, and
    // the first load starts before super.onInit runs.
    setCriteriaFromDates();
    refreshGridData();

    super.onInit();

  }

}
