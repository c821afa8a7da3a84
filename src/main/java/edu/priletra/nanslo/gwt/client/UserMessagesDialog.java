/*
 * A dialog for browsing the messages users left within a date range: the operator picks start and
 * end times, loads the users who have messages in that range into a drop-down, then picks one user
 * to fill the grid with that user's messages. The shared criteria field drives every fetch.
 * setCriteriaFromDates or setCriteriaFromUser must replace it before refreshUserList or
 * refreshGridData runs, because createDsRequest and fetchData both read it. onInit loads the first
 * user list by itself, the Get Users button reloads it, and double-clicking a grid row opens the
 * full message text.
 */
package edu.priletra.nanslo.gwt.client;

import com.google.gwt.core.client.JavaScriptObject;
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
import com.smartgwt.client.util.JSOHelper;
import com.smartgwt.client.util.SC;
import com.smartgwt.client.widgets.Dialog;
import com.smartgwt.client.widgets.events.ClickEvent;
import com.smartgwt.client.widgets.events.ClickHandler;
import com.smartgwt.client.widgets.form.fields.DateTimeItem;
import com.smartgwt.client.widgets.form.fields.SelectItem;
import com.smartgwt.client.widgets.form.fields.events.ChangedEvent;
import com.smartgwt.client.widgets.form.fields.events.ChangedHandler;
import com.smartgwt.client.widgets.grid.ListGrid;
import com.smartgwt.client.widgets.grid.ListGridField;
import com.smartgwt.client.widgets.grid.ListGridRecord;
import com.smartgwt.client.widgets.grid.events.RecordDoubleClickEvent;
import com.smartgwt.client.widgets.grid.events.RecordDoubleClickHandler;
import com.smartgwt.client.widgets.layout.VLayout;
import com.smartgwt.client.widgets.toolbar.ToolStrip;
import com.smartgwt.client.widgets.toolbar.ToolStripButton;

import edu.priletra.nanslo.gwt.client.ds.UserMessageDataSource;
import edu.priletra.nanslo.gwt.client.ds.UsersWithMessagesDataSource;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.logging.Logger;

public class UserMessagesDialog extends Dialog {

	/**
	 * Only setCriteriaFromDates writes to this logger, recording each date range it applies.
	 */
	private static Logger LOG = Logger.getLogger("UserMessagesDialog");
	
	private DateTimeItem startDate;
	private DateTimeItem endDate;
	
	private ListGrid userMessageGrid  = new ListGrid();
	private UserMessageDataSource userMessageDS;

	private UsersWithMessagesDataSource userDS;
	/**
	 * Replaced as a whole, never merged: each setter builds a new Criteria, so a user id from an
	 * earlier selection cannot leak into a later date-only fetch.
	 */
	private Criteria criteria;
	private SelectItem userList;
	public static final String RANGE_START_TIME = "startTime";
	public static final String RANGE_END_TIME = "endTime";
	
	public static final String USER_ID = "id";
	/**
	 * Value of the placeholder row placed first in the user list; reloadGrid skips fetching while
	 * it is selected.
	 */
	private static final String DEFAULT_ID = "defaultID";
	private static final String CHOOSE_A_USER = "choose a user";
	/**
	 * Client-only source for the drop-down options, rebuilt from scratch on every user fetch.
	 */
	private DataSource localDS;
	
	/**
	 * Builds, sizes and draws a movable, resizable dialog and returns it; drawing is what triggers
	 * onInit and the first user fetch.
	 */
	public static UserMessagesDialog showMessages() {
		UserMessagesDialog dialog = new UserMessagesDialog();
        dialog.setIcon("[SKIN]ask.png");		
		dialog.setWidth(1000);
		dialog.setHeight(400);
		dialog.setCanDragReposition(true);
		dialog.setCanDragResize(true);
        dialog.setTitle("User Messages");
        dialog.draw();
        return dialog;

	}
	
