package edu.priletra.nanslo.node.spring.message;

import edu.priletra.nanslo.node.spring.model.LabDataFile;

import java.util.List;

/**
 * SavedLabDataResponseMessage: Data object to carry saved lab data information
 * 
 * Contains a list of strings representing labSessionIds and a list of lab data files
 */
public class SavedLabDataResponseMessage {

  /**
   * Both lists stay null until set. Session ids are held as strings here, unlike the long ids in
   * the other messages.
   */
  List<String> labSessionIds;
  List<LabDataFile> dataFileList;

	public List<String> getLabSessionIds() {
		return labSessionIds;
	}

	public void setLabSessionIds(List<String> labSessionIds) {
		this.labSessionIds = labSessionIds;
	}

	public List<LabDataFile> getDataFileList() {
		return dataFileList;
	}

	public void setDataFileList(List<LabDataFile> dataFileList) {
		this.dataFileList = dataFileList;
	}
}
