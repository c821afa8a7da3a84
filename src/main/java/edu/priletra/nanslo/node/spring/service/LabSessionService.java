/*
 * Service contract for lab sessions: find or create a session for a lab computer and time slot,
 * merge comment edits from the GUI, find sessions in a date range or due for reporting, and delete
 * a session that has no user records.
 */
package edu.priletra.nanslo.node.spring.service;

import edu.priletra.nanslo.node.spring.model.LabSession;

import java.util.Collection;
import java.util.Date;
import java.util.List;

public interface LabSessionService extends GenericService<LabSession> {
    LabSession findOrCreateLabSession(long labSessionID, String adGroup, String labComputer, Date labStartTime, Date labEndTime, boolean demoRequest);

    void updateFromGUI(LabSession existing, LabSession updated, String user);

    Collection<LabSession> findLabSessionsForDateRange(Date scheduledLabStartTime, Date scheduledLabEndTime);

    List<LabSession> findLabSessionsForReporting(boolean resend, Date rptStartTime, Date rptEndTime, boolean marksent);

    void removeIfEmpty(Long id);
}
