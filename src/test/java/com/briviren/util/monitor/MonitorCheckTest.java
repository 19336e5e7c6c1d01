/*
 * Exercises the monitoring check on the in-memory databases. Rules inserted into i_interface_rule
 * are judged against a metric table in the source database, and the verdicts and run logs are read
 * back from the monitor database. One test lets the scheduler fire newly added tasks, the others
 * call MonitorService.checkInterfaceStatus directly, and the last one tests
 * BaseService.insertErrorLog. Every expected verdict depends on the single source row cpu = 50 set
 * up before the tests.
 */
package com.briviren.util.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;

import com.briviren.WebApp;
import com.briviren.util.monitor.service.MonitorService;
import com.briviren.util.monitor.tools.BaseService;

public class MonitorCheckTest {

	@BeforeClass
	public static void start() throws Exception {
		WebApp.start();
		// The table is emptied and refilled so it always holds exactly one row, even when the
		// class runs again against the same in-memory database.
		WebApp.exec("source", "CREATE TABLE IF NOT EXISTS metric (name VARCHAR(10), val INT)", "DELETE FROM metric",
				"INSERT INTO metric VALUES ('cpu', 50)");
	}

	/** A rule of a task: tuid, judge SQL, is_rs_null, field, judge type, value, is_need_replace, description. */
	private static String rule(String task, String... v) {
		// v[0] is the rule tuid and is written before the task tuid; the remaining values follow
		// in column order, with null written as NULL and quotes doubled. For example rule("t",
		// "r", "a'b") gives VALUES ('r', 't', 'a''b').
		StringBuilder sql = new StringBuilder("INSERT INTO i_interface_rule VALUES ('" + v[0] + "', '" + task + "'");
		for (int i = 1; i < v.length; i++) {
			sql.append(v[i] == null ? ", NULL" : ", '" + v[i].replace("'", "''") + "'");
		}
		return sql.append(")").toString();
	}

