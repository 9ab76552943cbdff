package com.midadex.esource.dtmailerutility;

import com.midadex.soleng.eac.toolkit.component.CustomComponent;
import com.midadex.soleng.eac.toolkit.exception.AppConfigurationException;
import com.midadex.soleng.eac.toolkit.exception.EacComponentControlException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Custom component used to send notifications to system administrators via the
 * SMTP protocol.
 */
public class MailNotificationComponent extends CustomComponent {
    private static Logger log =
        Logger.getLogger(MailNotificationComponent.class.getName());
    private static final String SMTP_HOST = "smtpHost";
    private static final String SMTP_PORT = "smtpPort";
    private static final String SMTP_DEBUG = "smtpDebug";
    private static final String DEST_ADDR = "destAddr";
    private static final String DEST_ADDR_LIST = "destAddrList";
    private static final String REPORT_DEST_ADDR_LIST = "destReportAddrList";
    private static final String SRC_ADDR = "srcAddr";
    private static final String SAVED_MSG_DIR = "savedMsgDir";
    private static final String PRIORITY_HEADER = "X-Priority";
    private static final String IMPORTANCE_HEADER = "Importance";
    
    private String reportDestAddressList;
       
    /**
     * enum of allowed message priorities
     */
    private enum Priority {URGENT, NORMAL, LOW}
    
    /**
     * Send a plain text message with the given subject and body to the
     * configured addresses.
     * @param subject the subject of the message to send
     * @param body the body of the message
     * @throws AppConfigurationException
     * @throws EacComponentControlException
     */
    public void sendSimpleMsg(String subject, String body)
        throws AppConfigurationException, EacComponentControlException {
        sendSimpleMsg(subject, body, Priority.NORMAL);
    }
    
    /**
     * Send a report, with the given files attached, to the report destination
     * address list.
     * @param subject
     * @param body
     * @param filenames
     * @throws AppConfigurationException
     * @throws EacComponentControlException
     */
    public void sendReport(String subject, String body, ArrayList<String> filenames)
    	throws AppConfigurationException, EacComponentControlException {
    	// Reports are always sent with NORMAL priority and are never saved to savedMsgDir, unlike
    	// the simple and exception messages.
    	sendMsgWithAttachment(subject, body, Priority.NORMAL, filenames);
    }
    
    /**
     * Send a plain text message with the given subject and body to the
     * configured addresses, with a priority of URGENT. Generates the same
     * message as {@link #sendSimpleMsg(String, String)} but with additional
     * headers.
     * @param subject the subject of the message to send
     * @param body the body of the message
     * @throws AppConfigurationException
     * @throws EacComponentControlException
     */
    public void sendUrgentSimpleMsg(String subject, String body)
        throws AppConfigurationException, EacComponentControlException {
        // URGENT adds X-Priority 1 and Importance High. The subject and body are the same as for
        // the normal variant.
        sendSimpleMsg(subject, body, Priority.URGENT);
    }
    
    private void sendSimpleMsg(String subject, String body, Priority priority)
        throws AppConfigurationException, EacComponentControlException {
        log.info("Sending a simple message");
        log.finer("subject=" + subject);
        log.finer("body=" + body);
        // The message is saved only after Transport.send returns. A send failure throws before
        // this point, so nothing is written to disk for it.
        Message msg = sendMsg(subject, body, priority);
        File savedMsgDir = getSavedMsgDir();
        // Saving is optional: getSavedMsgDir returns null when savedMsgDir is unset. It throws
        // instead if the directory is configured but missing or not writable.
        if (msg != null && savedMsgDir != null) {
            saveMsgToFile(savedMsgDir, msg);
        }
    }
    
    /**
     * Send a message to the configured addresses describing an Exception that
     * was encountered during component execution. The body of the message will
     * include the stack trace of the exception.
     * @param subject the subject of the message to send
     * @param ex the exception that will be written to the body of the message
     * @throws AppConfigurationException
     * @throws EacComponentControlException
     */
    public void sendExceptionMsg(String subject, Exception ex)
        throws AppConfigurationException, EacComponentControlException {
        sendExceptionMsg(subject, ex, Priority.NORMAL);
    }
    
    /**
     * Send a message to the configured addresses describing an Exception that
     * was encountered during component execution, with a priority of URGENT.
     * Generates the same message as
     * {@link #sendExceptionMsg(String, Exception)} but with additional headers.
     * The body of the message will include the stack trace of the exception.
     * @param subject the subject of the message to send
     * @param ex the exception that will be written to the body of the message
     * @throws AppConfigurationException
     * @throws EacComponentControlException
     */
    public void sendUrgentExceptionMsg(String subject, Exception ex)
        throws AppConfigurationException, EacComponentControlException {
        sendExceptionMsg(subject, ex, Priority.URGENT);
    }
    
