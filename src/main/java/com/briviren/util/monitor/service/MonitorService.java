/*
 * Runs one scheduled monitoring task and notifies people about its outcome. checkInterfaceStatus
 * first logs the run. It reads the task and its rules from the default database and runs each
 * rule's judge SQL on the task's own data source. It records one result row per rule, then passes
 * the joined outcome text and an overall pass flag to sendSMS and sendEmail. Each of those reads
 * the task's notification account, decides from send_type whether to notify, sends, and logs the
 * delivery. The three static flags are shared by all instances, while the locks are taken on the
 * instance.
 */
package com.briviren.util.monitor.service;

import com.briviren.jdbc.JDBC;
import com.briviren.util.monitor.email.SendMail;
import com.briviren.util.monitor.sms.EmaySDKClient;
import com.briviren.util.monitor.sms.SDKClient;
import com.briviren.util.monitor.tools.BaseService;

import dinamica.Db;
import dinamica.Recordset;
import dinamica.StringUtil;

import java.sql.Connection;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * 接口监测方法
 * 
 */
public class MonitorService extends BaseService {
	/**
	 * Static "finished" marker for checkInterfaceStatus, shared by every instance; it is set false
	 * on entering the locked block and back to true first thing in its finally block.
	 */
	private static Boolean IS_check_FINISH = true;

	/**
	 * Same marker for sendSMS, set false inside its locked block and reset in its finally block.
	 */
	private static Boolean IS_sms_FINISH = true;

	/**
	 * Same marker for sendEmail, set and reset the same way.
	 */
	private static Boolean IS_email_FINISH = true;

	private static Logger logger = Logger.getLogger(MonitorService.class
			.getName());

