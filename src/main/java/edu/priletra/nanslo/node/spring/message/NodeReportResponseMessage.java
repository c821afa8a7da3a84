package edu.priletra.nanslo.node.spring.message;

import java.util.ArrayList;
import java.util.List;

/**
 * NodeReportResponseMessage: Data object to carry lab data report information
 * 
 * Contains a list of UserLabReportQueryResult objects
 */
public class NodeReportResponseMessage extends NodeResponseMessage {
  /**
   * Starts empty, so a response with no reports has an empty list rather than null, unless the
   * setter replaces it.
   */
  private List<UserLabReportQueryResult> userLabReports = new ArrayList<UserLabReportQueryResult>();

  
	public List<UserLabReportQueryResult> getUserLabReports() {
		return userLabReports;
	}

	public void setUserLabReports(List<UserLabReportQueryResult> userLabReports) {
		this.userLabReports = userLabReports;
	}


	
}