    private void sendExceptionMsg(String subject, Exception ex,
        Priority priority)
        throws AppConfigurationException, EacComponentControlException {
        log.info("Sending an exception message");
        log.finer("subject=" + subject);
        String body = "This message contains details about an Exception "
            + "(error condition) encountered by the Midadex system.\n";
        body += "\nException stack trace:\n";
        // save the stack trace to a string
        StringWriter strWriter = new StringWriter();
        // The full trace, including any "Caused by" sections, is appended after the fixed
        // introductory text.
        ex.printStackTrace(new PrintWriter(strWriter));
        body += strWriter.toString();
        Message msg = sendMsg(subject, body, priority);
        File savedMsgDir = getSavedMsgDir();
        if (msg != null && savedMsgDir != null) {
            saveMsgToFile(savedMsgDir, msg);
        }
    }
    
    /**
     * The steps are: validate configuration, build the message, then send. Missing smtpHost or an
     * empty recipient list throws AppConfigurationException before any session is created.
     * JavaMail failures are wrapped in EacComponentControlException. The returned message is the
     * one that was sent.
     */
    private Message sendMsg(String subject, String body, Priority priority)
        throws AppConfigurationException, EacComponentControlException {
        Message msg = null;
        try {
            // These keys are written into the JVM-wide system properties rather than a copy, so
            // host and port stay set for later sends and for any other mail code in the same
            // process.
            Properties props = System.getProperties();
            String smtpHost = getSmtpHost();
            if (smtpHost == null) {
                throw new AppConfigurationException(
                    "required custom property smtpHost must be defined");
            }
            props.put("mail.smtp.host", smtpHost);
            // A bad smtpPort throws here, after the host property above is already in place.
            String smtpPort = getSmtpPort();
            if (smtpPort != null) {
                props.put("mail.smtp.port", smtpPort);
            }
            InternetAddress from = getSrcAddr();
            List<InternetAddress> toList = getDestAddrs();
            // An empty list happens when neither destAddrList nor any destAddr* property is
            // defined.
            if (toList.size() == 0) {
                throw new AppConfigurationException(
                    "At least one destination address is required");
            }
            // create a new Session from the properties
            Session session = Session.getInstance(props);
            session.setDebug(isSmtpDebug());
            msg = new MimeMessage(session);
            // Without srcAddr, the no-argument setFrom lets JavaMail derive the sender from the
            // session and system properties.
            if (from != null) {
                msg.setFrom(from);
            } else {
                // set from field to the default local address
                msg.setFrom();    
            }
            log.finer("from=" + InternetAddress.toString(msg.getFrom()));
            for (InternetAddress to : toList) {
                msg.addRecipient(Message.RecipientType.TO, to);
            }
            switch (priority) {
            case URGENT:
                // include X- headers for slightly better compatibility with
                // clients
                msg.addHeader(PRIORITY_HEADER, "1"); // 1 = very high
                msg.addHeader(IMPORTANCE_HEADER, "High");
                break;
            // LOW adds its headers and then falls into the NORMAL case, which only breaks. NORMAL
            // messages carry no priority headers at all.
            case LOW:
                msg.addHeader(PRIORITY_HEADER, "5"); // 5 = very low
                msg.addHeader(IMPORTANCE_HEADER, "Low");
                // fall through...
            case NORMAL:
            default:
                // do nothing - these are defaults
                break;
            }
            msg.setHeader("X-Mailer", "Midadex EAC MailNotificationComponent");
            // The sent date is set explicitly because saveMsgToFile reads it back to build the
            // file name.
            msg.setSentDate(new Date());
            msg.setSubject(subject);
            // set the message body
            msg.setText(body);
            // send the thing
            Transport.send(msg);
            log.info("Mail sent successfully");
        } catch (MessagingException e) {
            throw new EacComponentControlException(e);
        }
        return msg;
    }
    
