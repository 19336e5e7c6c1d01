/*
 * Tests how a failing check notifies people by SMS and by mail. A local HTTP gateway and a
 * GreenMail SMTP server receive the messages, and accounts pointing at them are stored in the
 * monitor database. Each test builds a task whose only rule always fails, with a notice row that
 * chooses channel, send type, receivers and account. It then runs the check and compares what the
 * gateway printed, or what the mail server received, with the rows in i_sms_log and i_email_log.
 * The demo account's dealer_code decides between one request per receiver and one request for all,
 * so each test that depends on it sets it first.
 */
package com.briviren.util.monitor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.briviren.WebApp;
import com.briviren.util.monitor.service.MonitorService;
import com.briviren.util.monitor.sms.SDKClient;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.sun.net.httpserver.HttpServer;

import gateway.SmsGateway;

public class NoticeTest {
	private static HttpServer gateway;
	private static GreenMail mail;

	@BeforeClass
	public static void start() throws Exception {
		WebApp.start();
		gateway = SmsGateway.start(0, "demo", "secret");
		// The gateway listens on a free port, and its address is passed on through this system
		// property.
		System.setProperty("sms.gateway.url", "http://127.0.0.1:" + gateway.getAddress().getPort() + "/mt.do");
		mail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		mail.setUser("monitor@localhost", "monitor", "mailpass");
		mail.start();
		// The gateway is started for the demo user only, so it refuses requests from the wrong
		// account; the mail account points at GreenMail's dynamic port with the user set above.
		WebApp.exec("monitor", "INSERT INTO i_sms_account VALUES ('demo', 'key', 'secret', '1')",
				"INSERT INTO i_sms_account VALUES ('wrong', 'key', 'secret', '1')",
				"INSERT INTO i_email_account VALUES ('mail', '127.0.0.1', '" + mail.getSmtp().getPort()
						+ "', 'monitor', 'mailpass', 'monitor@localhost')");
	}

	@AfterClass
	public static void stop() {
		gateway.stop(0);
		mail.stop();
	}

	/** A task whose one rule always fails, with the given notice settings. */
	private static void failingTask(String tuid, String notice) throws Exception {
		// The rule's SQL returns no rows and is_rs_null is 1, so the rule is always abnormal, and
		// its description "nothing found" becomes the notice text.
		WebApp.exec("monitor", "INSERT INTO i_interface_task VALUES ('" + tuid + "', 'task " + tuid + "', 'source', NULL)",
				"INSERT INTO i_interface_rule (tuid, task_tuid, sql_judge_script, is_rs_null, is_need_replace, exception_desc) "
						+ "VALUES ('" + tuid + "r', '" + tuid + "', 'SELECT 1 FROM DUAL WHERE 1 = 0', '1', '1', 'nothing found')",
				"INSERT INTO i_interface_notice VALUES ('" + tuid + "', " + notice + ")");
	}

