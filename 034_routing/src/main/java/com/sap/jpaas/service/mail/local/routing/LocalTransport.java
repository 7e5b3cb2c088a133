package com.sap.jpaas.service.mail.local.routing;

import java.io.File;
import java.io.FileOutputStream;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.URLName;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A simple transport which saves all mails as files in the work/mailservice
 * directory.
 * 
 */
public class LocalTransport extends Transport {
	private static final Logger logger = LoggerFactory.getLogger(LocalTransport.class);

	/**
	 * Relative path, resolved against the process working directory at the time each file is
	 * written.
	 */
	File targetDirectory = new File("work/mailservice");
	
	public LocalTransport(Session smtpSession, URLName urlName) {
		super(smtpSession, urlName);
	}

	@Override
	public void connect() throws MessagingException {
		// nothing to do
	}

	@Override
	public void connect(String host, int port, String username, String password) throws MessagingException {
		// nothing to do
	}

	@Override
	public void connect(String host, String username, String password) throws MessagingException {
		// nothing to do
	}

	@Override
	public void close() {
		// nothing to do
	}

	@Override
	public void sendMessage(Message message, Address[] addresses) throws MessagingException {
		FileOutputStream outStream = null;
		try
		{
			// The addresses argument is not used, so recipients come only from the message's own
			// headers. A name already taken in the same millisecond moves on to the next one.
			long time = System.currentTimeMillis();
			File file = new File(createTargetDirectory(), "mail_" + time + ".msg");
			while (!file.createNewFile()) {
				file = new File(targetDirectory, "mail_" + ++time + ".msg");
			}
			logger.info("Saving mail '" + message.getSubject() + "' to '" + file + "'");
			
			outStream = new FileOutputStream(file);
			message.writeTo(outStream);
		}
		catch (Exception e)
		{
			logger.error("Could not save mail to local file.", e);
			// Any failure, including the IllegalStateException from directory creation, reaches
			// callers as a MessagingException.
			throw new MessagingException("Could not save mail to local file.", e);
		}
		finally
		{
			IOUtils.closeQuietly(outStream);
		}
	}
	
	private File createTargetDirectory() {
		// mkdirs returns false if another thread created the directory first, so existence is
		// checked before failing.
		if (!targetDirectory.isDirectory() && ! targetDirectory.mkdirs())
		{
			throw new IllegalStateException("Could not create directory '" + targetDirectory + "'");
		}
		return targetDirectory;
	}

}
