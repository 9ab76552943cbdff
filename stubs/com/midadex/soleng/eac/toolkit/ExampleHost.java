// Example that does the host toolkit's part, which is not rebuilt here: it
// creates the component, hands it the entries of a .properties file and the
// current directory, and calls the method named on the command line:
//   CONFIG simple|urgent SUBJECT BODY
//   CONFIG exception|urgent-exception SUBJECT MESSAGE
//   CONFIG report SUBJECT BODY FILE...
package com.midadex.soleng.eac.toolkit;

import com.midadex.esource.dtmailerutility.MailNotificationComponent;
import com.midadex.soleng.eac.toolkit.exception.AppConfigurationException;
import com.midadex.soleng.eac.toolkit.exception.EacComponentControlException;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class ExampleHost {
    public static void main(String[] args) throws IOException {
        Properties config = new Properties();
        try (Reader in = new FileReader(args[0])) {
            config.load(in);
        }
        Map<String, String> properties = new HashMap<String, String>();
        for (String name : config.stringPropertyNames()) {
            properties.put(name, config.getProperty(name));
        }
        MailNotificationComponent component = new MailNotificationComponent();
        component.setProperties(properties);
        component.setWorkingDir(new File(System.getProperty("user.dir")));
        String call = args[1];
        String subject = args[2];
        String text = args[3];
        try {
            switch (call) {
            case "simple":
                component.sendSimpleMsg(subject, text);
                break;
            case "urgent":
                component.sendUrgentSimpleMsg(subject, text);
                break;
            case "exception":
                component.sendExceptionMsg(subject, new Exception(text));
                break;
            case "urgent-exception":
                component.sendUrgentExceptionMsg(subject, new Exception(text));
                break;
            case "report":
                component.setReportDestAddrList(properties.get("destReportAddrList"));
                component.sendReport(subject, text, new ArrayList<String>(
                    Arrays.asList(args).subList(4, args.length)));
                break;
            default:
                System.err.println("unknown call " + call);
                System.exit(2);
            }
        } catch (AppConfigurationException | EacComponentControlException e) {
            System.err.println(e.getMessage());
            System.exit(1);
        }
    }
}
