// Stand-in for SmartGWT (not the real library): only what the admin screen calls.
package com.smartgwt.client.widgets.grid;

import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.EventTarget;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.dom.client.TableRowElement;
import com.google.gwt.event.dom.client.DoubleClickEvent;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.KeyDownEvent;
import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.HTMLTable.Cell;
import com.smartgwt.client.data.Criteria;
import com.smartgwt.client.data.DataSource;
import com.smartgwt.client.data.DataSourceField;
import com.smartgwt.client.data.Record;
import com.smartgwt.client.data.ResultSet;
import com.smartgwt.client.types.DateDisplayFormat;
import com.smartgwt.client.types.FetchMode;
import com.smartgwt.client.types.FieldType;
import com.smartgwt.client.types.SelectionNotificationType;
import com.smartgwt.client.types.SelectionStyle;
import com.smartgwt.client.widgets.Canvas;
import com.smartgwt.client.widgets.form.fields.FormItem;
import com.smartgwt.client.widgets.form.fields.TextItem;
import com.smartgwt.client.widgets.grid.events.EditorEnterEvent;
import com.smartgwt.client.widgets.grid.events.EditorEnterHandler;
import com.smartgwt.client.widgets.grid.events.EditorExitEvent;
import com.smartgwt.client.widgets.grid.events.EditorExitHandler;
import com.smartgwt.client.widgets.grid.events.RecordDoubleClickEvent;
import com.smartgwt.client.widgets.grid.events.RecordDoubleClickHandler;
import com.smartgwt.client.widgets.grid.events.RemoveRecordClickEvent;
import com.smartgwt.client.widgets.grid.events.RemoveRecordClickHandler;
import com.smartgwt.client.widgets.grid.events.SelectionChangedHandler;
import com.smartgwt.client.widgets.grid.events.SelectionEvent;
import com.smartgwt.client.widgets.grid.events.SelectionUpdatedEvent;
import com.smartgwt.client.widgets.grid.events.SelectionUpdatedHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A scrolling GWT FlexTable: a header row (click to sort by a column, again to reverse) and one row
 * per record, each cell from the column's cell formatter, else its date format or type, else the
 * escaped value. Rows are ListGridRecords on the records' own objects. A click selects a row
 * (Ctrl/Shift add to a multiple selection); every row whose selection changed fires a selection
 * event, then one selection-updated event follows. In an editable grid a double click (or
 * startEditingNew) edits a row in place with one item per editable column; leaving the row or Enter
 * ends the edit (editor exit events, then the values go into the record, a new row only if something
 * was typed), Escape cancels it.
 */
public class ListGrid extends Canvas {

	private final FlexTable table = new FlexTable();
	private List<ListGridRecord> data = new ArrayList<ListGridRecord>();
	private final List<ListGridRecord> selected = new ArrayList<ListGridRecord>();
	private ListGridField[] fields = new ListGridField[0];
	private DataSource dataSource;
	private String sortField;
	private boolean sortDescending;
	private boolean multiple = true;
	private boolean canEdit;
	private boolean canRemoveRecords;
	private boolean showEmptyMessage = true;
	private String emptyMessage = "No items to show.";
	private int anchor;
	private boolean editing;
	/** The row edited; data.size() for a new row. */
	private int editRow;
	private int editSession;
	/** An edit was started before the grid was drawn: its editor is entered when the grid is. */
	private boolean enterOnLoad;
	private final Map<String, FormItem> editors = new HashMap<String, FormItem>();
	private final List<SelectionChangedHandler> selectionChangedHandlers = new ArrayList<SelectionChangedHandler>();
	private final List<SelectionUpdatedHandler> selectionUpdatedHandlers = new ArrayList<SelectionUpdatedHandler>();
	private final List<RecordDoubleClickHandler> doubleClickHandlers = new ArrayList<RecordDoubleClickHandler>();
	private final List<EditorEnterHandler> editorEnterHandlers = new ArrayList<EditorEnterHandler>();
	private final List<EditorExitHandler> editorExitHandlers = new ArrayList<EditorExitHandler>();
	private final List<RemoveRecordClickHandler> removeHandlers = new ArrayList<RemoveRecordClickHandler>();

