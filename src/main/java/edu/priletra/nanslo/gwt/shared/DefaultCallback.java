package edu.priletra.nanslo.gwt.shared;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.smartgwt.client.util.SC;

/**
 * Default RPC callback that reports failures to the user and ignores results.
 */
public class DefaultCallback<T> implements AsyncCallback<T> {
    /**
     * Error handler for RPC failure, a callback that simply tells the user
     * communication with the server was unsuccessful and gives the exception as a hint
     * about how to fix the problem.
     *
     */
    public void onFailure(Throwable caught) {
        SC.say("An unexpected exception was encountered:" + caught);
    }

	public void onSuccess(T result) {}

}
