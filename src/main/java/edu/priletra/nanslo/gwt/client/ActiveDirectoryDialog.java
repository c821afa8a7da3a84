/*
 * Lets the user pick one Active Directory group from a list loaded over HTTP, with the group the
 * users are moving from preselected. The constructor only builds an empty single-selection grid.
 * getGroups must be called to fill it, and the dialog stays disabled until the request finishes.
 * OK or Cancel is reported as a boolean to the callback given to setCallback, and the caller then
 * reads the choice through getSelectedGroup.
 */
package edu.priletra.nanslo.gwt.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.RequestBuilder;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.RequestException;
import com.google.gwt.http.client.Response;
import com.smartgwt.client.types.SelectionStyle;
import com.smartgwt.client.util.BooleanCallback;
import com.smartgwt.client.util.SC;
import com.smartgwt.client.widgets.Button;
import com.smartgwt.client.widgets.Dialog;
import com.smartgwt.client.widgets.events.ButtonClickEvent;
import com.smartgwt.client.widgets.events.ButtonClickHandler;
import com.smartgwt.client.widgets.events.CloseClickEvent;
import com.smartgwt.client.widgets.events.CloseClickHandler;
import com.smartgwt.client.widgets.grid.ListGrid;
import com.smartgwt.client.widgets.grid.ListGridField;
import com.smartgwt.client.widgets.grid.ListGridRecord;
import com.smartgwt.client.widgets.layout.VLayout;

import java.util.ArrayList;

/**
 * Acts as its own button and close-click handler, so all button outcomes reach the one callback
 * field.
 */
public class ActiveDirectoryDialog extends Dialog implements
    ButtonClickHandler, CloseClickHandler {

  private ListGrid groupGrid;
  private BooleanCallback callback;
  /**
   * Shown in the title and compared exactly, case included, against each loaded name to choose the
   * preselected row.
   */
  private String currentGroup;

  public ActiveDirectoryDialog(String currentGroup) {
    setButtons(new Button[] {OK, CANCEL});

    this.currentGroup = currentGroup;

    this.setTitle("Transferring user(s) from " + currentGroup);

    this.addButtonClickHandler(this);
    this.addCloseClickHandler(this);

    VLayout layout = new VLayout();

    layout.setHeight100();
    layout.setWidth100();

    groupGrid = new ListGrid();
    // The grid has no data source, so rows come only from getGroups, and the loading message shows
    // until then.
    groupGrid.setAutoFetchData(false);
    groupGrid.setCanEdit(false);
    groupGrid.setEmptyMessage("Loading Active Directory groups...");
    groupGrid.setSelectionType(SelectionStyle.SINGLE);
    groupGrid.setFields(new ListGridField[] {new ListGridField("group",
      "Active Directory Group", 300)});
    groupGrid.setSortField("group");
    groupGrid.setWidth100();
    groupGrid.setHeight100();

    layout.addMember(groupGrid);
    this.addItem(layout);

  }

  /**
   * Disables the dialog while the request is in flight. The response and error handlers enable it
   * again.
   */
  public void getGroups() {
    // The "../" steps out of the module's base directory, so the REST path resolves beside the
    // module rather than inside it.
    RequestBuilder requestBuilder =
        new RequestBuilder(RequestBuilder.GET, GWT.getModuleBaseURL()
            + "../rest/ldap/groups");

    requestBuilder.setCallback(new RequestCallback() {

      @Override
      public void onResponseReceived(Request request, Response response) {
        // Any status other than 200 goes through onError, so the user sees the status and the
        // dialog is enabled again.
        if (response.getStatusCode() != Response.SC_OK) {
          onError(request, new RequestException("status " + response.getStatusCode()));
          return;
        }
        String groups = response.getText();

        ListGridRecord record = null;
        ArrayList<ListGridRecord> records = new ArrayList<ListGridRecord>();

        // The body is read as a list of quoted names: it is split on commas, then brackets and
        // quotes are removed, so ["a","b"] gives the rows a and b. An empty body still gives one
        // row with an empty name.
        for (String group : groups.split(",")) {
          ListGridRecord r = new ListGridRecord();
          String stripGroup = group.replace("[", "").replace("]", "").replace("\"", "");
          r.setAttribute("group", stripGroup);
          // If the name appears more than once, the last matching row is the one selected.
          if (stripGroup.equals(currentGroup)) {
            record = r;
          }
          records.add(r);
        }

        groupGrid.setData(records.toArray(new ListGridRecord[] {}));
        groupGrid.setSortField("group");
        groupGrid.sort();

        // Selection and scrolling come after the sort, so getRecordIndex gives the row's sorted
        // position.
        if (record != null) {
          groupGrid.selectRecord(record);
          int rowNum = groupGrid.getRecordIndex(record);
          groupGrid.scrollToRow(rowNum);
        }

        setDisabled(false);
      }

      @Override
      public void onError(Request request, Throwable exception) {
        SC.say("Unable to get the groups: " + exception.getMessage());
        setDisabled(false);
      }

    });

    try {
      // The dialog is disabled before sending. If send throws at once, no callback runs, so the
      // catch enables it again without showing the error.
      setDisabled(true);
      requestBuilder.send();
    } catch (RequestException e) {
      setDisabled(false);
    }
  }

  @Override
  public void onCloseClick(CloseClickEvent event) {
    if (callback != null) {
      callback.execute(false);
    }

    this.hide();
  }

  @Override
  public void onButtonClick(ButtonClickEvent event) {
    // Neither button does anything until a row is selected. The callback gets true only when the
    // clicked button's title equals OK's title, so Cancel reports false.
    if (groupGrid.getSelectedRecord() != null) {
      if (callback != null) {
        callback.execute(event.getButton().getTitle().equals(OK.getTitle()));
      }

      this.hide();
    }
  }

  public String getSelectedGroup() {
    // Null until the user selects a row, for example while the groups are still loading.
    if (groupGrid.getSelectedRecord() == null) {
      return null;
    }

    return groupGrid.getSelectedRecord().getAttribute("group");
  }

  public void setCallback(BooleanCallback callback) {
    this.callback = callback;
  }

}
