/*
 * Base for message controllers that records failed messages: storeException handles a
 * FailedMessageException thrown from a subclass handler, and subclasses also call it directly.
 */
package edu.priletra.nanslo.node.spring.controller.message;

import edu.priletra.nanslo.node.spring.controller.crud.ErrorReportController;
import edu.priletra.nanslo.node.spring.message.NodeResponseMessage;
import edu.priletra.nanslo.node.spring.model.ErrorReport;
import edu.priletra.nanslo.node.spring.service.FailedMessageException;
import edu.priletra.nanslo.node.utils.StackHelper;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.ExceptionHandler;

public abstract class MessageControllerWithErrorReporting {

    private static Logger LOG = Logger.getLogger(StackHelper.callerClass());

    @Autowired
    ErrorReportController errorReportController;

    @ExceptionHandler(FailedMessageException.class)
    public NodeResponseMessage storeException(FailedMessageException e) {
        NodeResponseMessage nar = e.getNodeResponseMessage();
        // The error report is built from the exception, its raw request and its response; if
        // saving it fails the failure is only logged, so the caller still gets the original
        // response.
        try {
            ErrorReport report = new ErrorReport(e, e.getRequest(), e.getNodeResponseMessage());
            errorReportController.create(report);
        } catch(Exception ex) {
            LOG.error("Failed to save error report to the DB: ", ex);
        }
        return nar;
    }

}
