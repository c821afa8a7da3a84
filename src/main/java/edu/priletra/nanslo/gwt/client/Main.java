/*
 * Builds a lab-session monitoring page with three parts: a header holding a File menu, the
 * signed-in user and a clock; a top grid of lab sessions fetched from LabSessionDataSource for a
 * start/end date range; and a bottom panel showing the selected session's fields, its overall
 * comments and its student rows. Selecting a session copies its nested "records" into the student
 * grid through selectLabRecordOnBottom. The comment editors and the transfer dialog change that
 * selected record, then send it back through updateData or a REST POST. A one-second timer drives
 * the clock and, every 60 ticks, refetches sessions with the shared criteria and reselects the
 * session whose id is kept in selectedLabSession.
 */
package edu.priletra.nanslo.gwt.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.RequestBuilder;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.RequestException;
import com.google.gwt.http.client.Response;
import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.i18n.client.TimeZone;
import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONNumber;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONString;
import com.google.gwt.json.client.JSONValue;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.Timer;
import com.smartgwt.client.data.Criteria;
import com.smartgwt.client.data.DSCallback;
import com.smartgwt.client.data.DSRequest;
import com.smartgwt.client.data.DSResponse;
import com.smartgwt.client.data.DataSource;
import com.smartgwt.client.data.Record;
import com.smartgwt.client.data.RecordList;
import com.smartgwt.client.data.ResultSet;
import com.smartgwt.client.types.DateDisplayFormat;
import com.smartgwt.client.types.FetchMode;
import com.smartgwt.client.types.SelectionNotificationType;
import com.smartgwt.client.util.BooleanCallback;
import com.smartgwt.client.util.SC;
import com.smartgwt.client.widgets.Canvas;
import com.smartgwt.client.widgets.HTMLFlow;
import com.smartgwt.client.widgets.events.ClickEvent;
import com.smartgwt.client.widgets.form.DynamicForm;
import com.smartgwt.client.widgets.form.fields.ButtonItem;
import com.smartgwt.client.widgets.form.fields.DateTimeItem;
import com.smartgwt.client.widgets.form.fields.FormItem;
import com.smartgwt.client.widgets.form.fields.HeaderItem;
import com.smartgwt.client.widgets.form.fields.TextAreaItem;
import com.smartgwt.client.widgets.form.fields.TextItem;
import com.smartgwt.client.widgets.form.fields.events.ChangedEvent;
import com.smartgwt.client.widgets.form.fields.events.ChangedHandler;
import com.smartgwt.client.widgets.grid.CellFormatter;
import com.smartgwt.client.widgets.grid.ListGrid;
import com.smartgwt.client.widgets.grid.ListGridField;
import com.smartgwt.client.widgets.grid.ListGridRecord;
import com.smartgwt.client.widgets.grid.SortNormalizer;
import com.smartgwt.client.widgets.grid.events.RecordDoubleClickEvent;
import com.smartgwt.client.widgets.grid.events.RecordDoubleClickHandler;
import com.smartgwt.client.widgets.grid.events.SelectionChangedHandler;
import com.smartgwt.client.widgets.grid.events.SelectionEvent;
import com.smartgwt.client.widgets.grid.events.SelectionUpdatedEvent;
import com.smartgwt.client.widgets.grid.events.SelectionUpdatedHandler;
import com.smartgwt.client.widgets.layout.VLayout;
import com.smartgwt.client.widgets.menu.Menu;
import com.smartgwt.client.widgets.menu.MenuItem;
import com.smartgwt.client.widgets.menu.events.ClickHandler;
import com.smartgwt.client.widgets.menu.events.MenuItemClickEvent;
import com.smartgwt.client.widgets.toolbar.ToolStrip;
import com.smartgwt.client.widgets.toolbar.ToolStripButton;
import com.smartgwt.client.widgets.toolbar.ToolStripMenuButton;

import edu.priletra.nanslo.gwt.client.ds.LabSessionDataSource;
import edu.priletra.nanslo.gwt.client.ui.Page;
import edu.priletra.nanslo.gwt.shared.TransferOperation;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.logging.Logger;

/**
 * tick() uses clockItem, which header() creates, and sessiongrid, which construct() creates, so
 * the timer started at the end of construct() depends on both having run.
 */
public class Main extends Page {

	private static Logger LOG = Logger.getLogger("Main");
	/**
	 * Formats local dates with no zone for the labreport query string, so a 2:30 PM start is sent
	 * as its date followed by T14:30:00.
	 */
	private static DateTimeFormat WIREFORMAT = DateTimeFormat.getFormat("yyyy-MM-dd'T'HH:mm:ss");

	private LabSessionDataSource ds;
	private ListGrid grid;