	public ListGrid() {
		addStyleName("sg-grid");
		add(table);
		table.addClickHandler(e -> {
			Cell cell = table.getCellForEvent(e);
			if (cell != null) {
				clicked(cell.getRowIndex() - 1, cell.getCellIndex(), e.getNativeEvent());
			}
		});
		table.addDomHandler(e -> doubleClicked(rowOf(e.getNativeEvent())), DoubleClickEvent.getType());
		table.addDomHandler(e -> {
			EventTarget target = e.getNativeEvent().getEventTarget();
			if (editing && e.getNativeKeyCode() == KeyCodes.KEY_ESCAPE) {
				cancelEditing();
			} else if (editing && e.getNativeKeyCode() == KeyCodes.KEY_ENTER && Element.is(target)
					&& "INPUT".equalsIgnoreCase(Element.as(target).getTagName())) {
				endEditing();
			}
		}, KeyDownEvent.getType());
		listenFocusOut(table.getElement());
		// an update merged into records shown here changes what the cells show
		DataSource.addUpdateListener(() -> {
			if (!editing) {
				render();
			}
		});
		render();
	}

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	public DataSource getDataSource() {
		return dataSource;
	}

	/** Fetches through the data source and shows the rows. */
	public void fetchData(Criteria criteria) {
		if (dataSource != null) {
			dataSource.fetchData(criteria, (response, raw, request) -> setData(response.getData()), null);
		}
	}

	/** The grid never fetches by itself: see fetchData. */
	public void setCriteria(Criteria criteria) {
	}

	/** Nothing is cached beyond the rows shown. */
	public void invalidateCache() {
	}

	/**
	 * An empty body: drawing the grid fetches nothing, unlike SmartGWT, where auto-fetch makes a
	 * grid fetch through its data source once drawn; rows appear only after fetchData or setData.
	 */
	public void setAutoFetchData(boolean autoFetchData) {
	}

	/** All matching rows are always fetched at once. */
	public void setDataFetchMode(FetchMode fetchMode) {
	}

	/** Updates change the record objects in place, so the selection stays anyway. */
	public void setReselectOnUpdate(boolean reselectOnUpdate) {
	}

	public void setReselectOnUpdateNotifications(SelectionNotificationType type) {
	}

	/** Replaces the rows (sorted by the sort field) and clears the selection. */
	public void setData(Record[] records) {
		data = new ArrayList<ListGridRecord>();
		for (Record r : records) {
			data.add(r instanceof ListGridRecord ? (ListGridRecord) r : new ListGridRecord(r.getJsObj()));
		}
		selected.clear();
		editing = false;
		sort();
	}

	public void setData(ResultSet resultSet) {
		Record[] records = new Record[resultSet.getLength()];
		for (int i = 0; i < records.length; i++) {
			records[i] = resultSet.get(i);
		}
		setData(records);
	}

	public ListGridRecord[] getRecords() {
		return data.toArray(new ListGridRecord[0]);
	}

	public ListGridRecord getRecord(int rowNum) {
		return data.get(rowNum);
	}

	/** The rows shown (all rows are always loaded). */
	public ResultSet getResultSet() {
		// A new ResultSet is built from the rows shown on each call, unlike SmartGWT, where this
		// is the grid's own data.
		ResultSet resultSet = new ResultSet(dataSource);
		resultSet.setInitialData(getRecords());
		return resultSet;
	}

	public ResultSet getOriginalResultSet() {
		return getResultSet();
	}

	/** Rows are never grouped. */
	public boolean isGrouped() {
		return false;
	}

	public void setFields(ListGridField... fields) {
		this.fields = fields;
		render();
	}

	public void setSortField(String sortField) {
		this.sortField = sortField;
		sortDescending = false;
		sort();
	}

