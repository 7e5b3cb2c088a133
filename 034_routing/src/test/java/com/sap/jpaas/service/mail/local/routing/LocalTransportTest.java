/*
 * Sends twenty messages through a JavaMail session whose SMTP transport is LocalTransport, then
 * checks that each landed in its own file under work/mailservice and that a saved file parses back
 * to its recipient and body.
 */
package com.sap.jpaas.service.mail.local.routing;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

public class LocalTransportTest {

	@Test
	public void mailsSentThroughTheSessionAreSavedAndReadableBack() throws Exception {
		File dir = new File("work/mailservice");
		FileUtils.deleteDirectory(dir);
		Properties properties = new Properties();
		// JavaMail takes the smtp transport class from this property, so Transport.send hands each
		// message to LocalTransport.
		properties.setProperty("mail.smtp.class", LocalTransport.class.getName());
		Session session = Session.getInstance(properties);
		for (int i = 0; i < 20; i++) {
			MimeMessage message = new MimeMessage(session);
			message.setFrom(new InternetAddress("from@example.com"));
			message.setRecipient(Message.RecipientType.TO, new InternetAddress("to@example.com"));
			message.setSubject("subject " + i);
			message.setText("body " + i);
			Transport.send(message);
		}
		File[] saved = dir.listFiles();
		assertEquals("each mail has its own file", 20, saved.length);
		try (InputStream in = new FileInputStream(saved[0])) {
			MimeMessage read = new MimeMessage(session, in);
			assertEquals("to@example.com", read.getAllRecipients()[0].toString());
			// listFiles has no set order, so the body is checked against the file's own subject:
			// "subject 7".substring(8) is "7", which expects "body 7".
			assertEquals("body " + read.getSubject().substring(8), read.getContent());
		}
	}
}