	/**
	 * Current fetch criteria. setCriteriaFromDates replaces this object rather than changing it,
	 * and refreshGridData and createDsRequest read whichever instance is current when they run.
	 */
	private Criteria criteria;
	/** date selection **/
	private DateTimeItem startDate;
	private DateTimeItem endDate;
	/**
	 * Read-only display of the moment the session grid was last loaded; both fetch paths set it.
	 */
	private DateTimeItem lastRefreshDate;
	private TextAreaItem sessionComment;
	/**
	 * Holds wrappers around the selected session's nested student records, so edits made through
	 * its rows reach the session record that saveSelectedLabSession sends.
	 */
	private ListGrid sessiongrid;
	protected String user;
	/**
	 * Id ("id" attribute) of the session shown in the bottom panel, or null when none is shown;
	 * reselectOldRecord uses it to find that session again after a refresh.
	 */
	protected Long selectedLabSession;
	private DynamicForm form = new DynamicForm();
	/** start and end date changed **/
	private ChangedHandler filterChangedHandler;
	private ToolStrip mainmenu;
	private HeaderItem userItem;
	private HeaderItem clockItem;
	private ButtonItem editCommentButton;
	/**
	 * Seconds counter advanced by tick(); refreshGridData sets it back to 1 after each completed
	 * fetch.
	 */
	private long ticksecs;
	/**
	 * True while a comment editor is open. It blocks the automatic refresh, as selected students do.
	 */
	private boolean dirty = false;
	/**
	 * Copy of the shown session's "reported" flag; while true, editStudentComments returns at
	 * once.
	 */
	private boolean reported;
	/**
	 * Enabled only while at least one student row is selected; every call to
	 * selectLabRecordOnBottom disables it again, because the student data is replaced.
	 */
	private ToolStripButton transferButton;

	/**
	 * The user and clock items start with a single space and are filled in later by
	 * updateUserOnPage and tick.
	 */
	@Override
	public Canvas header() {
		// Menu Bar
		mainmenu = new ToolStrip();

		// File Menu
		Menu fileMenu = new Menu();
		ToolStripMenuButton fileButton = new ToolStripMenuButton("File", fileMenu);
		mainmenu.addMenuButton(fileButton);
		setupFileMenu(fileMenu);

		userItem = new HeaderItem();
		userItem.setDefaultValue(" ");
		clockItem = new HeaderItem();
		clockItem.setDefaultValue(" ");

		mainmenu.setWidth100();
		mainmenu.addFill();
		mainmenu.addFormItem(userItem);
		mainmenu.addSeparator();
		mainmenu.addFormItem(clockItem);
		mainmenu.addSpacer(150);

		return mainmenu;
	}

	/**
	 * Each of the three menu items only delegates to a public method, so the same actions can be
	 * called without the menu.
	 */
	private void setupFileMenu(Menu m) {
		MenuItem produceReportItem = new MenuItem("Lab Report...", "[SKIN]/FileBrowser/file.png", "R");
		produceReportItem.addClickHandler(new ClickHandler() {
			public void onClick(MenuItemClickEvent event) {
				produceLabReport();
			}
		});
		m.addItem(produceReportItem);

		MenuItem userMsgItem = new MenuItem("User Messages...", "[SKIN]/FileBrowser/file.png", "U");
		userMsgItem.addClickHandler(new ClickHandler() {
			public void onClick(MenuItemClickEvent event) {
				userMessages();
			}
		});
		m.addItem(userMsgItem);

		MenuItem errorMsgItem = new MenuItem("Error Messages...", "[SKIN]/FileBrowser/file.png", "E");
		errorMsgItem.addClickHandler(new ClickHandler() {
			public void onClick(MenuItemClickEvent event) {
				errorMessages();
			}
		});
		m.addItem(errorMsgItem);

	}

	/**
	 * Both date fields must hold a value. The report is requested asynchronously, and its trimmed
	 * text is shown in a print preview, with a fixed message instead when the text is empty. A
	 * RequestException thrown by send() is swallowed, so the user then sees nothing.
	 */
	public void produceLabReport() {
		if (startDate.getValueAsDate() == null || endDate.getValueAsDate() == null) {
			SC.say("Please enter a start date and an end date.");
			return;
		}
		String start = WIREFORMAT.format(startDate.getValueAsDate());
		String end = WIREFORMAT.format(endDate.getValueAsDate());
		RequestBuilder rb = new RequestBuilder(RequestBuilder.GET, GWT.getModuleBaseURL() + "../rest/labreport?start=" + start + "&end=" + end);
		rb.setCallback(new RequestCallback() {
			@Override
			public void onResponseReceived(Request request, Response response) {
				String report = response.getText().trim();
				if (report.isEmpty()) {
					report = "No data to report for time range";
				}
				displayPrintDialogFor(report);
			}

			@Override
			public void onError(Request request, Throwable exception) {
				SC.say("The server encountered a problem: " + exception);
			}
		});
		try {
			rb.send();
		} catch (RequestException e) {
			// continue on errors
		}
	}

	public void userMessages() {
		UserMessagesDialog.showMessages();
	}

	public void errorMessages() {
		ErrorMessagesDialog.showMessages();
	}

	/**
	 * Escaping makes characters such as < and & in the report display literally, and the pre
	 * element keeps its line breaks and column alignment.
	 */
	protected void displayPrintDialogFor(String text) {
		HTMLFlow result = new HTMLFlow("<pre>" + SafeHtmlUtils.htmlEscape(text) + "</pre>");
		Canvas.showPrintPreview(result);
	}