	/**
	 * 接口监测
	 * 
	 * @param toTime
	 *            未使用
	 * @param tuid
	 *            任务tuid
	 * @param fireTime
	 *            未使用
	 * **/
	public String[] checkInterfaceStatus(String toTime, String tuid,
			Date fireTime) throws Throwable {
		// 状态信息插入记录表
		String logTuid = insertQuartzLog(MonitorService.class.getSimpleName()
				+ ".checkInterfaceStatus", tuid);
		// 避免重复执行，检查之前是否执行完
		if (!IS_check_FINISH) {
			// A single one-minute wait, not a loop: after it the call goes on to the lock whether
			// or not the earlier run has finished.
			Thread.sleep(1000 * 60);
		}
		// The lock is on this instance only, so it serializes calls on the same object; being
		// reentrant, it lets the nested sendSMS and sendEmail calls enter their own synchronized
		// (this) blocks without blocking.
		synchronized (this) { // 开始标志结束标志
			// 执行标志
			IS_check_FINISH = false;
			Connection con = null;
			Connection con_ = null;
			// Loaded before the try so the finally block can fill and run it; its ${tuid} is
			// filled with the run-log tuid returned above, not the task tuid.
			String update_log = this
					.getResource("/WEB-INF/action/util/monitor/sql/update-log.sql");
			// 结果信息
			boolean total_flag = true;
			// Collects the message of every failing judge row, with tab separators; it becomes the
			// SMS body, email body and run-log description.
			String total_result_desc = "";
			Db db = null;
			try {
				// 得到单条任务对应的数据库Connection con
				con = JDBC.getConnection();
				// db on the default connection serves task, rule, result and log SQL; db_ below is
				// used only for the judge scripts.
				db = new Db(con);
				String insert_result = this
						.getResource("/WEB-INF/action/util/monitor/sql/insert-result.sql");
				// 替换SQL语句
				update_log = StringUtil.replace(update_log, "${tuid}", logTuid);
				// 查询该tuid对应的任务表获取数据源，sql_judge_script
				String sqlTask = this
						.getResource("/WEB-INF/action/util/monitor/sql/query-task.sql");
				sqlTask = StringUtil.replace(sqlTask, "${tuid}", escapeQuotes(tuid));
				Recordset rsTask = db.get(getSQL(sqlTask, null));
				// Only the first task row is read; source_name selects the configured data source
				// the judge scripts run against.
				rsTask.first();
				// 数据源
				String source_name = rsTask.getString("source_name");
				String task_name = rsTask.getString("task_name");
				// 根据数据源得到Connection con_
				con_ = JDBC.getConnection(source_name);
				Db db_ = new Db(con_);
				// 查询数据
				String sqlRule = this
						.getResource("/WEB-INF/action/util/monitor/sql/query-rule.sql");
				sqlRule = StringUtil.replace(sqlRule, "${tuid}", escapeQuotes(tuid));
				Recordset rsRule = db.get(getSQL(sqlRule, null));
				// Each rule yields exactly one result row. When the judge query returns several
				// rows, the result and description kept are those of the last row, while
				// total_result_desc collects the message of every failing row.
				while (rsRule.next()) {
					// 任务里面的结果及其信息表明
					String result = "";
					String result_desc = "";
					// 获取相关字段
					String rule_tuid = rsRule.getString("tuid");
					String sql_judge_script = rsRule
							.getString("sql_judge_script");
					String is_rs_null = rsRule.getString("is_rs_null");
					String judge_field_name = rsRule
							.getString("judge_field_name");
					String judge_type = rsRule.getString("judge_type");
					String judge_field_value = rsRule
							.getString("judge_field_value");
					String is_need_replace = rsRule
							.getString("is_need_replace");
					String exception_desc = rsRule
							.getString("exception_desc");
					// is_rs_null picks the rule's mode: with "0" an empty result is normal and
					// each returned row is compared; with "1" an empty result is itself the alarm.
					// Any other value leaves result and description empty for the inserted row.
					Recordset rsJudge = db_.get(getSQL(sql_judge_script, null));
					// 判断sql 结果是否为null 若rsJudge.getRecordCount()==0
					// 不为null 默认当做是正常的规则
					// 判断sql 结果是否为null
					if (rsJudge.getRecordCount() == 0
							&& is_rs_null.equals("0")) {
						result = "0";
						result_desc = "检测正常";
					}
					// 若开关不跳过判断步骤 判断rsJudge.getRecordCount()>0
					else if (rsJudge.getRecordCount() > 0
							&& is_rs_null.equals("0")) {
						while (rsJudge.next()) {
							// flag true means abnormal; the comparisons below clear it when the
							// row passes. If any of the three judge columns is empty, flag stays
							// true, so in this mode every returned row alarms.
							boolean flag = true;
							// 针对is_rs_null.equals("0")即不跳过判断步骤
							double judge_ = 0;
							double judge_field_value_ = 0;
							if (rsRule.getString("judge_field_name") != null
									&& !"".equals(rsRule
											.getString("judge_field_name"))
									&& rsRule.getString("judge_type") != null
									&& !"".equals(rsRule
											.getString("judge_type"))
									&& rsRule.getString("judge_field_value") != null
									&& !"".equals(rsRule
											.getString("judge_field_value"))) {
								String judge = rsJudge
										.getString(judge_field_name);

								// 0 大于<
								// 1 小于>
								// 2 等于==
								if (judge_type.equals("0")) {
									// Type "0" passes only when the configured value exceeds the
									// row's value: with judge_field_value 100, a row value of 80
									// is normal, while 100 or 120 alarms. Non-numeric text throws
									// NumberFormatException, which aborts the whole run.
									judge_ = Double.parseDouble(judge);
									judge_field_value_ = Double
											.parseDouble(judge_field_value);
									if (judge_field_value_ > judge_) {
										flag = false;
									}
								} else if (judge_type.equals("1")) {
									// Type "1" passes only when the configured value is below the
									// row's value: configured 100 with row 120 is normal; 100 or
									// 80 alarms.
									judge_ = Double.parseDouble(judge);
									judge_field_value_ = Double
											.parseDouble(judge_field_value);
									if (judge_field_value_ < judge_) {
										flag = false;
									}
								} else if (judge_type.equals("2")) {
									// Type "2" compares text, not numbers, so "1.0" and "1"
									// differ; equal text is normal.
									if (judge.equals(judge_field_value)) {
										flag = false;
									}
								} else if (judge_type.equals("3")) {
									// Type "3" passes when the configured value is greater than or
									// equal to the row's: configured 100 with row 100 is normal,
									// row 101 alarms.
									judge_ = Double.parseDouble(judge);
									judge_field_value_ = Double
											.parseDouble(judge_field_value);
									if (judge_field_value_ >= judge_) {
										flag = false;
									}
								} else if (judge_type.equals("4")) {
									// Type "4" passes when the configured value is less than or
									// equal to the row's: configured 100 with row 100 is normal,
									// row 99 alarms.
									judge_ = Double.parseDouble(judge);
									judge_field_value_ = Double
											.parseDouble(judge_field_value);
									if (judge_field_value_ <= judge_) {
										flag = false;
									}
								} else if (judge_type.equals("5")) {
									// Type "5" alarms on equal text and passes when it differs;
									// any other judge_type leaves flag true, so the row alarms.
									if (!judge.equals(judge_field_value)) {
										flag = false;
									}
								}
							}
							if (flag) {
								// is_need_replace 替代
								if (is_need_replace.equals("0")) {
									// With is_need_replace "0", the message template goes through
									// getSQL together with the current judge row; any other value
									// uses the configured text unchanged.
									result = "1";
									result_desc = this.getSQL(
											exception_desc, rsJudge);
									total_flag = false;
									total_result_desc += result_desc;
								} else {
									result = "1";
									result_desc = exception_desc;
									total_flag = false;
									total_result_desc += result_desc;
								}
							}
							else {
								result = "0";
								result_desc = "检测正常";
							}
							// A tab follows every judge row in this mode, passing or not, so
							// several rows leave runs of tabs; only the trim after the loop
							// removes those at the ends.
							total_result_desc += "\t";
						}
					} else if (rsJudge.getRecordCount() == 0
							&& is_rs_null.equals("1")) {
						// 跳过场景
						if (is_need_replace.equals("0")) {
							// An empty result in mode "1" is the alarm itself; rsJudge has no rows
							// here, so nothing from a row can fill the template.
							result = "1";
							result_desc = this.getSQL(exception_desc,
									rsJudge);
							total_flag = false;
							total_result_desc += result_desc;
						} else {
							result = "1";
							result_desc = exception_desc;
							total_flag = false;
							total_result_desc += result_desc;
						}
					}
					// rsJudge.getRecordCount()>0 跳过场景
					else if (rsJudge.getRecordCount() > 0
							&& is_rs_null.equals("1")) {
						// Same comparisons as mode "0", but without the per-row tab and with a
						// different default when the judge columns are empty.
						while (rsJudge.next()) {
							boolean flag = true;
							// 针对is_rs_null.equals("1")即跳过判断步骤
							double judge_ = 0;
							double judge_field_value_ = 0;
							if (rsRule.getString("judge_field_name") != null
									&& !"".equals(rsRule
											.getString("judge_field_name"))
									&& rsRule.getString("judge_type") != null
									&& !"".equals(rsRule
											.getString("judge_type"))
									&& rsRule.getString("judge_field_value") != null
									&& !"".equals(rsRule
											.getString("judge_field_value"))) {
								String judge = rsJudge
										.getString(judge_field_name);
								// 0 大于<
								// 1 小于>
								// 2 等于==
								if (judge_type.equals("0")) {
									judge_ = Double.parseDouble(judge);
									judge_field_value_ = Double
											.parseDouble(judge_field_value);
									if (judge_field_value_ > judge_) {
										flag = false;
									}
								} else if (judge_type.equals("1")) {
									judge_ = Double.parseDouble(judge);
									judge_field_value_ = Double
											.parseDouble(judge_field_value);
									if (judge_field_value_ < judge_) {
										flag = false;
									}
								} else if (judge_type.equals("2")) {
									if (judge.equals(judge_field_value)) {
										flag = false;
									}
								} else if (judge_type.equals("3")) {
									judge_ = Double.parseDouble(judge);
									judge_field_value_ = Double
											.parseDouble(judge_field_value);
									if (judge_field_value_ >= judge_) {
										flag = false;
									}
								} else if (judge_type.equals("4")) {
									judge_ = Double.parseDouble(judge);
									judge_field_value_ = Double
											.parseDouble(judge_field_value);
									if (judge_field_value_ <= judge_) {
										flag = false;
									}
								} else if (judge_type.equals("5")) {
									if (!judge.equals(judge_field_value)) {
										flag = false;
									}
								}
							} else {
								// Unlike mode "0", missing judge columns mark every row normal
								// here, so such a rule alarms only on an empty result.
								flag = false;
							}
							if (flag) {
								if (is_need_replace.equals("0")) {
									result = "1";
									result_desc = this.getSQL(
											exception_desc, rsJudge);
									total_flag = false;
									total_result_desc += result_desc;
								} else {
									result = "1";
									result_desc = exception_desc;
									total_flag = false;
									total_result_desc += result_desc;
								}
							}
							else {
								result = "0";
								result_desc = "检测正常";
							}
						}
					}
					// 插入
					result_desc = StringUtil.replace(result_desc, "'", "");
					String insert_result_ = StringUtil.replace(insert_result,
							"${tuid}", escapeQuotes(tuid));
					insert_result_ = StringUtil.replace(insert_result_,
							"${rule_tuid}", escapeQuotes(rule_tuid));
					insert_result_ = StringUtil.replace(insert_result_,
							"${result}", result);
					insert_result_ = StringUtil.replace(insert_result_,
							"${result_desc}", result_desc);
					// Each rule's result row is executed on the default database before the next
					// rule's judge script runs.
					db.exec(getSQL(insert_result_, null));
					// 保証結果信息
					total_result_desc += "\t";
					// Quotes are stripped from the running total on every rule so the final text
					// can be pasted into the log and notification SQL.
					total_result_desc = StringUtil.replace(total_result_desc,
							"'", "");
				}
				// After trimming, text made only of tabs means no row failed: two passing rules
				// leave only tabs, which trim to "" and become the task name plus the
				// normal-status text.
				if (total_result_desc == null) {
					total_result_desc = task_name + ":检测正常";
				} else {
					total_result_desc = total_result_desc.trim();
					if ("".equals(total_result_desc)) {
						total_result_desc = task_name + ":检测正常";
					}
				}
				// Notifications go out only after every rule is recorded, SMS before email. An
				// exception from either reaches the catch below, which marks the run failed even
				// though the rule rows were already executed.
				total_result_desc = StringUtil.replace(total_result_desc, "'",
						"");
				// 短信发送信息
				sendSMS(tuid, total_flag, total_result_desc, logTuid);
				// 邮件发送信息
				sendEmail(tuid, total_flag, total_result_desc, logTuid,
						task_name);
				return new String[] { "success", "" };
			} catch (Throwable e) {
				// 存在异常
				total_flag = false;
				// On failure the exception message replaces the collected text, and its quotes are
				// doubled for the log update in finally; total_flag false makes that update record
				// result "1".
				total_result_desc = e.getMessage();
				total_result_desc = StringUtil.replace(total_result_desc, "'",
						"''");
				logger.error(e);
				e.printStackTrace();
				throw new Exception(e.getMessage(), e);
			} finally {
				// Cleared first in finally, so the marker resets even when the log update or the
				// close below throws.
				IS_check_FINISH = true;
				// 更新日志状态
				try {
					// Run-log result is "0" only when every rule passed and nothing threw, "1"
					// otherwise. If db was never created, the update fails inside this try and is
					// only logged.
					String result = "";
					if (total_flag) {
						result = "0";
					} else {
						result = "1";
					}
					// 状态信息表替代变量
					update_log = StringUtil.replace(update_log, "${result}",
							result);
					update_log = StringUtil.replace(update_log,
							"${result_desc}", total_result_desc);
					db.exec(getSQL(update_log, null));
				} catch (Throwable e) {
					logger.error(e);
				} finally {
					// Both connections are closed whether the run succeeded or failed; an
					// exception while closing the first skips closing the second.
					try {
						if (con != null) {
							con.close();
						}
						if (con_ != null) {
							con_.close();
						}
					} catch (Throwable e) {
						logger.error(e);
					}
				}
			}
		}
	}