    /**
     * This mirrors sendMsg, with two differences. Recipients come only from the report list set
     * through setReportDestAddrList, and the body is multipart: the text first, then one part per
     * file. An empty filenames list gives a multipart message with only the text part.
     */
    private Message sendMsgWithAttachment(String subject, String body,Priority priority,ArrayList<String> filenames)
    	throws AppConfigurationException, EacComponentControlException {
    		Message msg = null;
        try {
            Properties props = System.getProperties();
            String smtpHost = getSmtpHost();
            if (smtpHost == null) {
                throw new AppConfigurationException(
                    "required custom property smtpHost must be defined");
            }
            props.put("mail.smtp.host", smtpHost);
            String smtpPort = getSmtpPort();
            if (smtpPort != null) {
                props.put("mail.smtp.port", smtpPort);
            }
            InternetAddress from = getSrcAddr();
            // The report list is parsed from the string given to setReportDestAddrList. The
            // destAddr properties are not consulted here.
            List<InternetAddress> toList = getReportDestAddrs();
            if (toList.size() == 0) {
                throw new AppConfigurationException(
                    "At least one destination address is required");
            }
            // create a new Session from the properties
            Session session = Session.getInstance(props);
            session.setDebug(isSmtpDebug());
            msg = new MimeMessage(session);
            if (from != null) {
                msg.setFrom(from);
            } else {
                // set from field to the default local address
                msg.setFrom();    
            }
            log.finer("from=" + InternetAddress.toString(msg.getFrom()));
            for (InternetAddress to : toList) {
                msg.addRecipient(Message.RecipientType.TO, to);
            }
            switch (priority) {
            case URGENT:
                // include X- headers for slightly better compatibility with
                // clients
                msg.addHeader(PRIORITY_HEADER, "1"); // 1 = very high
                msg.addHeader(IMPORTANCE_HEADER, "High");
                break;
            case LOW:
                msg.addHeader(PRIORITY_HEADER, "5"); // 5 = very low
                msg.addHeader(IMPORTANCE_HEADER, "Low");
                // fall through...
            case NORMAL:
            default:
                // do nothing - these are defaults
                break;
            }
            msg.setHeader("X-Mailer", "Midadex EAC MailNotificationComponent");
            msg.setSentDate(new Date());
            msg.setSubject(subject);
            // set the message body
            
            
            MimeBodyPart mbp1 = new MimeBodyPart();
            mbp1.setText(body);
            Multipart mp = new MimeMultipart();
            mp.addBodyPart(mbp1);

            // attach each file as its own body part
            for (String filename: filenames) {
	            MimeBodyPart mbp2 = new MimeBodyPart();
	            FileDataSource fds = new
	              FileDataSource(filename);
	            mbp2.setDataHandler(new DataHandler(fds));
	            // Only the file's base name is used as the attachment name, so the sender's
	            // directory layout is not exposed. Two files with the same base name from
	            // different directories arrive with identical names.
	            mbp2.setFileName(fds.getName());
	            mp.addBodyPart(mbp2);
	        }
            msg.setContent(mp);
            
            msg.setSentDate(new Date());
           
            // send the thing
            Transport.send(msg);
            log.info("Mail sent successfully");
        } catch (MessagingException e) {
            throw new EacComponentControlException(e);
        }
        return msg;
    }  
    
    /**
     * Get the outgoing mail server's fully-qualified DNS hostname.
     * @return smtpHost value or null if not defined
     */
    public String getSmtpHost() {
        return getProperty(SMTP_HOST);
    }

    /**
     * Get the outgoing mail server's listening TCP port.
     * @return smtpPort value or null if not defined
     * @throws AppConfigurationException if smtpPort is not a valid TCP port
     */
    public String getSmtpPort() throws AppConfigurationException {
        // The value is validated but returned as the original string. For example, "25" passes,
        // while "0", "65536" and "abc" are rejected.
        String ret = getProperty(SMTP_PORT);
        if (ret != null) {
            try {
                int portNum = Integer.parseInt(ret);
                if (portNum < 1 || portNum > 65535) {
                    throw new AppConfigurationException(
                        "smtpPort must be a valid port number (in the range 1-65535, inclusive)");
                }
            } catch (NumberFormatException e) {
                throw new AppConfigurationException("smtpPort must be an " +
                    "integer", e);
            }
        }
        return ret;
    }
    
    /**
     * Get the flag which determines whether to turn on debug messages from the
     * JavaMail library.
     * @return smtpDebug value
     */
    public boolean isSmtpDebug() {
        // A missing property gives false. Only "true", in any case, turns debug output on.
        return Boolean.parseBoolean(getProperty(SMTP_DEBUG));
    }
    
