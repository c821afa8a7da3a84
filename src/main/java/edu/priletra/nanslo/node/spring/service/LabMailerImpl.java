/*
 * Builds one multipart email through Spring's JavaMailSender, attaches the lab data files, and
 * sends it to all addresses at once. Errors while setting up the message stop the method at once.
 * Attachment errors are collected into the status text and prevent sending, and send errors
 * replace the status text. The result starts as success and is set to failure by whichever step
 * fails.
 */
package edu.priletra.nanslo.node.spring.service;

import edu.priletra.nanslo.node.spring.message.GeneralResponseMessage;
import edu.priletra.nanslo.node.spring.model.LabDataFile;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.springframework.core.io.InputStreamSource;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.MimeMessageHelper;

public class LabMailerImpl implements LabMailer {

    private String fromAddress;
    private String subject;
    private JavaMailSender mailSender;

    @Override
    public GeneralResponseMessage sendLabData(final String subject, final String textBody, final List<String> addresses, final List<LabDataFile> files) {
        GeneralResponseMessage result = new GeneralResponseMessage();
        result.setStatusString("");
        result.setStatus(true);

            MimeMessage msg = mailSender.createMimeMessage();

            MimeMessageHelper message = null;

            try {
                // True makes the message multipart, which addAttachment needs.
                message = new MimeMessageHelper(msg, true);

                message.setFrom(getFromAddress());
                message.setSubject(subject);
                message.setText(textBody);
                // All addresses go into one To list, so each recipient sees the others.
                message.setTo(addresses.toArray(new String[0]));
            } catch (MessagingException e) {
                result.setStatus(false);
                result.setStatusString("Error setting up email message. Invalid data? " + e);
                return result;  // stop here
            }




            for (final LabDataFile file : files) {

                // Each call to getInputStream wraps the file's bytes in a new stream, so the data
                // can be read more than once.
                InputStreamSource stream = new InputStreamSource() {
                    public InputStream getInputStream() throws IOException {
                        return new ByteArrayInputStream(file.getData());
                    }
                };

                try {
                    message.addAttachment(file.getDataName(), stream, file.getContentType());
                } catch (MessagingException e) {
                    result.setStatus(false);
                    // Errors are appended one per line and the loop goes on, so every failing
                    // attachment is reported.
                    result.setStatusString(result.getStatusString() + e.getMessage() + "\n");
                }
            }


            // Sending happens only if every attachment was added.
            if (result.getStatus()) {

                try {
                    mailSender.send(message.getMimeMessage());
                    result.setStatus(true);
                    result.setStatusString("email was sent");
                } catch (Exception e) {
                    result.setStatus(false);
                    // Any exception from sending, runtime ones included, becomes a failed result
                    // carrying its message.
                    result.setStatusString(e.getMessage());
                }

            }

        return result;
    }


    public String getFromAddress() {
        return fromAddress;
    }

    public void setFromAddress(String fromAddress) {
        this.fromAddress = fromAddress;
    }

    public JavaMailSender getMailSender() {
        return mailSender;
    }

    public void setMailSender(JavaMailSender mailSender) {
        this.mailSender = mailSender;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getSubject() {
        return subject;
    }
}
