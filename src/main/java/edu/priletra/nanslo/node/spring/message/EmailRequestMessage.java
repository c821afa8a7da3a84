/*
 * Plain bean with no defaults: every field starts null and changes only through its setter. A
 * request that never sets ids or emails therefore leaves that list null, not empty, and readers
 * must allow for both. The ids are Long keys of lab data files.
 */
package edu.priletra.nanslo.node.spring.message;

import java.util.List;

/**
 * EmailRequestMessage: the lab data files to mail, to whom, with subject and body
 */
public class EmailRequestMessage {
	private List<Long> ids;
	private List<String> emails;
	private String subject;
	private String body;

	public List<Long> getIds() {
		return ids;
	}

	public void setIds(List<Long> ids) {
		this.ids = ids;
	}

	public List<String> getEmails() {
		return emails;
	}

	public void setEmails(List<String> emails) {
		this.emails = emails;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}
}