	public UserMessagesDialog() {
		
		VLayout top = new VLayout();
		
		ToolStrip tools = new ToolStrip();
		tools.setWidth100();
		
		ToolStripButton btnGetUsers = new ToolStripButton("Get Users", "[SKIN]/actions/refresh.png");
        btnGetUsers.addClickHandler(new ClickHandler() {
            public void onClick(ClickEvent event) {
                reloadUsers();
            }
        });
		
        // Options and value/display fields are set only later, in the refreshUserList callback, so
        // the list is empty until the first user fetch returns.
        userList = new SelectItem("userSelectItem");
        userList.setTitle("User");
        // Handle user selection and re-load grid
        userList.addChangedHandler(new ChangedHandler() {
            @Override
            public void onChanged(ChangedEvent event) {
                reloadGrid();
            }
        });
        
		 // The date items must exist before setDefaultDates runs two lines below, because it
		 // writes into both of them.
		 startDate = dateField("startDate", "Start");
		 tools.addFormItem(startDate);
		 endDate   = dateField("endDate", "End");
		 tools.addFormItem(endDate);
		 
		 tools.addButton(btnGetUsers);
		 setDefaultDates();
		 tools.addSpacer(20);
		 tools.addSeparator();
		 tools.addFormItem(userList);
		 tools.addSpacer(20);

		top.addMember(tools);		
		criteria = new Criteria();
		
		userMessageDS = new UserMessageDataSource();
		userMessageGrid = new ListGrid();
		userMessageGrid.setDataSource(userMessageDS);
		userMessageGrid.setDataFetchMode(FetchMode.BASIC);
		userMessageGrid.setWidth100();
		userMessageGrid.setHeight100();
		
		ListGridField dateField = new ListGridField("dateCreated", 150);
		ListGridField messageField   = new ListGridField("message");
		userMessageGrid.setFields(dateField, messageField);		
		
		userDS = new UsersWithMessagesDataSource();
		userMessageGrid.addRecordDoubleClickHandler(new RecordDoubleClickHandler() {
			
			@Override
			public void onRecordDoubleClick(RecordDoubleClickEvent event) {
				displayFullUserMessage();
				
			}
		});
			
		addItem(top);
		addItem(userMessageGrid);
	}

	/**
	 * Fills the date items with a window that runs from midnight 90 days ago to midnight tomorrow,
	 * so today is included whole. For example, with today as day D, start is D-90 at 00:00 and end
	 * is D+1 at 00:00.
	 */
	private void setDefaultDates() {
		
		Date now = new Date();
		
		DateTimeFormat dayonly  = DateTimeFormat.getFormat("yyyy-MM-dd");
		DateTimeFormat daytime  = DateTimeFormat.getFormat("yyyy-MM-dd HH:mm:ss");

		String nowdate = dayonly.format(now);
		
		// Formatting to a day string and parsing it back with 00:00:00 appended drops the current
		// time of day, leaving local midnight today.
		Date dtNow = daytime.parse(nowdate + " 00:00:00");
		
		int numdays = 90;
		// Calendar days, so that both bounds stay at midnight across a daylight-saving change.
		Date dt1 = CalendarUtil.copyDate(dtNow);
		CalendarUtil.addDaysToDate(dt1, -numdays);
		Date dt2 = CalendarUtil.copyDate(dtNow);
		CalendarUtil.addDaysToDate(dt2, 1);

		startDate.setValue(dt1);
		endDate.setValue(dt2);
	}

	/**
	 * Shared builder for the two range items: a masked text field typed as datetime and shown in
	 * short US date-time form.
	 */
	private DateTimeItem dateField(String name, String label) {
		 DateTimeItem di = new DateTimeItem(name, label);
		 di.setType("datetime"); 
		 di.setDateFormatter(DateDisplayFormat.TOUSSHORTDATETIME);
		 di.setUseTextField(true);  
		 di.setUseMask(true);
		 return di;
	}
	
	/**
	 * Fetches messages only when a real user is chosen; the placeholder value leaves the grid as
	 * it is.
	 */
	private void reloadGrid() {
		if (!userList.getValue().toString().equals(DEFAULT_ID)){
			setCriteriaFromUser();
			refreshGridData();
		}
	}
	
	/**
	 * Checks the range before querying. A missing bound or a start later than the end only shows a
	 * message. Equal bounds pass, since after() is false for them.
	 */
	private void reloadUsers() {
		Date d1 = startDate.getValueAsDate();
		Date d2 = endDate.getValueAsDate();
		if (d1 == null || d2 == null) {
			SC.say("Please enter a start date and an end date.");
		} else if (d1.after(d2)){
			SC.say("The start date must be before the end date! Please correct and try again.");
		} else{
		setCriteriaFromDates();
		// Clears the old selection at once, so a stale user stays hidden while the new list loads;
		// the callback later selects the placeholder.
		userList.clearValue();
		refreshUserList();
		}
	}