	/**
	 * The whoami request is sent before any widget below exists. Its callback can still use grid,
	 * the date fields and lastRefreshDate, because the browser runs it only after construct() has
	 * returned.
	 */
	@Override
	public Canvas construct() {
		RequestBuilder rb = new RequestBuilder(RequestBuilder.GET, GWT.getModuleBaseURL() + "../rest/labsession/whoami");
		rb.setCallback(new RequestCallback() {
			@Override
			public void onResponseReceived(Request request, Response response) {
				// On success the returned text becomes the user name shown in the header and
				// passed to CommentEditor as the author. The first session fetch then uses
				// criteria built from the default dates.
				user = response.getText();
				updateUserOnPage();
				setCriteriaFromDates();
				grid.setCriteria(criteria);
				grid.invalidateCache();
				grid.fetchData(criteria);
				lastRefreshDate.setValue(new Date());
			}

			@Override
			public void onError(Request request, Throwable exception) {
				// On failure the name becomes "unknown-" plus the exception text, and the sessions
				// are still loaded through reloadGrid.
				user = "unknown-" + exception;
				setCriteriaFromDates();
				reloadGrid();
			}
		});
		try {
			rb.send();
		} catch (RequestException e) {
			// ignore
		}

		// Placeholder until setCriteriaFromDates builds the real criteria from the date fields.
		criteria = new Criteria();
		/** today's date range **/
		Date now = new Date();
		DateTimeFormat dayonly = DateTimeFormat.getFormat("yyyy-MM-dd");
		DateTimeFormat daytime = DateTimeFormat.getFormat("yyyy-MM-dd HH:mm:ss");
		String nowdate = dayonly.format(now);
		// Midnight of today in local time, obtained by formatting only the date part and parsing
		// it back with 00:00:00.
		final Date dt1 = daytime.parse(nowdate + " 00:00:00");
		// 86,340,000 ms is 23 h 59 min, so the default range ends at 23:59:00 of the same day.
		final Date dt2 = new Date(dt1.getTime() + 86340000);

		VLayout top = new VLayout();
		ToolStrip tools = new ToolStrip();
		tools.setWidth100();
		ToolStripButton reload = new ToolStripButton("Reload Date Range", "[SKIN]/actions/refresh.png");
		reload.addClickHandler(new com.smartgwt.client.widgets.events.ClickHandler() {
			public void onClick(ClickEvent event) {
				reloadGrid();
			}
		});
		tools.addButton(reload);
		tools.addSpacer(20);

		// Must be assigned before dateField() is called, because dateField attaches this handler
		// to each date item it creates.
		filterChangedHandler = new ChangedHandler() {
			public void onChanged(ChangedEvent event) {
				setCriteriaFromDates();
			}
		};
		startDate = dateField("startDate", "Start");
		tools.addFormItem(startDate);
		endDate = dateField("endDate", "End");
		tools.addFormItem(endDate);
		startDate.setValue(dt1);
		endDate.setValue(dt2);
		tools.addSpacer(20);
		tools.addSeparator();
		tools.addSpacer(20);

		// Restores the dt1/dt2 values captured when the page was built, so "default" means the day
		// construct() ran. The bottom panel is cleared first, so no old session is reselected.
		ToolStripButton resetDate = new ToolStripButton("Reset Dates to Default", "[SKIN]/actions/undo.png");
		resetDate.addClickHandler(new com.smartgwt.client.widgets.events.ClickHandler() {
			public void onClick(ClickEvent event) {
				selectLabRecordOnBottom(null);
				startDate.setValue(dt1);
				endDate.setValue(dt2);
				setCriteriaFromDates();
				refreshGridData();
			}
		});
		tools.addButton(resetDate);
		tools.addSeparator();
		tools.addSpacer(20);
		lastRefreshDate = new DateTimeItem("refresh", "Last refreshed");
		lastRefreshDate.setCanEdit(false);
		tools.addFormItem(lastRefreshDate);
		top.addMember(tools);

		ds = new LabSessionDataSource();

		grid = new ListGrid();
		grid.setDataSource(ds);
		// BASIC mode loads the whole matching result set in one request instead of fetching it
		// page by page.
		grid.setDataFetchMode(FetchMode.BASIC);
		// Keeps an updated record selected after saveSelectedLabSession writes it back, and
		// reports that as a selection update.
		grid.setReselectOnUpdate(true);
		grid.setReselectOnUpdateNotifications(SelectionNotificationType.SELECTIONUPDATED);
		grid.setShowEmptyMessage(true);
		grid.setEmptyMessage("No labs have been scheduled for the selected time range");

		ListGridField computer = new ListGridField("labComputer", 160);
		ListGridField adgroup = new ListGridField("adGroup", 160);

		ListGridField start = new ListGridField("scheduledLabStartTime", 130);
		start.setCellFormatter(new LocalDateCellFormatter("scheduledLabStartTime"));
		ListGridField end = new ListGridField("scheduledLabEndTime", 130);
		end.setCellFormatter(new LocalDateCellFormatter("scheduledLabEndTime"));
		ListGridField reported = new ListGridField("reported", 120);
		ListGridField lsid = new ListGridField("labSessionId", 60);

		// No stored value is read; the cell shows the size of the nested "records" array.
		ListGridField numstudents = new ListGridField("numstudents", "No. Students", 60);
		numstudents.setCellFormatter(new CellFormatter() {
			@Override
			public String format(Object value, ListGridRecord record, int rowNum, int colNum) {
				return getNumberOfStudents(record);
			}
		});
		// The formatter shows a blank for a session without students, while this returns 0, so
		// such sessions sort before all others.
		numstudents.setSortNormalizer(new SortNormalizer() {
			@Override
			public Object normalize(ListGridRecord record, String fieldName) {
				// a number, so that 10 sorts after 2
				Record[] recs = record.getAttributeAsRecordArray("records");
				return recs == null ? 0 : recs.length;
			}
		});
		final ListGridField lscomments = new ListGridField("comments", 1000);
		grid.setFields(computer, adgroup, start, end, lsid, reported, numstudents, lscomments);
		grid.setSortField("scheduledLabStartTime");

		// The session's comments are joined one per line by getCommentsFromRecord and then escaped
		// before being rendered as HTML.
		lscomments.setCellFormatter(new CellFormatter() {
			public String format(Object value, ListGridRecord record, int rowNum, int colNum) {
				return SafeHtmlUtils.htmlEscape(getCommentsFromRecord(record));
			}
		});
		lscomments.setSortNormalizer(new SortNormalizer() {
			public Object normalize(ListGridRecord record, String fieldName) {
				return getCommentsFromRecord(record);
			}
		});

		// Every selection change, including a deselect, rebuilds the bottom panel; a null
		// selection clears it.
		grid.addSelectionChangedHandler(new SelectionChangedHandler() {
			public void onSelectionChanged(SelectionEvent event) {
				// The event's record may be one that was just deselected.
				ListGridRecord rec = grid.getSelectedRecord();
				selectLabRecordOnBottom(rec);
			}
		});
		// Opens the editor for the session-level comments; editCurrentLabSelectionComment ignores
		// reported sessions.
		grid.addRecordDoubleClickHandler(new RecordDoubleClickHandler() {
			public void onRecordDoubleClick(RecordDoubleClickEvent event) {
				editCurrentLabSelectionComment();
			}
		});

		grid.setWidth100();
		grid.setHeight100();
		top.addMember(grid);
		top.setWidth100();
		top.setHeight100();

		/** bottom **/

		VLayout bottom = new VLayout();
		// Replaces the form built at field initialization. The field names match the DataSource,
		// so editSelectedData(grid) can fill them from the selected row.
		form = new DynamicForm();
		form.setNumCols(7);
		TextItem lcomp = new TextItem("labComputer");
		lcomp.setCanEdit(false);
		lcomp.disable();

		TextItem equip = new TextItem("adGroup");
		equip.setCanEdit(false);
		equip.disable();

		TextItem lstart = new TextItem("scheduledLabStartTime");
		// Uses the same display format as the grid's date cells, so both panels show the same time
		// text.
		lstart.setAttribute("displayFormat", LocalDateCellFormatter.DF);
		lstart.setStartRow(true);
		lstart.setCanEdit(false);
		lstart.disable();

		TextItem lend = new TextItem("scheduledLabEndTime");
		lend.setAttribute("displayFormat", LocalDateCellFormatter.DF);
		lend.setEndRow(true);
		lend.setCanEdit(false);
		lend.disable();
		
		// Never edited directly; selectLabRecordOnBottom and the editor callbacks fill it with the
		// joined comment text.
		sessionComment = new TextAreaItem("commentAggregate", "Overall Lab Session Comments");
		sessionComment.setHeight(70);
		sessionComment.setWidth(500);
		sessionComment.setColSpan(5);
		sessionComment.setCanEdit(false);

		editCommentButton = new ButtonItem("edit", "Edit Comments");
		editCommentButton.setStartRow(false);
		editCommentButton.addClickHandler(new com.smartgwt.client.widgets.form.fields.events.ClickHandler() {
			public void onClick(com.smartgwt.client.widgets.form.fields.events.ClickEvent event) {
				editCurrentLabSelectionComment();
			}
		});
		form.setDataSource(ds, lcomp, equip, lstart, lend, sessionComment, editCommentButton);
		form.setWidth100();
		form.setHeight(100);
		bottom.addMember(form);
		
		ToolStrip sessiontools = new ToolStrip();
		sessiontools.setWidth100();
		transferButton = new ToolStripButton("Transfer user(s)");
		transferButton.disable();
		transferButton.addClickHandler(new com.smartgwt.client.widgets.events.ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				transferSelectedStudents();
			}
		});
		sessiontools.addButton(transferButton);
		bottom.addMember(sessiontools);

		sessiongrid = new ListGrid();
		sessiongrid.setWidth100();
		sessiongrid.setHeight100();
		sessiongrid.setWrapCells(true);
		sessiongrid.setFixedRecordHeights(false);

		// Any selection of one or more students enables the transfer button; an empty selection
		// disables it.
		sessiongrid.addSelectionUpdatedHandler(new SelectionUpdatedHandler() {
			public void onSelectionUpdated(SelectionUpdatedEvent event) {
				if (sessiongrid.getSelectedRecords() != null && sessiongrid.getSelectedRecords().length > 0) {
					transferButton.enable();
				} else {
					transferButton.disable();
				}

			}
		});
		// Student rows use the DataSource that types the nested "records" field, so they share
		// that field's schema.
		DataSource sessDs = ds.getField("records").getTypeAsDataSource();
		sessiongrid.setDataSource(sessDs);
		// Login and pseudonym sit inside each row's nested "user" record. The formatter and the
		// normalizer read the same value, so the sort order matches what is shown.
		ListGridField studentLogin = new ListGridField("loginName", "Student Login", 180);
		studentLogin.setSortNormalizer(new SortNormalizer() {
			public Object normalize(ListGridRecord record, String fieldName) {
				return extractUserValue(record, "loginName");
			}
		});
		studentLogin.setCellFormatter(new CellFormatter() {
			public String format(Object value, ListGridRecord record, int rowNum, int colNum) {
				return extractUserValue(record, "loginName");
			}
		});

		ListGridField student = new ListGridField("pseudonym", "Student Identifier", 180);
		student.setSortNormalizer(new SortNormalizer() {
			public Object normalize(ListGridRecord record, String fieldName) {
				return extractUserValue(record, "pseudonym");
			}
		});
		student.setCellFormatter(new CellFormatter() {
			public String format(Object value, ListGridRecord record, int rowNum, int colNum) {
				return extractUserValue(record, "pseudonym");
			}
		});

		// Display only; getLoggedIn turns the nested "timespan" record into text.
		ListGridField loggedIn = new ListGridField("loggedIn", "Logged in?", 100);
		loggedIn.setCanEdit(false);

		loggedIn.setCellFormatter(new CellFormatter() {
			public String format(Object value, ListGridRecord record, int rowNum, int colNum) {
				return getLoggedIn(record);
			}
		});
		loggedIn.setSortNormalizer(new SortNormalizer() {
			public Object normalize(ListGridRecord record, String fieldName) {
				return getLoggedIn(record);
			}
		});
		ListGridField comments = new ListGridField("commentText", "Comments", 800);

		comments.setCellFormatter(new CellFormatter() {
			public String format(Object value, ListGridRecord record, int rowNum, int colNum) {
				return SafeHtmlUtils.htmlEscape(getCommentsFromRecord(record));
			}
		});
		comments.setSortNormalizer(new SortNormalizer() {
			public Object normalize(ListGridRecord record, String fieldName) {
				return getCommentsFromRecord(record);
			}
		});

		// Opens the comment editor for the student row that was double-clicked.
		sessiongrid.addRecordDoubleClickHandler(new RecordDoubleClickHandler() {
			public void onRecordDoubleClick(RecordDoubleClickEvent event) {
				editStudentComments(event.getRecord());
			}
		});
		sessiongrid.addSelectionUpdatedHandler(new SelectionUpdatedHandler() {
			@Override
			public void onSelectionUpdated(SelectionUpdatedEvent event) {
				
			}
		});
		

		sessiongrid.setFields(studentLogin, student, loggedIn, comments);
		sessiongrid.setSortField("loginName");
		bottom.addMember(sessiongrid);
		bottom.setWidth100();
		bottom.setHeight100();

		/** window **/
		VLayout vl = new VLayout();
		// The resize bar lets the user move the split between the session grid and the bottom
		// panel.
		top.setIsGroup(true);
		top.setGroupTitle("Lab Sessions in time range");
		top.setShowResizeBar(true);
		top.setPadding(5);
		vl.addMember(top);

		bottom.setIsGroup(true);
		bottom.setGroupTitle("Selected Lab Session ");
		bottom.setPadding(5);
		vl.addMember(bottom);
		vl.setWidth100();
		vl.setHeight100();

		/** clock **/
		setupClock();
		return vl;

	}

	/**
	 * Returns the count of nested student records as text, so 3 records give "3". A null record, a
	 * missing array or an empty array all give "".
	 */
	protected String getNumberOfStudents(ListGridRecord record) {
		String result = "";
		if (record != null) {
			Record[] recs = record.getAttributeAsRecordArray("records");
			if (recs != null && recs.length > 0) {
				result = "" + recs.length;
			}
		}
		return result;
	}

	/**
	 * Works only while a session is selected. The dialog opens with that session's group. On
	 * confirmation, one TransferOperation is built for each selected student, carrying the
	 * student's user id, the session's "labSessionId" and the group chosen in the dialog. The grid
	 * selection is read again when the callback runs.
	 */
	protected void transferSelectedStudents() {
		if (grid.getSelectedRecord() != null) {
			final String currentGroup = grid.getSelectedRecord().getAttribute("adGroup");
			ActiveDirectoryDialog dlg = new ActiveDirectoryDialog(currentGroup);
			dlg.setCallback(new BooleanCallback() {
 	 			@Override
 	 			public void execute(Boolean value) {
 	 				if (value) {
 	 					Long labSessionId = grid.getSelectedRecord().getAttributeAsLong("labSessionId");
 	 					ListGridRecord[] recs = sessiongrid.getSelectedRecords();
 	 					ArrayList<TransferOperation> recslist = new ArrayList<TransferOperation>();
 	 					for (ListGridRecord r : recs) {
 	 						TransferOperation rec = new TransferOperation(r.getAttributeAsRecord("user").getAttributeAsLong("id"), labSessionId, dlg.getSelectedGroup());
 	 						recslist.add(rec);  
 	 					}
 	 					callTransferService(recslist);
 	 				}
 	 			}
 	 		});
			dlg.setWidth("600");
			dlg.setHeight("600");
			dlg.getGroups();
			dlg.centerInPage();
			dlg.show();
		}
	}

	/**
	 * Posts every operation as one JSON array of {userId, labSessionId, adGroup} objects. A
	 * non-200 reply is reported to the user, with one known server message replaced by a shorter
	 * explanation. Any reply then reloads the grid, which clears the bottom panel. A transport
	 * error only shows a message.
	 */
	protected void callTransferService(ArrayList<TransferOperation> recslist) {
		/** bulk up **/
 	 	JSONArray arr = new JSONArray();
 	 	int ix = 0;
 	 	for (TransferOperation t : recslist) {
 	 		arr.set(ix++, toJSON(t));
 	 	}
 	 	String urlString = GWT.getModuleBaseURL() + "../rest/labsession/transfer";
 	 	RequestBuilder rb = new RequestBuilder(RequestBuilder.POST, urlString );
 	 	rb.setHeader("Content-Type","application/json");
 	 	rb.setHeader("Accept","application/json");
 	 	RequestCallback callback = new RequestCallback() {
 	 		@Override
 	 		public void onResponseReceived(Request request, Response response) {
 	 			if (response.getStatusCode() != 200) {
 	 				if (response.getText().contains("Unable to create LabSession because LabView Computer")) {
 	 					SC.say("There is already another lab session on that computer \nduring this timeframe. Transfer was cancelled");
 	 				} else {
 	 					SC.say("Bad response code on transfer call " + response.getStatusCode() + " " + response.getText());
 	 				}
 	 			}
 	 			reloadGrid();
 	 			
 	 		}
 	 		@Override
 	 		public void onError(Request request, Throwable exception) {
 	 			SC.say("Error on transfer operation. Try restarting the browser. " + exception);
 	 		}
 	 	};
 	 	try {
 	 		rb.sendRequest(arr.toString(), callback);
 	 	} catch (RequestException exception) {
 	 		SC.say("Error on transfer operation. Try restarting the browser. " + exception);
 	 	}
	}

	/**
	 * JSONNumber holds a double, so the ids are sent as JSON numbers converted to double.
	 */
	private JSONValue toJSON(TransferOperation t) {
		JSONObject o = new JSONObject();
		o.put("userId", new JSONNumber(t.getUserId()));
		o.put("labSessionId", new JSONNumber(t.getLabSessionId()));
		o.put("adGroup", new JSONString(t.getAdGroup()));
		return o;
	}

	/**
	 * The yes label is "logon@HH:mm" when a start time exists, and "yes" otherwise. The no label
	 * is "logoff@HH:mm" when an end time exists. Only when neither time exists does an attempt
	 * time give "attempt@HH:mm". For example, loggedIn false with only an attempt at 09:20 shows
	 * "attempt@09:20". A null loggedIn flag shows the no label, and a missing record or timespan
	 * shows "".
	 */
	protected String getLoggedIn(ListGridRecord record) {
		
		if (record == null) { return ""; }
		Record ts = record.getAttributeAsRecord("timespan");
		if (ts == null) { return ""; }
		Boolean  isLoggedIn = ts.getAttributeAsBoolean("loggedIn");
		Date loginTime = ts.getAttributeAsDate("start");
		String yes = "yes";
		if (loginTime != null) {
			yes = DateTimeFormat.getFormat("'logon@'HH:mm").format(loginTime);
		} 
		String no = "no";
		Date logoffTime = ts.getAttributeAsDate("end");
		if (logoffTime != null) {
			no = DateTimeFormat.getFormat("'logoff@'HH:mm").format(logoffTime);	
		}
		if ("no".equals(no) && "yes".equals(yes)) {
			Date attemptTime = ts.getAttributeAsDate("attempt");
			if (attemptTime != null) {
				no = DateTimeFormat.getFormat("'attempt@'HH:mm").format(attemptTime);
			}
		}
		
		return isLoggedIn == null ? no  : isLoggedIn ? yes : no;
	}

	/**
	 * The timer is not stored anywhere, so it keeps firing every second for the life of the page.
	 */
	public void setupClock() {
		Timer t = new Timer() {
			@Override
			public void run() {
				tick();
			}
		};
		t.scheduleRepeating(1000);
	}

	/**
	 * Each date item is a masked text field in US short date-time format. Any edit rebuilds the
	 * criteria, but nothing is fetched until a reload, a reset or the timed refresh.
	 */
	private DateTimeItem dateField(String name, String title) {
		DateTimeItem di = new DateTimeItem(name, title);
		di.setType("datetime");
		di.setDateFormatter(DateDisplayFormat.TOUSSHORTDATETIME);
		di.setUseTextField(true);
		di.setUseMask(true);
		di.addChangedHandler(filterChangedHandler);
		return di;
	}

	/**
	 * The redraw is needed, because changing a header item's default value does not repaint it.
	 */
	protected void updateUserOnPage() {
		userItem.setDefaultValue("Logged in: " + user);
		userItem.redraw();
	}

	/**
	 * The start and end of the range become criteria on the scheduled start and end fields. The
	 * values are read from the date items at call time.
	 */
	protected void setCriteriaFromDates() {
		criteria = new Criteria();
		Date d1 = startDate.getValueAsDate();
		Date d2 = endDate.getValueAsDate();
		criteria.addCriteria("scheduledLabStartTime", d1);
		criteria.addCriteria("scheduledLabEndTime", d2);
		LOG.info("Dates from " + d1 + " to " + d2);
	}

	/**
	 * Each comment is followed by a newline, so comments "a" and "b" give "a\nb\n", and an empty
	 * comment array gives "".
	 */
	public String getCommentsFromRecord(ListGridRecord input) {
		String comments = "";
		ListGridRecord[] commentArr = createListGridRecords(input.getAttributeAsRecordArray("comments"));
		for (ListGridRecord rec : commentArr) {
			String comment = rec.getAttribute("comment");
			comments += comment;
			comments += "\n";
		}
		return comments;
	}


	/**
	 * With null, the panel is emptied and selectedLabSession is cleared, so later refreshes
	 * reselect nothing. Otherwise the form, the comment text and the sorted student grid are
	 * filled from rec. Comment editing and the student grid stay enabled only while the session is
	 * not reported.
	 */
	public void selectLabRecordOnBottom(ListGridRecord rec) {
		transferButton.disable();
		if (rec == null) {
			sessionComment.setValue("");
			sessiongrid.setData(new Record[0]);
			selectedLabSession = null;
			form.clearValues();
			form.reset();
			editCommentButton.disable();
		} else {
			LOG.info("Selecting rec " + rec.getAttribute("id"));
			ListGridRecord[] data = createListGridRecords(rec.getAttributeAsRecordArray("records"));

			form.clearValues();
			form.reset();
			// editSelectedData loads the grid's current selection, not rec, so callers pass the
			// row that is selected.
			form.editSelectedData(grid);
			sessionComment.setValue(getCommentsFromRecord(rec));
			sessiongrid.setData(data);
			sessiongrid.sort();
			selectedLabSession = rec.getAttributeAsLong("id");
			sessiongrid.redraw();
			if  (! rec.getAttributeAsBoolean("reported")) {
				editCommentButton.enable();
				sessiongrid.enable();
				reported = false;
			} else {
				editCommentButton.disable();
				sessiongrid.disable();
				reported = true;
			}
		}
	}

	/**
	 * Each wrapper is built on the same JavaScript object as the nested record. Changes made
	 * through the returned array therefore change the parent record's data.
	 */
	public ListGridRecord[] createListGridRecords(Record[] ac) {
		ListGridRecord[] currecs = new ListGridRecord[ac.length];
		int ix = 0;
		for (Record r : ac) {
			currecs[ix++] = new ListGridRecord(r.getJsObj());
		}
		return currecs;
	}


	/**
	 * Does nothing when no session is selected or the selected session is already reported.
	 */
	public void editCurrentLabSelectionComment() {
		final ListGridRecord rec = grid.getSelectedRecord();
		if (rec == null || rec.getAttributeAsBoolean("reported")) {
			return;
		}
		Record[] ac = rec.getAttributeAsRecordArray("comments");
		ListGridRecord[] currecs = createListGridRecords(ac);
		editLabSessionComments(currecs);

	}

	/**
	 * dirty stops the timed refresh while the editor is open. In the callback, a new comment is
	 * appended without an id. changedComments maps a comment id to its edited record, or to null
	 * for a deletion. For example, {5→null, 7→"fixed"} removes comment 5 and rewrites comment 7.
	 * The whole session record is then saved and the summary text redrawn.
	 */
	public void editLabSessionComments(ListGridRecord[] currecs) {
		dirty = true;
		CommentEditor.editComments(currecs, new CommentsCallback() {
			public void commentsEdited(String newComment, HashMap<Long, ListGridRecord> changedComments) {
				try {

					dirty = false;
					if (changedComments.size() == 0 && newComment == null) {
						return;
					}
					if (newComment != null) {
						ListGridRecord newRecord = new ListGridRecord();
						newRecord.setAttribute("comment", newComment);
						grid.getSelectedRecord().getAttributeAsRecordList("comments").add(newRecord);
					}
					if (changedComments.size() > 0) {

						RecordList list = grid.getSelectedRecord().getAttributeAsRecordList("comments");
						ArrayList<Record> removes = new ArrayList<Record>();
						for (Long key : changedComments.keySet()) {
							ListGridRecord c = changedComments.get(key);
							int size = list.getLength();
							for (int ix = 0; ix < size; ix++) {
								Record r = list.get(ix);
								Long rid = r.getAttributeAsLong("id");
								if (rid != null && rid.equals(key)) {
									if (c == null) {
										removes.add(r);
									} else {
										r.setAttribute("comment", c.getAttribute("comment"));
									}
								}
							}
							if (removes.size() > 0) {
								list.removeList(removes.toArray(new Record[0]));
							}
						}
					}
					saveSelectedLabSession();
					form.clearValues();
					form.reset();
					sessionComment.setValue(getCommentsFromRecord(grid.getSelectedRecord()));
				} catch (Throwable t) {
					SC.say("Exception " + t.getMessage() + t.getStackTrace());
				}
			}
		},user);
	}

	/**
	 * Clears the bottom panel and selectedLabSession before fetching, so the reload does not
	 * reselect the previous session.
	 */
	public void reloadGrid() {
		selectLabRecordOnBottom(null);
		refreshGridData();
	}

	/**
	 * Follows the same editing protocol as editLabSessionComments, but on a student's comment
	 * list. That list lives inside the session record, so after changes the student grid is
	 * rebuilt from the session, and the whole session record is saved.
	 */
	public void editStudentComments(ListGridRecord record) {
		if (reported) {
			return;
		}
		dirty = true;
		Record[] ac = record.getAttributeAsRecordArray("comments");
		ListGridRecord[] currecs = createListGridRecords(ac);
		CommentEditor.editComments(currecs, new CommentsCallback() {
			public void commentsEdited(String newComment, HashMap<Long, ListGridRecord> changedComments) {
				try {

					dirty = false;
					if (changedComments.size() == 0 && newComment == null) {
						return;
					}
					if (newComment != null) {
						ListGridRecord newRecord = new ListGridRecord();
						newRecord.setAttribute("comment", newComment);
						sessiongrid.getSelectedRecord().getAttributeAsRecordList("comments").add(newRecord);
					}
					if (changedComments.size() > 0) {

						RecordList list = sessiongrid.getSelectedRecord().getAttributeAsRecordList("comments");
						ArrayList<Record> removes = new ArrayList<Record>();
						for (Long key : changedComments.keySet()) {
							ListGridRecord c = changedComments.get(key);
							int size = list.getLength();
							for (int ix = 0; ix < size; ix++) {
								Record r = list.get(ix);
								Long rid = r.getAttributeAsLong("id");
								if (rid != null && rid.equals(key)) {
									if (c == null) {
										removes.add(r);
									} else {
										r.setAttribute("comment", c.getAttribute("comment"));
									}
								}
							}
						}
						if (removes.size() > 0) {
							list.removeList(removes.toArray(new Record[0]));
						}
						selectLabRecordOnBottom(grid.getSelectedRecord());
					}
					saveSelectedLabSession();
				} catch (Throwable t) {
					SC.say("Exception " + t.getMessage() + t.getStackTrace());
				}
			}
		},user);
	}

	/**
	 * Sends the selected session, nested students and comments included, through updateData; dirty
	 * is cleared only when the server answers.
	 */
	public void saveSelectedLabSession() {
		DSRequest request = createDsRequest();
		request.setData(grid.getSelectedRecord());
		grid.getDataSource().updateData(grid.getSelectedRecord(), new DSCallback() {
			public void execute(DSResponse dsResponse, Object data, DSRequest dsRequest) {
				LOG.info("In callback - no longer dirty");
				dirty = false;
			}
		});
	}

	/**
	 * The leading space separates the UTC time from the "|" that tick() puts before it.
	 */
	public static DateTimeFormat UTCF = DateTimeFormat.getFormat(" HH:mm 'UTC'");

	/**
	 * Shows local time in the DF format. When the browser's offset from UTC is not zero, " | HH:mm
	 * UTC" is appended; in UTC+2 at 14:05 local time, the suffix reads 12:05 UTC.
	 */
	public void tick() {
		ticksecs++;
		Date currentDate = new Date();
		String localTime = LocalDateCellFormatter.DF.format(currentDate) + " "
				+ ((currentDate.getTimezoneOffset() != 0) ? "|" + UTCF.format(currentDate, TimeZone.createTimeZone(0)) : " ");
		clockItem.setDefaultValue(localTime);
		clockItem.redraw();
		// The grid refreshes once per 60 ticks, and is skipped while a comment edit is open or
		// students are selected (the refresh rebuilds the student grid and would drop them).
		// refreshGridData resets ticksecs to 1, so the next refresh comes 59 ticks after a fetch
		// completes.
		if (ticksecs % 60 == 0 && ! dirty && sessiongrid.getSelectedRecord() == null) {
			refreshGridData();
		}
	}

	/**
	 * Fetches through the DataSource instead of the grid, then builds a ResultSet from the reply,
	 * so later sorting and filtering run in the browser without another request. The criteria used
	 * are whatever the field holds when this is called.
	 */
	private void refreshGridData() {
		final DataSource dataSource = grid.getDataSource();

		DSRequest request = createDsRequest();
		dataSource.fetchData(criteria, new DSCallback() {
			public void execute(DSResponse response, Object rawData, DSRequest request) {
				DataSource dataSource = grid.getDataSource();

				ResultSet resultSet = new ResultSet(dataSource);
				// Setting the initial length to the number of rows returned makes the ResultSet
				// treat every row as already loaded.
				resultSet.setInitialLength(response.getData().length);
				resultSet.setInitialData(response.getData());
				resultSet.setUseClientSorting(true);
				resultSet.setUseClientFiltering(true);
				grid.setData(resultSet);
				lastRefreshDate.setValue(new Date());
				lastRefreshDate.redraw();
				// Must follow setData, which replaces the grid's rows and drops the previous
				// selection.
				reselectOldRecord();
				ticksecs = 1;
			}
		}, request);
	}

	/**
	 * Asks for rows 0 up to the current result size, using the grid's sort and the shared
	 * criteria. A grouped grid keeps its ungrouped rows in the original result set, so that set is
	 * measured instead.
	 */
	public DSRequest createDsRequest() {
		Integer startRow = 0;

		Integer endRow;
		ResultSet rs = null;
		if (grid.isGrouped()) {
			rs = grid.getOriginalResultSet();
		} else {
			rs = grid.getResultSet();
		}
		// With no result set loaded yet, the requested range is empty.
		endRow = rs == null ? 0 : rs.getResultSize();

		DSRequest request = new DSRequest();
		request.setStartRow(startRow);
		request.setEndRow(endRow);
		request.setSortBy(grid.getSort());
		request.setCriteria(criteria);
		return request;
	}

	/**
	 * After a refresh this empties the form and the student grid. It then searches the new rows
	 * for the remembered id only when the selected row is missing or has a different id. A
	 * matching row is selected and the bottom panel rebuilt. If no row matches, the panel stays
	 * empty but the id is kept.
	 */
	public void reselectOldRecord() {
		if (selectedLabSession != null) {
			form.clearValues();
			form.reset();
			sessiongrid.setData(new ListGridRecord[0]);
			ListGridRecord lgr = grid.getSelectedRecord();
			if (lgr == null || ! selectedLabSession.equals(lgr.getAttributeAsLong("id"))) {
				for (ListGridRecord r : grid.getRecords()) {
					Long idr = r.getAttributeAsLong("id");
					if (idr != null && idr.equals(selectedLabSession)) {
						
						grid.selectRecord(r);
						
						selectLabRecordOnBottom(r);
						
						LOG.fine("reselected");
					}
				}
			}
		}
	}
	/**
	 * Reads one attribute of the row's nested "user" record and returns "" when that record is
	 * absent. It serves both the formatter and the sort normalizer of the login and pseudonym
	 * columns.
	 */
	public String extractUserValue(ListGridRecord record, String id) {
		String result = "";
		Record userRec = record.getAttributeAsRecord("user");
		if (userRec != null) { 
			result = userRec.getAttribute(id);
		}
		return result;
	}
}
