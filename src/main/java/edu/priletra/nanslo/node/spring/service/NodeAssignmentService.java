/*
 * Contract for applying a list of node assignments as of a given time and reporting the outcome as
 * a response message.
 */
package edu.priletra.nanslo.node.spring.service;

import edu.priletra.nanslo.node.spring.message.NodeAssignment;
import edu.priletra.nanslo.node.spring.message.NodeResponseMessage;

import java.util.Date;
import java.util.List;

public interface NodeAssignmentService
{
    NodeResponseMessage assignNodes(List<NodeAssignment> assignments, Date insertedOn);
}