	/**
	 * Asynchronous: the user list changes only when the callback runs, after the current criteria
	 * have been sent to the users data source.
	 */
	private void refreshUserList() {
		DataSource dataSource = userDS;
		DSRequest request = createDsRequest();
		dataSource.fetchData(criteria, new DSCallback() {
			@Override
			public void execute(DSResponse response, Object rawData, DSRequest request) {
				            
				// Each raw JSON element is treated as a map with "id" and "pseudonym" entries.
				Object[] jsonList = JSOHelper.convertToArray((JavaScriptObject) rawData)
;				
				@SuppressWarnings("unchecked")
				List<LinkedHashMap<String, String>> resultsList = new ArrayList<LinkedHashMap<String, String>>();
				for (int i = 0; i < jsonList.length;i ++) {
					resultsList.add((LinkedHashMap<String, String>) jsonList[i]);
				}
				
				localDS = new DataSource();
				localDS.setClientOnly(true);
				
				// One slot more than the results, because index 0 holds the placeholder. With 3
				// users the array has 4 entries and user i lands at i+1.
				ListGridRecord[] records = new ListGridRecord[jsonList.length + 1];
				ListGridRecord  defaultRec = new ListGridRecord();
				defaultRec.setAttribute(USER_ID, DEFAULT_ID);
				defaultRec.setAttribute("pseudonym", CHOOSE_A_USER);

				records[0] =        defaultRec;
				
				for (int i = 0; i < resultsList.size();i ++) {
					ListGridRecord rec = new ListGridRecord();
					Object  userId   = resultsList.get(i).get("id");
					String  pseudonym= resultsList.get(i).get("pseudonym");
					// The id is stored as a string, which matches the toString() comparison with
					// DEFAULT_ID in reloadGrid and the string put into the criteria by
					// setCriteriaFromUser.
					rec.setAttribute(USER_ID, userId.toString());
					rec.setAttribute("pseudonym", pseudonym);
                    records[i+1] = rec;
                }
				
				localDS.setCacheData(records);
				
			    userList.setOptionDataSource(localDS);
			    userList.setDisplayField("pseudonym");
			    userList.setValueField(USER_ID);
			    // Selects the placeholder so that no user's messages are implied until the
			    // operator chooses one.
			    userList.setValue(DEFAULT_ID);
			}
		}, request);
	}
	
	private void refreshGridData() {
		DataSource dataSource = userMessageGrid.getDataSource();
		DSRequest request = createDsRequest();
		dataSource.fetchData(criteria, new DSCallback() {
			@Override
		 	public void execute(DSResponse response, Object rawData, DSRequest request) {
				DataSource dataSource = userMessageGrid.getDataSource();
				// Wraps the fetched rows in a ResultSet whose initial length equals the row count,
				// so the grid treats the data as fully loaded and sorts and filters it locally
				// instead of fetching again.
				ResultSet resultSet = new ResultSet(dataSource);
				resultSet.setInitialLength(response.getData().length);
				resultSet.setInitialData(response.getData());			
				resultSet.setUseClientSorting(true);
				resultSet.setUseClientFiltering(true);
				userMessageGrid.setData(resultSet);
			}
		}, request);
	}

	/**
	 * Each request carries a snapshot of the criteria field as it stands when called, so call this
	 * only after the criteria have been set.
	 */
	public DSRequest createDsRequest() {
		DSRequest request = new DSRequest();
		request.setCriteria(criteria);
		return request;
	}

	protected void setCriteriaFromDates() {
		
		criteria = new Criteria();
		Date d1 = startDate.getValueAsDate();
		Date d2 = endDate.getValueAsDate();
		criteria.addCriteria(RANGE_START_TIME, d1);
		criteria.addCriteria(RANGE_END_TIME, d2);
		LOG.info("Dates from " + d1 + " to " + d2);

	}

	/**
	 * Date bounds plus the selected user's id; expects the user list to hold a value, since
	 * getValue() is converted to a string directly.
	 */
	protected void setCriteriaFromUser() {
		
		criteria = new Criteria();
		Date d1 = startDate.getValueAsDate();
		Date d2 = endDate.getValueAsDate();
		criteria.addCriteria(RANGE_START_TIME, d1);
		criteria.addCriteria(RANGE_END_TIME, d2);
		String userValue = userList.getValue().toString();
		criteria.addCriteria(USER_ID, userValue);

	}
	
	/**
	 * Reads the message from the grid's current selection rather than from the double-click
	 * event's record.
	 */
	private void displayFullUserMessage(){
		ListGridRecord rec = userMessageGrid.getSelectedRecord();
		String msg = rec.getAttributeAsString("message");
		MessageDetailDialog.showMessage(msg);		
		
	}

	/**
	 * Sets the defaults again and runs the first user fetch with date-only criteria, so the
	 * drop-down fills without pressing Get Users.
	 */
	@Override
	protected void onInit() {
		super.onInit();
		setDefaultDates();
		setCriteriaFromDates();
		refreshUserList();
	}
	
}
