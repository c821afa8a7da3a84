/*
 * Successful fetch reply that reports one batch of records as the whole result: each typed
 * constructor sets status 0, starts the window at row 0 and sets end and total rows to the array
 * length. The @XmlRootElement annotation lets JAXB marshal it as a root element.
 */
package edu.priletra.nanslo.node.spring.controller.crud.smartgwtserver;

import edu.priletra.nanslo.node.spring.model.ErrorReport;
import edu.priletra.nanslo.node.spring.model.LabSession;
import edu.priletra.nanslo.node.spring.model.Message;
import edu.priletra.nanslo.node.spring.model.User;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class QuerySuccessfulResponse extends CRUDResponse implements Serializable {
	private static final long serialVersionUID = -7794036687442481980L;
	private long endRow;
    private long startRow;
    private long totalRows;
    /**
     * Starts as an empty array so the no-argument constructor yields zero rows instead of null
     * data.
     */
    private Object[] data = {};

    public long getEndRow() {
        return endRow;
    }

    public void setEndRow(long endRow) {
        this.endRow = endRow;
    }

    public long getStartRow() {
        return startRow;
    }

    public void setStartRow(long startRow) {
        this.startRow = startRow;
    }

    public long getTotalRows() {
        return totalRows;
    }

    public void setTotalRows(long totalRows) {
        this.totalRows = totalRows;
    }

    public Object[] getData() {
        return data;
    }

    public void setData(Object[] data) {
        this.data = data;
    }

    /**
     * For three sessions this gives startRow 0, endRow 3, totalRows 3; a null array throws
     * NullPointerException on length.
     */
    public QuerySuccessfulResponse(LabSession[] results) {
        setStartRow(0);
        setStatus(0);
        setEndRow(results.length);
        setTotalRows(results.length);
        setData(results);
    }

    public QuerySuccessfulResponse(User[] results) {
        setStartRow(0);
        setStatus(0);
        setEndRow(results.length);
        setTotalRows(results.length);
        setData(results);
    }

    /**
     * Leaves all row counters at 0 and the status untouched; used for fetches that return nothing.
     */
    public QuerySuccessfulResponse() {
    }

    public QuerySuccessfulResponse(ErrorReport[] results) {
        setStartRow(0);
        setStatus(0);
        setEndRow(results.length);
        setTotalRows(results.length);
        setData(results);
	}

    public QuerySuccessfulResponse(Message[] results) {
        setStartRow(0);
        setStatus(0);
        setEndRow(results.length);
        setTotalRows(results.length);
        setData(results);
    }

}
