package edu.priletra.nanslo.node.spring.dao;

import edu.priletra.nanslo.node.spring.message.LabReportQueryResult;
import edu.priletra.nanslo.node.spring.message.UserLabReportQueryResult;

import java.util.Date;
import java.util.List;

public interface LabReportDAO {
    /**
     * When resend is false, only sessions not yet reported are included.
     */
    List<LabReportQueryResult> findLabReports(Date startTime, Date endTime, boolean resend);

    /**
     * This is the per-user counterpart of findLabReports, taking the same time window and flag.
     */
    List<UserLabReportQueryResult> findUserLabReports(Date startTime, Date endTime, boolean resend);
}
