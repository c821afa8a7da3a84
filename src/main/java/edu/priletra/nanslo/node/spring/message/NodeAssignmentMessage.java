/*
 * Wraps a list of NodeAssignment objects as one message; Jackson uses the no-arg constructor and
 * the setter, while other code can use the array constructor.
 */
package edu.priletra.nanslo.node.spring.message;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;

public class NodeAssignmentMessage {
	private List<NodeAssignment> assignments = new ArrayList<NodeAssignment>();

	/** No-arg constructor needed for deserialization via Jackson to this object */
	public NodeAssignmentMessage() {
	}

	/**
	 * Copies the array's elements into a new list; a null array gives an empty list rather than
	 * null.
	 */
	public NodeAssignmentMessage(NodeAssignment[] assignments) {
		this.assignments = new ArrayList<NodeAssignment>();
		if(assignments != null){
			this.assignments.addAll(Arrays.asList(assignments));
		}
	}

	public List<NodeAssignment> getAssignments() {
		return assignments;
	}

	public void setAssignments(List<NodeAssignment> assignments) {
		this.assignments = assignments;
	}
	
	@Override
	public String toString(){
		return ToStringBuilder.reflectionToString(this);
	}
}