	/** Sorts the rows by the sort field, through the column's sort normalizer if it has one. */
	public void sort() {
		if (editing) {
			endEditing();
		}
		if (sortField != null) {
			ListGridField f = field(sortField);
			SortNormalizer normalizer = f == null ? null : f.sortNormalizer;
			String name = sortField;
			Collections.sort(data, (a, b) -> {
				int c = compare(normalizer != null ? normalizer.normalize(a, name) : a.getAttributeAsObject(name),
						normalizer != null ? normalizer.normalize(b, name) : b.getAttributeAsObject(name));
				return sortDescending ? -c : c;
			});
		}
		render();
	}

	/** The sort field, with a leading "-" when descending. */
	public String[] getSort() {
		return sortField == null ? new String[0] : new String[] {(sortDescending ? "-" : "") + sortField};
	}

	private static int compare(Object a, Object b) {
		if (a == null || b == null) {
			return a == null ? (b == null ? 0 : -1) : 1;
		}
		String sa = a.toString();
		String sb = b.toString();
		String number = "-?\\d+(\\.\\d+)?";
		if (a instanceof Double && b instanceof Double || sa.matches(number) && sb.matches(number)) {
			return Double.compare(Double.parseDouble(sa), Double.parseDouble(sb));
		}
		return sa.compareToIgnoreCase(sb);
	}

	public void setSelectionType(SelectionStyle selectionType) {
		// Any style other than SINGLE allows multiple selection here, NONE included, unlike
		// SmartGWT, where NONE turns row selection off.
		multiple = selectionType != SelectionStyle.SINGLE;
	}

	public ListGridRecord getSelectedRecord() {
		ListGridRecord[] records = getSelectedRecords();
		return records.length == 0 ? null : records[0];
	}

	/** In row order. */
	public ListGridRecord[] getSelectedRecords() {
		List<ListGridRecord> out = new ArrayList<ListGridRecord>();
		for (ListGridRecord r : data) {
			if (selected.contains(r)) {
				out.add(r);
			}
		}
		return out.toArray(new ListGridRecord[0]);
	}

	/** Selects the row of the record's object (added to the selection unless it is single). */
	public void selectRecord(Record record) {
		int row = getRecordIndex(record);
		if (row >= 0) {
			List<ListGridRecord> before = new ArrayList<ListGridRecord>(selected);
			if (!multiple) {
				selected.clear();
			}
			if (!selected.contains(data.get(row))) {
				selected.add(data.get(row));
			}
			selectionChanged(before);
		}
	}

	/** The row of the record's object, or -1. */
	public int getRecordIndex(Record record) {
		for (int i = 0; i < data.size(); i++) {
			if (data.get(i).getJsObj() == record.getJsObj()) {
				return i;
			}
		}
		return -1;
	}

	public void scrollToRow(int rowNum) {
		if (rowNum >= 0 && rowNum < data.size()) {
			table.getRowFormatter().getElement(rowNum + 1).scrollIntoView();
		}
	}

	public void setCanEdit(boolean canEdit) {
		this.canEdit = canEdit;
	}

	/** Adds a column of remove marks. */
	public void setCanRemoveRecords(boolean canRemoveRecords) {
		this.canRemoveRecords = canRemoveRecords;
		render();
	}

	public void setWrapCells(boolean wrapCells) {
		setStyleName("sg-wrap", wrapCells);
	}

	/** Rows are as high as their cells. */
	public void setFixedRecordHeights(boolean fixedRecordHeights) {
	}

	public void setShowEmptyMessage(boolean showEmptyMessage) {
		this.showEmptyMessage = showEmptyMessage;
		render();
	}

	public void setEmptyMessage(String emptyMessage) {
		this.emptyMessage = emptyMessage;
		render();
	}

	public void redraw() {
		render();
	}

	/** Focuses the grid, unless a row is being edited. */
	public void focus() {
		if (!editing) {
			getElement().setTabIndex(0);
			getElement().focus();
		}
	}