	/** A cron expression that fires once, the given number of seconds from now. */
	private static String onceIn(int seconds) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.SECOND, seconds);
		// The fields are second, minute, hour, day of month, month (plus one because Calendar
		// months start at 0), no day of week, and year, so the expression matches a single
		// instant.
		return String.format("%d %d %d %d %d ? %d", c.get(Calendar.SECOND), c.get(Calendar.MINUTE),
				c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH) + 1, c.get(Calendar.YEAR));
	}

	private static String log(String method, String task) throws Exception {
		// Rows without an end_time are left out; the result is a bracketed list of result|desc
		// rows, and "[]" means none.
		return WebApp.rows("SELECT result, result_desc FROM i_interface_quartz_log WHERE method_name = '" + method
				+ "' AND task_tuid = '" + task + "' AND end_time IS NOT NULL").toString();
	}

	@Test
	public void quartzRunsTheCheckOfAnAddedTaskAndLogsUnknownSource() throws Exception {
		WebApp.exec("monitor", rule("q1", "q1r", "SELECT val FROM metric", "1", null, null, null, "1", "metric has rows"));
		try {
			WebApp.post("util/monitor/task/insert", "tuid", "q1", "task_name", "fired", "source_name", "source",
					"quartz_expression", onceIn(3));
			WebApp.post("util/monitor/task/insert", "tuid", "q2", "task_name", "lost", "source_name", "nosuch",
					"quartz_expression", onceIn(6));
			// Polls up to 60 times 500 ms, that is 30 s, for the later task q2; q1 is due 3 s
			// before q2.
			for (int i = 0; i < 60 && log("job_check_q2", "q2").equals("[]"); i++) {
				Thread.sleep(500);
			}
			assertEquals("[success|]", log("job_check_q1", "q1"));
			// The job's own log row has success and an empty description, while the service's row
			// has result 0 and the task name before the description.
			assertEquals("[0|fired:检测正常]", log("MonitorService.checkInterfaceStatus", "q1"));
			assertEquals(Collections.singletonList("q1r|0|检测正常"),
					WebApp.rows("SELECT rule_tuid, result, result_desc FROM i_interface_result WHERE task_tuid = 'q1'"));
			// An unknown source name shows up in both logs as the lookup message from
			// JDBC.getConnection.
			assertEquals("[1|Data source 'java:comp/env/jdbc/nosuch' not found]", log("job_check_q2", "q2"));
			assertEquals("[1|Data source 'java:comp/env/jdbc/nosuch' not found]", log("MonitorService.checkInterfaceStatus", "q2"));
		} finally {
			// The tasks are removed even when an assertion fails, so that a later run can insert
			// the same tuids again.
			WebApp.exec("monitor", "DELETE FROM i_interface_task WHERE tuid IN ('q1', 'q2')");
		}
	}

	@Test
	public void judgeRules() throws Throwable {
		String value = "SELECT name, val FROM metric";
		String none = "SELECT val FROM metric WHERE val < 0";
		WebApp.exec("monitor", "INSERT INTO i_interface_task VALUES ('judge', 'judged', 'source', NULL)",
				rule("judge", "j0", value, "0", "val", "0", "40", "1", "type 0"),
				rule("judge", "j1", value, "0", "val", "1", "40", "1", "type 1"),
				rule("judge", "j2", value, "0", "val", "2", "50", "1", "type 2"),
				rule("judge", "j3", value, "0", "val", "3", "50", "1", "type 3"),
				rule("judge", "j4", value, "0", "val", "4", "60", "1", "type 4"),
				rule("judge", "j5", value, "0", "val", "5", "50", "0", "${fld:name} is ${fld:val}"),
				rule("judge", "n0", none, "0", null, null, null, "1", "empty is normal"),
				rule("judge", "n1", none, "1", null, null, null, "1", "empty is abnormal"),
				rule("judge", "n2", value, "1", null, null, null, "1", "rows without judge are normal"),
				rule("judge", "n3", value, "0", null, null, null, "1", "rows without judge are abnormal"));
		// The check returns success even when rules are abnormal; each rule's verdict goes to
		// i_interface_result instead.
		assertEquals("success", new MonitorService().checkInterfaceStatus(null, "judge", null)[0]);
		// With val = 50, types 0 against 40 and 4 against 60 are abnormal, while 1, 2 and 3 are
		// normal. j5, whose is_need_replace is 0, gets its markers filled from the row, giving
		// "cpu is 50". Without a field, an empty result is abnormal only when is_rs_null is 1, and
		// a non-empty result only when it is 0.
		assertEquals(Arrays.asList("j0|1|type 0", "j1|0|检测正常", "j2|0|检测正常", "j3|0|检测正常", "j4|1|type 4",
				"j5|1|cpu is 50", "n0|0|检测正常", "n1|1|empty is abnormal", "n2|0|检测正常",
				"n3|1|rows without judge are abnormal"),
				WebApp.rows("SELECT rule_tuid, result, result_desc FROM i_interface_result WHERE task_tuid = 'judge' ORDER BY rule_tuid"));
		String summary = log("MonitorService.checkInterfaceStatus", "judge");
		// The summary has result 1 and the abnormal descriptions in rule-tuid order, separated by
		// whitespace.
		assertTrue(summary, summary.matches("\\[1\\|type 0\\s+type 4\\s+cpu is 50\\s+empty is abnormal\\s+rows without judge are abnormal\\]"));
	}

	@Test
	public void failingJudgeSqlFailsTheCheck() throws Throwable {
		WebApp.exec("monitor", "INSERT INTO i_interface_task VALUES ('broken', 'broken', 'source', NULL)",
				rule("broken", "b0", "SELECT val FROM no_table WHERE name = 'x'", "0", null, null, null, "1", "x"));
		try {
			// When a judge SQL fails, the check throws, but it first logs result 1 with the
			// database message.
			new MonitorService().checkInterfaceStatus(null, "broken", null);
			fail("a judge SQL that fails must fail the check");
		} catch (Exception e) {
			assertTrue(log("MonitorService.checkInterfaceStatus", "broken").startsWith("[1|Table \"NO_TABLE\" not found"));
		}
	}

	@Test
	public void insertErrorLogWritesFailedWithTheError() throws Exception {
		// ${status} becomes Failed and ${comment} becomes the text, with its apostrophe doubled so
		// the statement stays valid SQL.
		new BaseService().insertErrorLog("INSERT INTO i_interface_quartz_log (tuid, method_name, result, result_desc) "
				+ "VALUES (NEXT VALUE FOR seq_i_interface_quartz_log, 'errors', '${status}', '${comment}')", "it's down");
		assertEquals(Collections.singletonList("Failed|it's down"),
				WebApp.rows("SELECT result, result_desc FROM i_interface_quartz_log WHERE method_name = 'errors'"));
	}
}
