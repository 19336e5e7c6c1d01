/*
 * Sends one plain-text mail over SMTP. Callers create an instance for a server, then use the
 * setters for sender, recipients, subject, body, and an optional port and credentials, and finally
 * call sendout. sendout builds a new Session from the current field values each time, so fields
 * can change between sends. Any exception is logged and turned into a false result rather than
 * thrown.
 */
package com.briviren.util.monitor.email;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;

/**
 * 通过SMTP发送文本邮件
 */
public class SendMail {
	private static Logger logger = Logger.getLogger(SendMail.class.getName());

	private final String smtpServer;
	private String smtpPort;
	private String username;
	private String password;
	private boolean needAuth;
	private String from;
	private String to;
	private String copyTo;
	private String subject;
	private String body;

	public SendMail(String smtpServer) {
		this.smtpServer = smtpServer;
	}

	public void setNamePass(String username, String password) {
		this.username = username;
		this.password = password;
	}

	public void setSmtpPort(String smtpPort) {
		this.smtpPort = smtpPort;
	}

	public void setNeedAuth(boolean needAuth) {
		this.needAuth = needAuth;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	/** 多个收件人以逗号或分号分隔 */
	public void setTo(String to) {
		this.to = to;
	}

	/** 抄送，可为null或空 */
	public void setCopyTo(String copyTo) {
		this.copyTo = copyTo;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setBody(String body) {
		this.body = body;
	}

	/**
	 * 发送邮件
	 * @return 失败时返回false并记录原因
	 */
	public boolean sendout() {
		try {
			Properties props = new Properties();
			props.put("mail.smtp.host", smtpServer);
			// A null or empty port leaves mail.smtp.port unset, so the library's default SMTP port
			// applies.
			if (smtpPort != null && smtpPort.length() > 0) {
				props.put("mail.smtp.port", smtpPort);
			}
			// The session gets the flag as the text true or false; when it is true, the
			// credentials from setNamePass are passed to Transport.send below.
			props.put("mail.smtp.auth", String.valueOf(needAuth));
			MimeMessage message = new MimeMessage(Session.getInstance(props));
			message.setFrom(new InternetAddress(from));
			message.setRecipients(Message.RecipientType.TO, addresses(to));
			// A null or empty copy list skips the CC header entirely.
			if (copyTo != null && copyTo.length() > 0) {
				message.setRecipients(Message.RecipientType.CC, addresses(copyTo));
			}
			message.setSubject(subject, "UTF-8");
			message.setText(body, "UTF-8");
			if (needAuth) {
				Transport.send(message, username, password);
			} else {
				Transport.send(message);
			}
			return true;
		} catch (Exception e) {
			logger.error("邮件发送失败: " + e.getMessage(), e);
			return false;
		}
	}

	private static InternetAddress[] addresses(String list) throws Exception {
		// Semicolons become commas, so both separators work with InternetAddress.parse; for
		// example "a@x;b@y" yields two addresses.
		return InternetAddress.parse(list.replace(';', ','));
	}
}
