package edu.priletra.nanslo.node.spring.dao;

import edu.priletra.nanslo.node.spring.model.LabSession;

import java.util.Date;
import java.util.List;

public interface LabSessionDAO extends GenericDAO<LabSession> {

    /**
     * Finds lab sessions on a lab computer that overlap with the specified window.
     * This includes labs that end within the window, as well as labs that started
     * within the window. A lab that started before the start date but finished
     * after the end date is also included here.
     * 
     * @param labComputer the lab computer to filter
     * @return a possible empty List of lab sessions
     */
    List<LabSession> findSessionsOverlappingLabComputerAndTimeWindow(String labComputer, Date startTime, Date endTime);

    /**
     * Finds lab sessions that a user has become enrolled in
     * 
     * @param userId user id
     * @return a possible empty List of lab sessions
     */
    List<LabSession> findSessionsForUser(long userId);

    /**
     * Find lab sessions for all users that overlap in the window specified. I.e.
     * labs that ended inside the window, labs that began inside the window, labs
     * that started before the window and ended after.
     * 
     * @param startTime Starting time
     * @param endTime   Ending time
     */
    List<LabSession> findSessionsForTimeWindow(Date startTime, Date endTime);

    /**
     * Looks up a session by its labSessionId and scheduled start time on one lab computer.
     */
    LabSession findByLabSessionIdTime(long labSessionId, Date labStartTime, String labComputer);
}