	/** The item editing the column, while a row is edited. */
	public FormItem getEditFormItem(String fieldName) {
		return editing ? editors.get(fieldName) : null;
	}

	/** Edits a new, empty row at the end. */
	public void startEditingNew() {
		startEditing(data.size());
	}

	public void cancelEditing() {
		if (editing) {
			editing = false;
			render();
		}
	}

	public void endEditing() {
		if (!editing) {
			return;
		}
		editing = false;
		ListGridRecord record = editRow < data.size() ? data.get(editRow) : null;
		Map<String, Object> values = new LinkedHashMap<String, Object>();
		boolean typed = false;
		for (ListGridField f : fields) {
			if (editable(f)) {
				Object v = editors.get(f.name).getValue();
				values.put(f.name, v);
				typed |= v != null;
			}
		}
		for (Object v : values.values()) {
			EditorExitEvent event = new EditorExitEvent(record, v);
			for (EditorExitHandler h : new ArrayList<EditorExitHandler>(editorExitHandlers)) {
				h.onEditorExit(event);
			}
		}
		if (record == null && typed) {
			record = new ListGridRecord();
			data.add(record);
		}
		// Edited values, and a new row, go only into the grid's own record objects, each value as
		// a string. Nothing is saved through the data source, unlike SmartGWT, which by default
		// saves grid edits through it.
		if (record != null) {
			for (Map.Entry<String, Object> e : values.entrySet()) {
				record.setAttribute(e.getKey(), e.getValue() == null ? null : e.getValue().toString());
			}
		}
		render();
	}

	public void addSelectionChangedHandler(SelectionChangedHandler handler) {
		selectionChangedHandlers.add(handler);
	}

	public void addSelectionUpdatedHandler(SelectionUpdatedHandler handler) {
		selectionUpdatedHandlers.add(handler);
	}

	public void addRecordDoubleClickHandler(RecordDoubleClickHandler handler) {
		doubleClickHandlers.add(handler);
	}

	public void addEditorEnterHandler(EditorEnterHandler handler) {
		editorEnterHandlers.add(handler);
	}

	public void addEditorExitHandler(EditorExitHandler handler) {
		editorExitHandlers.add(handler);
	}

	public void addRemoveRecordClickHandler(RemoveRecordClickHandler handler) {
		removeHandlers.add(handler);
	}

	private ListGridField field(String name) {
		for (ListGridField f : fields) {
			if (f.name.equals(name)) {
				return f;
			}
		}
		return null;
	}

	private DataSourceField dsField(String name) {
		return dataSource == null ? null : dataSource.getField(name);
	}

	private boolean editable(ListGridField f) {
		return canEdit && f.canEdit;
	}

	private FormItem editor(ListGridField f) {
		FormItem editor = editors.get(f.name);
		if (editor == null) {
			// A column without its own editor gets a text field whatever its type, unlike
			// SmartGWT, which picks the editor from the field type, such as a date editor for a
			// date column.
			editor = f.editor != null ? f.editor : new TextItem(f.name);
			editors.put(f.name, editor);
		}
		return editor;
	}

	private void startEditing(int row) {
		if (editing) {
			if (row == editRow) {
				// the row asked for again stays in edit: an end that focus leaving it scheduled is void
				editSession++;
				return;
			}
			endEditing();
		}
		editing = true;
		editRow = row;
		int session = ++editSession;
		ListGridRecord record = row < data.size() ? data.get(row) : null;
		for (ListGridField f : fields) {
			if (editable(f)) {
				editor(f).setValue(record == null ? null : record.getAttribute(f.name));
			}
		}
		if (!isAttached()) {
			// an edit started before the grid is drawn enters its editor when the grid is drawn
			enterOnLoad = true;
			render();
			return;
		}
		editorEnter(record, session);
	}

	private void editorEnter(ListGridRecord record, int session) {
		EditorEnterEvent event = new EditorEnterEvent(record);
		for (EditorEnterHandler h : new ArrayList<EditorEnterHandler>(editorEnterHandlers)) {
			h.onEditorEnter(event);
		}
		if (editing && editSession == session) {
			render();
		}
	}

