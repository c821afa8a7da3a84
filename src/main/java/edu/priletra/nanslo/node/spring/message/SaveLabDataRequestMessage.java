/*
 * Holds one save request for lab data: a lab view computer name, a label, a content type string
 * and the raw bytes.
 */
package edu.priletra.nanslo.node.spring.message;

public class SaveLabDataRequestMessage {

	private String labViewComputer;
	private String labDataLabel;
	private String contentType;
	private byte [] labData;

	public SaveLabDataRequestMessage() {
	}
	
	/**
	 * Keeps the caller's byte array by reference and does not copy it, so later changes to that
	 * array show through this object; the getter and setter share the same array.
	 */
	public SaveLabDataRequestMessage(String labViewComputer,
			String labDataLabel, String contentType, byte[] labData) {
		super();
		this.labViewComputer = labViewComputer;
		this.labDataLabel = labDataLabel;
		this.contentType = contentType;
		this.labData = labData;
	}
	
	public String getLabViewComputer() {
		return labViewComputer;
	}

	public void setLabViewComputer(String labViewComputer) {
		this.labViewComputer = labViewComputer;
	}

	public String getLabDataLabel() {
		return labDataLabel;
	}
	
	public void setLabDataLabel(String labDataLabel) {
		this.labDataLabel = labDataLabel;
	}
	
	public String getContentType() {
		return contentType;
	}
	
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}
	
	public byte[] getLabData() {
		return labData;
	}
	
	public void setLabData(byte[] labData) {
		this.labData = labData;
	}
	
}
