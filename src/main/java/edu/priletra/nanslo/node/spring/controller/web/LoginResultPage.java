/*
 * Maps each outcome of a student login attempt to the name of the view rendered for it.
 */
package edu.priletra.nanslo.node.spring.controller.web;

public enum LoginResultPage {
	ERROR("error"),
	TOO_EARLY("tooEarly"),
	TOO_LATE("tooLate"),
	REDIRECT("redirectLab");
	
	private String view;

	private LoginResultPage(String view) {
		this.view = view;
	}
	
	public String getView() {
		return view;
	}

}
