/*
 * Edits a list of comments in a grid and reports the changes to a CommentsCallback. editComments
 * builds, wires, draws and focuses the dialog. The grid's editor handlers gather changes into two
 * fields: newComment holds the text of at most one new comment, and edits maps each changed
 * comment's id to its record, or to null when it was removed. Only rows whose author is blank or
 * is the current user can be edited or removed. Save passes both fields to the callback. Cancel
 * and the close button pass null and an empty map.
 */
package edu.priletra.nanslo.gwt.client;

import com.smartgwt.client.types.DateDisplayFormat;
import com.smartgwt.client.util.SC;
import com.smartgwt.client.widgets.Button;
import com.smartgwt.client.widgets.Dialog;
import com.smartgwt.client.widgets.events.ButtonClickEvent;
import com.smartgwt.client.widgets.events.ButtonClickHandler;
import com.smartgwt.client.widgets.events.ClickEvent;
import com.smartgwt.client.widgets.events.ClickHandler;
import com.smartgwt.client.widgets.events.CloseClickEvent;
import com.smartgwt.client.widgets.events.CloseClickHandler;
import com.smartgwt.client.widgets.form.fields.FormItem;
import com.smartgwt.client.widgets.form.fields.TextAreaItem;
import com.smartgwt.client.widgets.grid.ListGrid;
import com.smartgwt.client.widgets.grid.ListGridField;
import com.smartgwt.client.widgets.grid.ListGridRecord;
import com.smartgwt.client.widgets.grid.events.EditorEnterEvent;
import com.smartgwt.client.widgets.grid.events.EditorEnterHandler;
import com.smartgwt.client.widgets.grid.events.EditorExitEvent;
import com.smartgwt.client.widgets.grid.events.EditorExitHandler;
import com.smartgwt.client.widgets.grid.events.RemoveRecordClickEvent;
import com.smartgwt.client.widgets.grid.events.RemoveRecordClickHandler;
import com.smartgwt.client.widgets.layout.VLayout;
import com.smartgwt.client.widgets.toolbar.ToolStrip;
import com.smartgwt.client.widgets.toolbar.ToolStripButton;

import java.util.Date;
import java.util.HashMap;
import java.util.logging.Logger;

public class CommentEditor extends Dialog {

	private static Logger LOG = Logger.getLogger("CommentEditor");
	private String user; 
	
	/**
	 * The handlers read user when each event fires, so setting it after construction still governs
	 * every edit and removal the user makes.
	 */
	public static CommentEditor editComments(ListGridRecord[] commentdata, final CommentsCallback callback, String user) {
		final CommentEditor dialog = new CommentEditor(commentdata);
		dialog.setMessage("Double click an existing comment to edit, or select \"Add comment\" to add a new comment");
		dialog.setIcon("[SKIN]ask.png");
		
		final Button saveButton = new Button("Save Changes");
		
		dialog.setButtons(new Button[] {saveButton, new Button("Cancel")});
		
		dialog.addButtonClickHandler(new ButtonClickHandler() {
			@Override
			public void onButtonClick(ButtonClickEvent event) {
				// Both buttons hide the dialog before the callback runs.
				dialog.hide();
				
				if (event.getButton().equals(saveButton)) {
					// Commits any row still being edited before the collected changes are read.
					dialog.commentGrid.endEditing();
					LOG.info("Saving comments");
					
					callback.commentsEdited(dialog.getNewComment(), dialog.getChangedComments());
				} else {
					LOG.info("Cancelling comments");
					// An empty map rather than null is passed, so the callback can iterate over it
					// either way.
					callback.commentsEdited(null, new HashMap<Long, ListGridRecord>());
				}
			}
		});
		
		// The close button reports the same result as Cancel.
		dialog.addCloseClickHandler(new CloseClickHandler() {
			@Override
			public void onCloseClick(CloseClickEvent event) {
				LOG.info("Cancelling comments");
				callback.commentsEdited(null, new HashMap<Long, ListGridRecord>());
			}
		});
		
		dialog.setWidth(800);
		dialog.setHeight(360);
		dialog.setCanDragReposition(true);
		dialog.setCanDragResize(false);
		
		dialog.setTitle("Comment Editor");
		dialog.setUser(user);
		
		// focusOnEditor runs after draw, so it acts on the rendered grid. It only moves focus into
		// the text when a row is being edited, such as the blank row opened when there are no
		// comments.
		dialog.draw();
		dialog.focusOnEditor();

		
		return dialog;
	}
	
	/**
	 * Null means no new comment. Once it is set, the Add button refuses to start another new row.
	 */
	private String newComment = null;
	/**
	 * A later edit of the same id replaces the earlier entry, and a removal replaces an edit with
	 * null.
	 */
	private HashMap<Long, ListGridRecord> edits = new HashMap<Long, ListGridRecord>();
	private ListGrid commentGrid = new ListGrid();

