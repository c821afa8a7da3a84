/*
 * Contract for emailing lab data files as attachments to a list of addresses, reporting the
 * outcome in a GeneralResponseMessage.
 */
package edu.priletra.nanslo.node.spring.service;

import edu.priletra.nanslo.node.spring.message.GeneralResponseMessage;
import edu.priletra.nanslo.node.spring.model.LabDataFile;

import java.util.List;

public interface LabMailer {
    GeneralResponseMessage sendLabData(final String subject, final String textBody, final List<String> addresses, final List<LabDataFile> files);
}
