package edu.priletra.nanslo.node.spring.dao;

import edu.priletra.nanslo.node.spring.model.LabDataFile;

import java.util.Date;
import java.util.List;

public interface LabDataDAO extends GenericDAO<LabDataFile> {
    /**
     * When includeContent is false, the file bodies are expected to be left out of the result.
     */
    List<LabDataFile> findLabDataForLabSession(Long labSessionId, boolean includeContent);

    /**
     * Creates a new data file record.
     */
    LabDataFile createLabDataFile(LabDataFile labDataFile);

    /**
     * Deletes user lab data on files older than this expiration
     */
    int deleteLabDataFiles(Date cutoff);
}