	/**
	 * 短信发送方法
	 * 
	 * @param tuid
	 *            ,total_flag,total_result_desc,seq_log_tuid
	 * @return String
	 * @throws Exception
	 **/
	public String sendSMS(String tuid, boolean total_flag,
			String total_result_desc, String seq_log_tuid) throws Exception {
		// 避免重复执行，检查之前是否执行完
		if (!IS_sms_FINISH) {
			// Same one-time one-minute wait as in checkInterfaceStatus.
			Thread.sleep(1000 * 60);
		}

		synchronized (this) { // 开始标志结束标志
			// 执行标志
			IS_sms_FINISH = false;
			Connection con = null;
			// These count send calls: in batch mode one call covers all receivers, so each count
			// moves by at most one.
			int sucTotal = 0;
			int failTotal = 0;
			String sms_result = "";
			String sms_resultDesc = "";
			try {
				// 得到数据库Connection con
				con = JDBC.getConnection();
				Db db = new Db(con);
				String query_insert_sms = this
						.getResource("/WEB-INF/action/util/monitor/sql/insert_sms.sql");
				// 查询该tuid对应的账户信息
				String query_Account_tuid = this
						.getResource("/WEB-INF/action/util/monitor/sql/query_account_tuid.sql");
				query_Account_tuid = StringUtil.replace(query_Account_tuid,
						"${tuid}", escapeQuotes(tuid));
				Recordset rsAccount = db
						.get(getSQL(query_Account_tuid, null));
				// Only the first account row for the task is used.
				rsAccount.first();
				// 返回数据
				String send_type = rsAccount.getString("send_type");
				String is_sms = rsAccount.getString("is_sms");
				String sms_user_tuid = rsAccount.getString("sms_user_tuid");
				String sms_receiver = rsAccount.getString("sms_receiver");
				String sms_account = rsAccount.getString("sms_account");
				String self_key = rsAccount.getString("self_key");
				String password = rsAccount.getString("password");

				String dealer_code = rsAccount.getString("dealer_code");
				// SMS goes out only when receivers, user tuids and account are set, is_sms is "0",
				// and send_type allows it: "0-1" always, "0-2" only when every rule passed, "0-3"
				// only when something failed. For example, "0-3" with total_flag true sends
				// nothing.
				if (!"".equals(sms_receiver)
						&& sms_receiver != null
						&& !"".equals(sms_user_tuid)
						&& sms_user_tuid != null
						&& !"".equals(sms_account)
						&& sms_account != null
						&& is_sms.equals("0")
						&& ((send_type.equals("0-2") && total_flag)
								|| (send_type.equals("0-3") && !total_flag) || send_type
									.equals("0-1"))) {
					// 根据分号切分字符，成为数组
					String[] receiver = sms_receiver.split(";");
					// 根据分号切分字符，成为数组
					String[] user_tuid = sms_user_tuid.split(";");
					// 一次发送给全部接收者
					if (dealer_code.equals("0")) {
						// Receivers and user tuids pair by position after splitting on ";", so the
						// user list needs at least as many entries as the receivers. In this batch
						// mode, three receivers and one successful call give sucTotal 1 but three
						// log rows, all with status "1".
						EmaySDKClient emayClient = new EmaySDKClient(
								sms_account, self_key, password);
						String _result = emayClient.sendSMS(receiver,
								total_result_desc);
						if ("SUCCESS".equalsIgnoreCase(_result)) {
							sms_result = "1";
							sms_resultDesc = "短信发送成功!";
							sucTotal++;
						} else {
							sms_result = "2";
							sms_resultDesc = _result;
							failTotal++;
						}
						for (int i = 0; i < receiver.length; i++) {
							String query_insert_sms_ = StringUtil.replace(
									query_insert_sms, "${log_tuid}",
									escapeQuotes(seq_log_tuid));
							query_insert_sms_ = StringUtil.replace(
									query_insert_sms_, "${user_tuid}",
									escapeQuotes(user_tuid[i]));
							query_insert_sms_ = StringUtil.replace(
									query_insert_sms_, "${receiver}",
									escapeQuotes(receiver[i]));
							query_insert_sms_ = StringUtil.replace(
									query_insert_sms_, "${content}",
									escapeQuotes(total_result_desc));
							query_insert_sms_ = StringUtil.replace(
									query_insert_sms_, "${status}", sms_result);
							query_insert_sms_ = StringUtil.replace(
									query_insert_sms_, "${status_desc}",
									escapeQuotes(sms_resultDesc));
							db.exec(getSQL(query_insert_sms_, null));
						}
						// 逐个接收者发送
					} else {
						// Any other dealer_code sends one message per receiver, so each receiver
						// gets its own status, count and log row.
						SDKClient client = new SDKClient(sms_account, self_key,
								password);
						for (int i = 0; i < receiver.length; i++) {
							String[] _result = client.sendSMS(receiver[i],
									total_result_desc, 3);
							// Only the first element of the returned array decides success; any
							// other text is stored as the failure description.
							if ("SUCCESS".equalsIgnoreCase(_result[0])) {
								sms_result = "1";
								sms_resultDesc = "短信发送成功!";
								sucTotal++;
							} else {
								sms_result = "2";
								sms_resultDesc = _result[0];
								failTotal++;
							}
							String query_insert_sms_ = StringUtil.replace(
									query_insert_sms, "${log_tuid}",
									escapeQuotes(seq_log_tuid));
							query_insert_sms_ = StringUtil.replace(
									query_insert_sms_, "${user_tuid}",
									escapeQuotes(user_tuid[i]));
							query_insert_sms_ = StringUtil.replace(
									query_insert_sms_, "${receiver}",
									escapeQuotes(receiver[i]));
							query_insert_sms_ = StringUtil.replace(
									query_insert_sms_, "${content}",
									escapeQuotes(total_result_desc));
							query_insert_sms_ = StringUtil.replace(
									query_insert_sms_, "${status}", sms_result);
							query_insert_sms_ = StringUtil.replace(
									query_insert_sms_, "${status_desc}",
									escapeQuotes(sms_resultDesc));
							db.exec(getSQL(query_insert_sms_, null));
						}
					}
				}
				// Summary of the counts; when the conditions above are not met nothing is sent or
				// logged and both counts are 0.
				return "短信发送成功" + sucTotal + "条，发送失败" + failTotal + "条";
			} catch (Throwable e) {
				logger.error(e);
				e.printStackTrace();
				throw new Exception(e.getMessage(), e);
			} finally {
				// Reset in finally so a failed send does not leave the marker false.
				IS_sms_FINISH = true;
				try {
					if (con != null) {
						con.close();
					}
				} catch (Throwable e) {
					logger.error(e);
				}
			}
		}
	}

