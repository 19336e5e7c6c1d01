/*
 * Drives the task actions over HTTP and checks both the i_interface_task table and the Quartz
 * scheduler. Insert stores a task and schedules it only when it has a cron expression. Update
 * copies the old row to the history table, and a failure rolls back both the copy and the change.
 * Delete removes the task and its job. NEVER is a valid expression whose only fire time lies far
 * ahead, so tasks are scheduled without running during the tests.
 */
package com.briviren.util.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.impl.StdSchedulerFactory;

import com.briviren.WebApp;

public class TaskActionsTest {
	private static final String NEVER = "0 0 0 1 1 ? 2099";

	@BeforeClass
	public static void start() throws Exception {
		WebApp.start();
	}

	private static boolean scheduled(String tuid) throws Exception {
		// The job is looked up under the key the app gives check jobs, job_check_ plus the task
		// tuid, in group_monitor.
		Scheduler scheduler = new StdSchedulerFactory().getScheduler();
		return scheduler.checkExists(new JobKey("job_check_" + tuid, "group_monitor"));
	}

	private static String lastReload() throws Exception {
		// The row with the highest tuid is taken as the latest reload log.
		return WebApp.rows("SELECT result, result_desc FROM i_interface_quartz_log "
				+ "WHERE method_name = 'JobConsoleService.loadJobs' ORDER BY tuid DESC LIMIT 1").get(0);
	}

	@Test
	public void insertStoresTaskAndSchedulesOnlyTasksWithAnExpression() throws Exception {
		// Other test classes share this database, so tasks already scheduled are counted; the
		// reload after the insert should report that count plus ins1.
		int before = WebApp.rows("SELECT tuid FROM i_interface_task WHERE quartz_expression IS NOT NULL").size();
		assertEquals("0", WebApp.post("util/monitor/task/insert", "tuid", "ins1", "task_name", "orders",
				"source_name", "source", "quartz_expression", NEVER)[1]);
		assertEquals("0", WebApp.post("util/monitor/task/insert", "tuid", "ins2", "task_name", "no schedule",
				"source_name", "source", "quartz_expression", "")[1]);
		assertEquals(Arrays.asList("ins1|orders|source|" + NEVER, "ins2|no schedule|source|null"),
				WebApp.rows("SELECT * FROM i_interface_task WHERE tuid LIKE 'ins%' ORDER BY tuid"));
		assertTrue(scheduled("ins1"));
		assertFalse(scheduled("ins2"));
		assertEquals("success|本次共重新加载" + (before + 1) + "个Job.", lastReload());
	}

	@Test
	public void updateKeepsHistoryAndChangesTask() throws Exception {
		WebApp.post("util/monitor/task/insert", "tuid", "upd1", "task_name", "old", "source_name", "source",
				"quartz_expression", NEVER);
		assertEquals("200", WebApp.post("util/monitor/task/update", "tuid", "upd1", "task_name", "new",
				"source_name", "source", "quartz_expression", "")[0]);
		assertEquals(Collections.singletonList("upd1|new|null"),
				WebApp.rows("SELECT tuid, task_name, quartz_expression FROM i_interface_task WHERE tuid = 'upd1'"));
		assertEquals(Collections.singletonList("old|" + NEVER),
				WebApp.rows("SELECT task_name, quartz_expression FROM i_interface_task_his WHERE tuid = 'upd1'"));
		assertFalse(scheduled("upd1"));
	}

	@Test
	public void failedUpdateRollsBackHistoryAndChange() throws Exception {
		WebApp.post("util/monitor/task/insert", "tuid", "upd2", "task_name", "kept", "source_name", "source",
				"quartz_expression", NEVER);
		char[] tooLong = new char[101];
		Arrays.fill(tooLong, 'x');
		// The database refuses 101 characters, so the update answers 500 and must leave neither a
		// history row nor a changed task.
		assertEquals("500", WebApp.post("util/monitor/task/update", "tuid", "upd2", "task_name", new String(tooLong),
				"source_name", "other", "quartz_expression", NEVER)[0]);
		assertEquals(Collections.singletonList("kept|source"),
				WebApp.rows("SELECT task_name, source_name FROM i_interface_task WHERE tuid = 'upd2'"));
		assertEquals(Collections.emptyList(), WebApp.rows("SELECT * FROM i_interface_task_his WHERE tuid = 'upd2'"));
	}

	@Test
	public void deleteRemovesTaskAndItsJob() throws Exception {
		WebApp.post("util/monitor/task/insert", "tuid", "del1", "task_name", "gone", "source_name", "source",
				"quartz_expression", NEVER);
		assertTrue(scheduled("del1"));
		// Element 1 is the body, which holds the code the action returned.
		assertEquals("0", WebApp.post("util/monitor/task/delete", "tuid", "del1")[1]);
		assertEquals(Collections.emptyList(), WebApp.rows("SELECT * FROM i_interface_task WHERE tuid = 'del1'"));
		assertFalse(scheduled("del1"));
	}
}