	/** Runs the check of a task; returns the message ids that the gateway printed, one per number. */
	private static String[] checkAndGatewayIds(String tuid) throws Throwable {
		// The gateway runs in this JVM and prints to System.out, so its output is captured here;
		// the original stream is restored even when the check throws.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			new MonitorService().checkInterfaceStatus(null, tuid, null);
		} finally {
			System.setOut(out);
		}
		// Only receivers made of digits match, so a receiver such as boss adds no id.
		Matcher m = Pattern.compile("SMS (\\d+) to \\d+: nothing found").matcher(printed.toString("UTF-8"));
		StringBuilder ids = new StringBuilder();
		while (m.find()) {
			ids.append(m.group(1)).append(' ');
		}
		// When nothing matches, the result is one empty string rather than an empty array.
		return ids.toString().trim().split(" ");
	}

	private static Object smsLog(String tuid) throws Exception {
		return WebApp.rows("SELECT s.receiver, s.status, s.status_desc, s.content FROM i_sms_log s JOIN i_interface_quartz_log l "
				+ "ON s.log_tuid = l.tuid WHERE l.task_tuid = '" + tuid + "' ORDER BY s.receiver");
	}

	@Test
	public void smsThroughSdkClientOneRequestPerReceiver() throws Throwable {
		WebApp.exec("monitor", "UPDATE i_sms_account SET dealer_code = '1' WHERE sms_account = 'demo'");
		failingTask("each", "'0-3', '0', 'u1;u2;u3', '13800000001;13800000002;boss', 'demo', '1', NULL, NULL, NULL, NULL, NULL");
		String[] ids = checkAndGatewayIds("each");
		// Two distinct ids for the two numeric receivers show one request per receiver; boss is
		// logged with status 2 and FAILED.
		assertEquals(2, new TreeSet<String>(Arrays.asList(ids)).size());
		assertEquals(Arrays.asList("13800000001|1|短信发送成功!|nothing found", "13800000002|1|短信发送成功!|nothing found",
				"boss|2|FAILED|nothing found"), smsLog("each"));
	}

	@Test
	public void smsThroughEmaySdkClientOneRequestForAll() throws Throwable {
		WebApp.exec("monitor", "UPDATE i_sms_account SET dealer_code = '0' WHERE sms_account = 'demo'");
		failingTask("all", "'0-3', '0', 'u1;u2', '13800000001;13800000002', 'demo', '1', NULL, NULL, NULL, NULL, NULL");
		String[] ids = checkAndGatewayIds("all");
		assertEquals(2, ids.length);
		// Both receivers share one id, so they went out in a single request.
		assertEquals(ids[0], ids[1]);
		assertEquals(Arrays.asList("13800000001|1|短信发送成功!|nothing found", "13800000002|1|短信发送成功!|nothing found"),
				smsLog("all"));
	}

	@Test
	public void smsRefusedByGatewayOrNotDueBySendType() throws Throwable {
		failingTask("wrong", "'0-3', '0', 'u1', '13800000001', 'wrong', '1', NULL, NULL, NULL, NULL, NULL");
		checkAndGatewayIds("wrong");
		// A refused account is logged with status 2 and the gateway's own message.
		assertEquals(Collections.singletonList("13800000001|2|用户名密码错误或不存在|nothing found"), smsLog("wrong"));
		failingTask("normalonly", "'0-2', '0', 'u1', '13800000001', 'demo', '1', NULL, NULL, NULL, NULL, NULL");
		checkAndGatewayIds("normalonly");
		// With send type 0-2 instead of 0-3, the same failing check sends and logs no SMS.
		assertEquals(Collections.emptyList(), smsLog("normalonly"));
	}

	@Test
	public void emailToTheAccountsSmtpServer() throws Throwable {
		failingTask("mailed", "'0-1', '1', NULL, NULL, NULL, '0', 'u9', 'ops@localhost', NULL, NULL, 'mail'");
		new MonitorService().checkInterfaceStatus(null, "mailed", null);
		MimeMessage[] received = mail.getReceivedMessages();
		assertEquals(1, received.length);
		assertEquals("task mailed", received[0].getSubject());
		// The subject is the task name and the body is the rule description.
		assertEquals("nothing found", received[0].getContent().toString().trim());
		assertEquals(Collections.singletonList("u9|ops@localhost|1|nothing found"), WebApp.rows("SELECT e.user_tuid, "
				+ "e.receiver, e.status, e.content FROM i_email_log e JOIN i_interface_quartz_log l ON e.log_tuid = l.tuid "
				+ "WHERE l.task_tuid = 'mailed'"));
	}

	@Test
	public void sdkClientReadsGatewayAnswers() {
		// A wrong password gives the gateway's message and two empty fields. An accepted send
		// gives SUCCESS with an empty third field, and a refused number gives FAILED with that
		// number in the third field.
		assertArrayEquals(new String[] { "用户名密码错误或不存在", "", "" },
				new SDKClient("demo", "key", "nope").sendSMS("13800000001", "hi", 3));
		String[] accepted = new SDKClient("demo", "key", "secret").sendSMS("13800000001", "hi", 3);
		assertEquals("SUCCESS", accepted[0]);
		assertEquals("", accepted[2]);
		String[] refused = new SDKClient("demo", "key", "secret").sendSMS("123", "hi", 3);
		assertEquals("FAILED", refused[0]);
		assertEquals("123", refused[2]);
	}
}
