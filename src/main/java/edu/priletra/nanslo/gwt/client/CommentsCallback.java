package edu.priletra.nanslo.gwt.client;

import com.smartgwt.client.widgets.grid.ListGridRecord;

import java.util.HashMap;

/**
 * Implemented by callers of CommentEditor.editComments. Cancel and close both deliver a null
 * comment with an empty map.
 */
public interface CommentsCallback {

	/**
	 * Called from CommentEditor. Allows new comments to be added, existing comments to 
	 * have their text updated, or a comment removed.
	 * 
	 * @param newComment If not null, the text of the new comment.
	 * @param changedComments All the changed(edited or removed) comments. Key is the comment ID in the database, 
	 * if null is passed, the comment was removed; else it has its text updated.
	 */
	public void commentsEdited(String newComment, HashMap<Long, ListGridRecord> changedComments);
	
}