    /**
     * Get the collection of destination addresses which should be used: the
     * comma-separated destAddrList property plus every property whose name
     * starts with destAddr.
     * @return a list of destination mail addresses; returns an empty list if
     *         none are defined
     * @throws AppConfigurationException
     */
    public List<InternetAddress> getDestAddrs()
        throws AppConfigurationException {
        List<InternetAddress> ret = new ArrayList<InternetAddress>();
        // Collect up the set of destination addresses
        Map<String, String> props = getProperties();
        // Addresses come out in the map's key order, and duplicates across properties are kept.
        // "destReportAddrList" does not start with "destAddr", so report recipients never get the
        // ordinary notifications.
        for (String prop : props.keySet()) {
            // This equality test must stay ahead of the startsWith test: "destAddrList" also
            // starts with "destAddr" and would otherwise be parsed as one single address.
            if (prop.equals(DEST_ADDR_LIST)) {
                try {
                    for (InternetAddress addr :
                        InternetAddress.parse(props.get(prop))) {
                        ret.add(addr);
                    }
                } catch (AddressException e) {
                    throw new AppConfigurationException(e);
                }
            } else if (prop.startsWith(DEST_ADDR)) {
                // concatenate these into list
                try {
                    // Each destAddr* property must hold exactly one address. A comma-separated
                    // value here fails to parse and is reported as a configuration error.
                    ret.add(new InternetAddress(props.get(prop)));
                } catch (AddressException e) {
                    throw new AppConfigurationException(e);
                }
            }
        }
        return ret;
    }
    /**
     * Used for report distribution.
     * Only the addresses returned by this function are mailed reports.
     * @return  List of email addresses.
     */
    public List<InternetAddress> getReportDestAddrs()
    	    throws AppConfigurationException {
        	    // The result is empty only if the configured string contains no addresses. The
        	    // field stays unset until setReportDestAddrList is called; sending a report
        	    // before that is a configuration error.
        	    if (reportDestAddressList == null) {
        	        throw new AppConfigurationException(
        	            "report destination address list must be set");
        	    }
        	    List<InternetAddress> ret = new ArrayList<InternetAddress>();
        	    // Collect up the set of destination addresses
            	
        	    try {
        	         for (InternetAddress addr :
        	         InternetAddress.parse(reportDestAddressList)) {
        	        	 ret.add(addr);
        	        }
        	     } catch (AddressException e) {
        	    	throw new AppConfigurationException(e);
        	     }
        	    return ret;
    }
    
    /**
     * Get the source address which should be used.
     * @return the InternetAddress value or null if not defined
     * @throws AppConfigurationException if srcAddr is not a valid mail sender
     *             address format
     */
    public InternetAddress getSrcAddr() throws AppConfigurationException {
        String srcAddrStr = getProperty(SRC_ADDR);
        InternetAddress ret = null;
        if (srcAddrStr != null) {
            try {
                ret = new InternetAddress(srcAddrStr);
            } catch (AddressException e) {
                throw new AppConfigurationException(e);
            }
        }
        return ret;
    }
    
    /**
     * Get the directory for saved messages, as a File object.
     * @return the File object, relative to the working directory, or null if
     *         savedMsgDir is not defined
     * @throws AppConfigurationException if savedMsgDir does not exist or is not
     *             writeable
     */
    public File getSavedMsgDir() throws AppConfigurationException {
        File ret = null;
        String directoryString = getProperty(SAVED_MSG_DIR);
        if (directoryString != null) {
            // open this relative to the working directory
            ret = new File(getWorkingDir(), directoryString);
            // The existence check runs before the write check, so a missing directory is reported
            // as missing rather than as not writable.
            if (! ret.isDirectory()) {
                throw new AppConfigurationException(
                    "configured saved msg directory " + directoryString
                        + " does not exist");
            }
            if (! ret.canWrite()) {
                throw new AppConfigurationException(
                    "configured saved msg directory " + directoryString
                        + " is not writeable");
            }
        }
        return ret;
    }

    /**
     * The file name has one-second resolution, e.g. 20240131_142503.txt. Two messages saved in the
     * same second share a name, and the later one overwrites the earlier.
     */
    private static void saveMsgToFile(File dir, Message message) throws EacComponentControlException {
        // try to extract the sent date for a filename stub
        DateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss");
        Date msgDate = new Date();
        try {
            // This is the date set just before sending, so the file name matches the message's
            // Date header. The current time is used only if the lookup throws.
            msgDate = message.getSentDate();
        } catch (MessagingException e) {
            log.warning("couldn't extract date from message while recording message to filesystem, using current date instead");
        }
        // and write out the file
        try {
            File sentMsgFile = new File(dir, df.format(msgDate) + ".txt");
            OutputStream os =
                new BufferedOutputStream(new FileOutputStream(sentMsgFile));
            try {
                message.writeTo(os);
            } finally {
                os.close();
            }
        } catch (Exception e) {
            throw new EacComponentControlException(
                "couldn't write out message to file system", e);
        }
    }
    /**
     * This is the only way the report recipients are set. The string is kept as given and parsed
     * as a comma-separated list on each sendReport.
     */
    public void setReportDestAddrList(String reportDestAddressList) {
    	this.reportDestAddressList = reportDestAddressList;
    }

}