	@Override
	protected void onLoad() {
		super.onLoad();
		if (enterOnLoad) {
			enterOnLoad = false;
			if (editing) {
				editorEnter(editRow < data.size() ? data.get(editRow) : null, editSession);
			}
		}
	}

	/** Focus leaving the edited row ends the edit, once the browser has moved the focus. */
	private void focusOut(JavaScriptObject to) {
		if (!editing || to != null && Element.is(to) && editRow + 1 < table.getRowCount()
				&& table.getRowFormatter().getElement(editRow + 1).isOrHasChild(Element.as(to))) {
			return;
		}
		int session = editSession;
		Scheduler.get().scheduleDeferred(() -> {
			if (editing && editSession == session) {
				endEditing();
			}
		});
	}

	private native void listenFocusOut(Element element) /*-{
		var grid = this;
		element.addEventListener('focusout', $entry(function(e) {
			grid.@com.smartgwt.client.widgets.grid.ListGrid::focusOut(*)(e.relatedTarget);
		}));
	}-*/;

	private int rowOf(NativeEvent event) {
		EventTarget target = event.getEventTarget();
		for (Element e = Element.is(target) ? Element.as(target) : null; e != null && e != table.getElement();
				e = e.getParentElement()) {
			if ("TR".equalsIgnoreCase(e.getTagName())) {
				return TableRowElement.as(e).getRowIndex() - 1;
			}
		}
		return -1;
	}

	private void clicked(int row, int col, NativeEvent event) {
		if (row < 0) {
			if (col < fields.length) {
				sortDescending = fields[col].name.equals(sortField) && !sortDescending;
				sortField = fields[col].name;
				sort();
			}
		} else if (row < data.size() && canRemoveRecords && col == fields.length) {
			removeClicked(row);
		} else if (row < data.size()) {
			boolean toggle = event.getCtrlKey() || event.getMetaKey();
			List<ListGridRecord> before = new ArrayList<ListGridRecord>(selected);
			ListGridRecord record = data.get(row);
			if (!multiple || !toggle && !event.getShiftKey()) {
				selected.clear();
				selected.add(record);
			} else if (toggle) {
				if (!selected.remove(record)) {
					selected.add(record);
				}
			} else {
				selected.clear();
				for (int i = Math.min(anchor, row); i <= Math.max(anchor, row) && i < data.size(); i++) {
					selected.add(data.get(i));
				}
			}
			if (!event.getShiftKey()) {
				anchor = row;
			}
			selectionChanged(before);
		}
	}

	private void selectionChanged(List<ListGridRecord> before) {
		List<ListGridRecord> changed = new ArrayList<ListGridRecord>();
		for (ListGridRecord r : before) {
			if (!selected.contains(r)) {
				changed.add(r);
			}
		}
		for (ListGridRecord r : selected) {
			if (!before.contains(r)) {
				changed.add(r);
			}
		}
		if (changed.isEmpty()) {
			return;
		}
		for (int i = 0; i < data.size(); i++) {
			table.getRowFormatter().getElement(i + 1).setClassName(selected.contains(data.get(i)) ? "sg-sel" : "");
		}
		for (ListGridRecord r : changed) {
			SelectionEvent event = new SelectionEvent(r);
			for (SelectionChangedHandler h : new ArrayList<SelectionChangedHandler>(selectionChangedHandlers)) {
				h.onSelectionChanged(event);
			}
		}
		for (SelectionUpdatedHandler h : new ArrayList<SelectionUpdatedHandler>(selectionUpdatedHandlers)) {
			h.onSelectionUpdated(new SelectionUpdatedEvent());
		}
	}

