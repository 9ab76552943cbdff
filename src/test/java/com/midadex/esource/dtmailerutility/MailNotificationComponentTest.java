/*
 * JUnit tests for MailNotificationComponent that run it against an in-process GreenMail SMTP
 * server and check what arrives. Each test fills the shared properties map, then calls component()
 * to build a configured instance. It then sends simple, urgent, exception or report mail and
 * inspects the received messages by recipient domain. Configuration faults are expected to raise
 * AppConfigurationException, and delivery faults EacComponentControlException.
 */
package com.midadex.esource.dtmailerutility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.midadex.soleng.eac.toolkit.exception.AppConfigurationException;
import com.midadex.soleng.eac.toolkit.exception.EacComponentControlException;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MailNotificationComponentTest {
    /**
     * Each test gets a fresh SMTP server on a free port, and component() reads that port back, so
     * parallel runs do not collide on a fixed port.
     */
    @Rule
    public final GreenMailRule greenMail = new GreenMailRule(ServerSetupTest.SMTP.dynamicPort());
    @Rule
    public final TemporaryFolder workingDir = new TemporaryFolder();

    /**
     * Per-test settings: a test may put its own values here before calling component(), and those
     * win over the defaults.
     */
    private final Map<String, String> properties = new HashMap<String, String>();

    /** The component as the host hands it its properties and working directory. */
    private MailNotificationComponent component() {
        // putIfAbsent keeps any value the test set first, which lets one bad entry be tested while
        // the rest stay valid.
        properties.putIfAbsent("smtpHost", "localhost");
        properties.putIfAbsent("smtpPort", String.valueOf(greenMail.getSmtp().getPort()));
        properties.putIfAbsent("srcAddr", "eac@deploy.test");
        properties.putIfAbsent("destAddrList", "ops1@one.test, ops2@two.test");
        properties.putIfAbsent("destAddr1", "oncall@three.test");
        MailNotificationComponent component = new MailNotificationComponent();
        component.setProperties(properties);
        component.setWorkingDir(workingDir.getRoot());
        return component;
    }

    /**
     * Lookup by domain works because every default recipient has its own domain, for example
     * "two.test" matches only ops2.
     */
    private MimeMessage[] receivedBy(String domain) {
        return greenMail.getReceivedMessagesForDomain(domain);
    }

    @Test
    public void simpleMessageReachesEveryDestinationAndIsSaved() throws Exception {
        // savedMsgDir is given as a name relative to the working directory, so the folder must
        // exist under workingDir before sending.
        File sent = workingDir.newFolder("sent");
        properties.put("savedMsgDir", "sent");
        component().sendSimpleMsg("Disk space low", "Only 2% left");

        // Three messages: two addresses from the comma-separated destAddrList plus the single
        // destAddr1.
        assertEquals(3, greenMail.getReceivedMessages().length);
        for (String domain : new String[] {"one.test", "two.test", "three.test"}) {
            MimeMessage msg = receivedBy(domain)[0];
            assertEquals("Disk space low", msg.getSubject());
            assertEquals("Only 2% left", GreenMailUtil.getBody(msg));
            assertEquals("eac@deploy.test", msg.getFrom()[0].toString());
            // A plain message must not carry the priority header that the urgent variants add.
            assertNull(msg.getHeader("X-Priority"));
        }
        File[] saved = sent.listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".txt"));
        // The saved .txt copy is expected to hold the raw message headers, so the Subject line
        // appears in it.
        assertTrue(new String(Files.readAllBytes(saved[0].toPath())).contains("Subject: Disk space low"));
    }

    @Test
    public void urgentMessageCarriesPriorityHeaders() throws Exception {
        component().sendUrgentSimpleMsg("Down", "Service down");

        MimeMessage msg = receivedBy("one.test")[0];
        assertArrayEquals(new String[] {"1"}, msg.getHeader("X-Priority"));
        assertArrayEquals(new String[] {"High"}, msg.getHeader("Importance"));
        assertEquals("Service down", GreenMailUtil.getBody(msg));
    }

    @Test
    public void exceptionMessageHoldsStackTraceWithCause() throws Exception {
        // The cause is checked below as a "Caused by:" line, so the body must hold the full
        // printed stack trace.
        Exception ex = new Exception("deploy failed", new IllegalStateException("no disk"));
        component().sendExceptionMsg("Failure", ex);
        component().sendUrgentExceptionMsg("Failure", ex);

        // One message per call arrives at one.test, in call order: [0] is the plain send and [1]
        // the urgent one.
        MimeMessage[] msgs = receivedBy("one.test");
        String body = GreenMailUtil.getBody(msgs[0]);
        assertTrue(body.startsWith("This message contains details about an Exception"));
        assertTrue(body.contains("Exception stack trace:"));
        assertTrue(body.contains("java.lang.Exception: deploy failed"));
        assertTrue(body.contains("Caused by: java.lang.IllegalStateException: no disk"));
        assertNull(msgs[0].getHeader("X-Priority"));
        assertArrayEquals(new String[] {"1"}, msgs[1].getHeader("X-Priority"));
        assertArrayEquals(new String[] {"High"}, msgs[1].getHeader("Importance"));
    }

    @Test
    public void reportGoesOnlyToReportListWithFilesAttached() throws Exception {
        File sent = workingDir.newFolder("sent");
        properties.put("savedMsgDir", "sent");
        File log = workingDir.newFile("deploy.log");
        Files.write(log.toPath(), "line one".getBytes());
        File csv = workingDir.newFile("summary.csv");
        MailNotificationComponent component = component();
        component.setReportDestAddrList("lead@four.test, audit@five.test");
        // The files are passed as paths, and each is expected to arrive as its own attachment
        // named after the file; the empty summary.csv still counts.
        component.sendReport("Nightly", "See attached", new ArrayList<String>(
            Arrays.asList(log.getPath(), csv.getPath())));

        // Only the two report addresses receive mail, so destAddrList and destAddr1 are ignored
        // for reports.
        assertEquals(2, greenMail.getReceivedMessages().length);
        assertEquals(0, receivedBy("three.test").length);
        for (String domain : new String[] {"four.test", "five.test"}) {
            Multipart mp = (Multipart) receivedBy(domain)[0].getContent();
            // One text part plus one part per attached file.
            assertEquals(3, mp.getCount());
            assertEquals("See attached", mp.getBodyPart(0).getContent());
            assertEquals("deploy.log", mp.getBodyPart(1).getFileName());
            assertEquals("summary.csv", mp.getBodyPart(2).getFileName());
        }
        // Unlike simple messages, a report leaves no saved copy even with savedMsgDir set.
        assertEquals(0, sent.listFiles().length);
    }

    @Test
    public void badConfigurationIsRejected() {
        // 65536 is one past the largest TCP port, and "abc" is not a number.
        assertConfigurationError("smtpPort", "65536");
        assertConfigurationError("smtpPort", "abc");
        // destAddr1 takes a single address, so a list in it counts as bad configuration.
        assertConfigurationError("destAddr1", "a@one.test, b@one.test");
        assertConfigurationError("savedMsgDir", "missing");
        // A component that was given no properties must fail as a configuration error rather than
        // at send time.
        assertThrows(AppConfigurationException.class,
            () -> new MailNotificationComponent().sendSimpleMsg("s", "b"));
        MailNotificationComponent noDestination = new MailNotificationComponent();
        noDestination.setProperties(Collections.singletonMap("smtpHost", "localhost"));
        assertThrows(AppConfigurationException.class, () -> noDestination.sendSimpleMsg("s", "b"));
    }

    private void assertConfigurationError(String name, String value) {
        // Clearing first drops values set earlier in the same test, so only this entry plus the
        // defaults apply.
        properties.clear();
        properties.put(name, value);
        MailNotificationComponent component = component();
        assertThrows(AppConfigurationException.class, () -> component.sendSimpleMsg("s", "b"));
    }

    @Test
    public void unreachableServerIsAControlError() throws Exception {
        // Port 0 lets the system pick a free port, and the socket is closed before sending, so no
        // server should be listening there.
        try (ServerSocket free = new ServerSocket(0)) {
            properties.put("smtpPort", String.valueOf(free.getLocalPort()));
        }
        MailNotificationComponent component = component();
        assertThrows(EacComponentControlException.class, () -> component.sendSimpleMsg("s", "b"));
    }
}
