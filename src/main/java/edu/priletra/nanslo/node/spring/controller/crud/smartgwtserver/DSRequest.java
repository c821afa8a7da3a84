package edu.priletra.nanslo.node.spring.controller.crud.smartgwtserver;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * A SmartGWT RestDataSource JSON request; only the operation type is read here.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DSRequest implements Serializable {

	private static final long serialVersionUID = -4150416244418815335L;
	private String operationType;

	public String getOperationType() {
		return operationType;
	}

	public void setOperationType(String operationType) {
		this.operationType = operationType;
	}
}