	private void doubleClicked(int row) {
		if (row < 0 || row >= data.size()) {
			return;
		}
		if (canEdit) {
			startEditing(row);
			for (ListGridField f : fields) {
				if (editing && editable(f)) {
					editors.get(f.name).focusInItem();
					break;
				}
			}
		}
		RecordDoubleClickEvent event = new RecordDoubleClickEvent(data.get(row));
		for (RecordDoubleClickHandler h : new ArrayList<RecordDoubleClickHandler>(doubleClickHandlers)) {
			h.onRecordDoubleClick(event);
		}
	}

	private void removeClicked(int row) {
		RemoveRecordClickEvent event = new RemoveRecordClickEvent(row);
		for (RemoveRecordClickHandler h : new ArrayList<RemoveRecordClickHandler>(removeHandlers)) {
			h.onRemoveRecordClick(event);
		}
		// The row leaves only the grid's own list, and no remove is sent through the data source,
		// unlike SmartGWT, which by default removes a data-bound record through it.
		if (!event.isCancelled()) {
			editing = false;
			selected.remove(data.remove(row));
			render();
		}
	}

	private void render() {
		table.removeAllRows();
		int columns = fields.length + (canRemoveRecords ? 1 : 0);
		for (int c = 0; c < fields.length; c++) {
			ListGridField f = fields[c];
			DataSourceField dsf = dsField(f.name);
			String title = f.title != null ? f.title : dsf != null ? dsf.getTitle() : f.name;
			table.setText(0, c, title + (f.name.equals(sortField) ? (sortDescending ? " \u25BC" : " \u25B2") : ""));
			table.getColumnFormatter().setWidth(c, f.width > 0 ? f.width + "px" : "");
		}
		if (canRemoveRecords) {
			table.setText(0, fields.length, "");
			table.getColumnFormatter().setWidth(fields.length, "28px");
		}
		table.getRowFormatter().setStyleName(0, "sg-head");
		for (int i = 0; i < data.size(); i++) {
			renderRow(i);
		}
		if (editing && editRow == data.size()) {
			renderRow(editRow);
		} else if (data.isEmpty() && showEmptyMessage && columns > 0) {
			table.setText(1, 0, emptyMessage);
			table.getFlexCellFormatter().setColSpan(1, 0, columns);
			table.getCellFormatter().setStyleName(1, 0, "sg-empty");
		}
	}

	private void renderRow(int row) {
		ListGridRecord record = row < data.size() ? data.get(row) : null;
		for (int c = 0; c < fields.length; c++) {
			ListGridField f = fields[c];
			if (editing && row == editRow && editable(f)) {
				table.setWidget(row + 1, c, editor(f).asWidget());
			} else {
				table.setHTML(row + 1, c, record == null ? "" : cell(record, f, row, c));
			}
		}
		if (canRemoveRecords) {
			table.setHTML(row + 1, fields.length, record == null ? "" : "\u2716");
			table.getCellFormatter().setStyleName(row + 1, fields.length, "sg-rm");
		}
		table.getRowFormatter().getElement(row + 1).setClassName(record != null && selected.contains(record) ? "sg-sel" : "");
	}

	private String cell(ListGridRecord record, ListGridField f, int row, int col) {
		if (f.cellFormatter != null) {
			String html = f.cellFormatter.format(record.getAttributeAsObject(f.name), record, row, col);
			return html == null ? "" : html;
		}
		DataSourceField dsf = dsField(f.name);
		FieldType type = dsf == null ? null : dsf.getType();
		if (f.dateFormatter != null || type == FieldType.DATETIME) {
			Date date = record.getAttributeAsDate(f.name);
			DateDisplayFormat format = f.dateFormatter != null ? f.dateFormatter : DateDisplayFormat.TOUSSHORTDATETIME;
			return date == null ? "" : DateTimeFormat.getFormat(format.pattern).format(date);
		}
		if (type == FieldType.BOOLEAN) {
			return Boolean.TRUE.equals(record.getAttributeAsBoolean(f.name)) ? "\u2714" : "";
		}
		String text = record.getAttribute(f.name);
		return text == null ? "" : SafeHtmlUtils.htmlEscape(text);
	}
}