	/**
	 * 邮件发送方法
	 * 
	 * @param tuid
	 *            ,total_flag,total_result_desc,seq_log_tuid,task_name
	 * @return String
	 * @throws Exception
	 **/
	public String sendEmail(String tuid, boolean total_flag,
			String total_result_desc, String seq_log_tuid, String task_name)
			throws Exception {
		// 避免重复执行，检查之前是否执行完
		if (!IS_email_FINISH) {
			// Same one-time one-minute wait as the other two methods.
			Thread.sleep(1000 * 60);
		}

		synchronized (this) { // 开始标志结束标志
			// 执行标志
			IS_email_FINISH = false;
			Connection con = null;
			int sucTotal = 0;
			int failTotal = 0;
			try {
				// 得到数据库Connection con
				con = JDBC.getConnection();
				Db db = new Db(con);

				String query_insert_email = this
						.getResource("/WEB-INF/action/util/monitor/sql/insert_email.sql");
				String query_email = this
						.getResource("/WEB-INF/action/util/monitor/sql/query-email-account.sql");

				// 查询该tuid对应的账户信息
				String query_Account_tuid = this
						.getResource("/WEB-INF/action/util/monitor/sql/query_account_tuid.sql");
				query_Account_tuid = StringUtil.replace(query_Account_tuid,
						"${tuid}", escapeQuotes(tuid));
				Recordset rsAccount = db
						.get(getSQL(query_Account_tuid, null));
				rsAccount.first();
				// 返回数据
				String send_type = rsAccount.getString("send_type");
				String is_email = rsAccount.getString("is_email");
				String email_user_tuid = rsAccount.getString("email_user_tuid");
				String email_receiver = rsAccount.getString("email_receiver");
				String copy_user_tuid = rsAccount.getString("copy_user_tuid");
				String copy_to = rsAccount.getString("copy_to");
				String email_account = rsAccount.getString("email_account");
				// Same send_type rule as sendSMS; copy_to and copy_user_tuid are not checked and
				// are passed on as read.
				if (is_email.equals("0")
						&& !"".equals(email_account)
						&& email_account != null
						&& email_receiver != null
						&& email_receiver.length() > 0
						&& ((send_type.equals("0-2") && total_flag)
								|| (send_type.equals("0-3") && !total_flag) || send_type
									.equals("0-1"))) {
					// 根据account_id参数查询数据库初始化邮件对象SendMail
					query_email = StringUtil.replace(query_email,
							"${account_id}", escapeQuotes(email_account));
					// SMTP settings come from a second lookup keyed by email_account, and only its
					// first row is used.
					Recordset rsAccount_email = db.get(getSQL(query_email, null));
					rsAccount_email.first();
					SendMail sendMail = new SendMail(
							rsAccount_email.getString("smtp_server"));
					sendMail.setNamePass(
							rsAccount_email.getString("username"),
							rsAccount_email.getString("password"));
					sendMail.setSmtpPort(rsAccount_email.getString("smtp_port"));
					sendMail.setFrom(rsAccount_email.getString("display_name"));
					// 接收者
					sendMail.setTo(email_receiver);
					sendMail.setCopyTo(copy_to);
					sendMail.setSubject(task_name);
					sendMail.setBody(total_result_desc);
					// 是否需要验证
					sendMail.setNeedAuth(true);

					// One message goes to all receivers and copies, so at most one of sucTotal and
					// failTotal becomes 1. Success records status "1" with an empty description;
					// failure records "2" with "error".
					boolean result = sendMail.sendout();

					String status = "";
					String resultDesc = "";
					if (result) {
						status = "1";
						resultDesc = "";
						sucTotal++;
					} else {
						status = "2";
						resultDesc = "error";
						failTotal++;
					}
					// Placeholders are filled directly in the loaded template, giving one delivery
					// log row per call; status and status_desc are constants, so they are not
					// escaped.
					query_insert_email = StringUtil.replace(query_insert_email,
							"${log_tuid}", escapeQuotes(seq_log_tuid));
					query_insert_email = StringUtil.replace(query_insert_email,
							"${user_tuid}", escapeQuotes(email_user_tuid));
					query_insert_email = StringUtil.replace(query_insert_email,
							"${receiver}", escapeQuotes(email_receiver));
					query_insert_email = StringUtil.replace(query_insert_email,
							"${copy_tuid}", escapeQuotes(copy_user_tuid));
					query_insert_email = StringUtil.replace(query_insert_email,
							"${copy_to}", escapeQuotes(copy_to));
					query_insert_email = StringUtil.replace(query_insert_email,
							"${content}", escapeQuotes(total_result_desc));
					query_insert_email = StringUtil.replace(query_insert_email,
							"${status}", status);
					query_insert_email = StringUtil.replace(query_insert_email,
							"${status_desc}", resultDesc);

					db.exec(getSQL(query_insert_email, null));
				}
				// When sending is not allowed, nothing is logged and both counts are 0.
				return "邮件发送成功" + sucTotal + "封，发送失败" + failTotal + "封";
			} catch (Throwable e) {
				logger.error(e);
				e.printStackTrace();
				throw new Exception(e.getMessage(), e);
			} finally {
				// Reset in finally so later callers on the same class are not delayed by a failed
				// send.
				IS_email_FINISH = true;
				try {
					if (con != null) {
						con.close();
					}
				} catch (Throwable e) {
					logger.error(e);
				}
			}
		}
	}
}
