/*
 * Service contract for lab data files: store a file against a lab computer's session, find a
 * user's recent lab data, delete old data, and mail chosen files to addresses.
 */
package edu.priletra.nanslo.node.spring.service;

import edu.priletra.nanslo.node.spring.message.GeneralResponseMessage;
import edu.priletra.nanslo.node.spring.model.LabDataFile;

import java.util.List;

public interface LabDataFileService extends GenericService<LabDataFile> {
    LabDataFile saveLabData(String computerName, String dataLabel, String contentType, byte[] content, long nowDate);

    List<LabDataFile> findLabDataForUsername(String username, long timeNow, boolean includeData);

    int deleteLabData(Long before);


    GeneralResponseMessage sendEmail(final String username, List<Long> ids, List<String> emailAddresses, final String subject, final String body);
}