	protected HashMap<Long, ListGridRecord> getChangedComments() {
	  return edits;
	}
	
	protected String getNewComment() {
	  return newComment;
	}
	

  public void focusOnEditor() {
    commentGrid.focus();
    // getEditFormItem gives null when no row is in edit mode, hence the check.
    FormItem item  = commentGrid.getEditFormItem("comment");
    
    if (item != null) {
      item.focusInItem();
    }
  }
	
	public CommentEditor(final ListGridRecord[] commentdata) {
		VLayout layout = new VLayout();
		layout.setWidth100();
		layout.setHeight100();
		
    ToolStrip tools = new ToolStrip();
    ToolStripButton addButton = new ToolStripButton("Add comment", "[SKIN]/actions/add.png");
    addButton.addClickHandler(new ClickHandler() {
      
      @Override
      public void onClick(ClickEvent event) {
        // Removing the unsaved new row sets newComment back to null, which allows Add again.
        if (newComment != null) {
          SC.say("You have already entered a new comment. Please edit it in the spreadsheet");
        } else {
          commentGrid.focus();
          commentGrid.startEditingNew();
          focusOnEditor();
        }
      }
    });
    tools.addButton(addButton);
    tools.setWidth100();
    layout.addMember(tools);
    
	  commentGrid.setWidth100();
		commentGrid.setHeight(200);
		commentGrid.setCanEdit(true);

		
		commentGrid.addEditorEnterHandler(new EditorEnterHandler() {
      @Override
      public void onEditorEnter(EditorEnterEvent event) {
        //Get the record, if its null, then it is a 'new comment', and is therefore valid
        // Otherwise, only allow editing if the current user is the author of the comment
        ListGridRecord r = event.getRecord();
        String tech = null;
        if (r == null) {
          tech = user;
        } else {
          tech = r.getAttribute("labTechnician");
        }
        
        // Editing is cancelled only when the author is non-blank and differs from user. With user
        // "amy", an author of "bob" is blocked, while "amy", "" or null may be edited.
        if (!user.equals(tech) && tech != null && !tech.isEmpty()) {
          commentGrid.cancelEditing();
        }   
      }
    });
		
		
		ListGridField dateField = new ListGridField("time", "Time of comment", 120);
		dateField.setDateFormatter(DateDisplayFormat.TOUSSHORTDATETIME);
		dateField.setCanEdit(false);
		ListGridField userField = new ListGridField("labTechnician", "Author", 60);
		userField.setCanEdit(false);
		ListGridField commentField = new ListGridField("comment", "Comment", 550);
		// A text area editor lets comment text span several lines.
		commentField.setEditorProperties(new TextAreaItem());
		
		commentGrid.setCanRemoveRecords(true);
		
		
		commentGrid.addEditorExitHandler(new EditorExitHandler() {
			@Override
			public void onEditorExit(EditorExitEvent event) {
				ListGridRecord rec = event.getRecord();
				String id = null;
				
				if (rec != null) {
					// The time is restamped whenever any row's editor exits, even if the text was
					// not changed.
					rec.setAttribute("time", new Date());
					id = rec.getAttribute("id");
				}

				
				// An existing row with id "42" is stored as edits[42] → record. A row without an
				// id is the new comment, and its typed text becomes newComment.
				if (id != null) {
					edits.put(new Long(id), rec);
				} else {
					newComment = (String)event.getNewValue();
				}
			}
		});
		
		/*
		 * If the record has no author, or belongs to the current user, allow removal;
		 * else, cancel the removal
		 */
		commentGrid.addRemoveRecordClickHandler(new RemoveRecordClickHandler() {
      
      @Override
      public void onRemoveRecordClick(RemoveRecordClickEvent event) {
        ListGridRecord rec = commentGrid.getRecord(event.getRowNum());
        String tech = rec.getAttribute("labTechnician");
        // Removal follows the same author rule as editing. A null value in the map marks the
        // comment for deletion. A row without an id is the new comment, which is dropped.
        if (user.equals(tech) || tech == null || tech.isEmpty()) {
          String id = rec.getAttribute("id");
          if (id != null) {
            edits.put(new Long(id), null);
          } else {
            newComment = null;
          }
        } else {
          // Cancelling leaves another author's row in the grid and out of edits.
          event.cancel();
        }
      }
    });
		
		commentGrid.setFields(new ListGridField[] {dateField, userField, commentField});
		commentGrid.setData(commentdata);
		// With no comments, the grid opens directly on a blank new row.
		if (commentdata.length == 0)
			commentGrid.startEditingNew();
		layout.addMember(commentGrid);
		
		addItem(layout);
	}

  public String getUser() {
    return user;
  }

  public void setUser(String user) {
    this.user = user;
  }

}
