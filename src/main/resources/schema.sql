-- The monitor database, applied by H2 on every connection (INIT=RUNSCRIPT): idempotent.
CREATE TABLE IF NOT EXISTS i_interface_task (
  tuid VARCHAR(32) PRIMARY KEY,
  task_name VARCHAR(100),
  source_name VARCHAR(50),
  quartz_expression VARCHAR(100)
);
-- Each task row as it stood before an update
CREATE TABLE IF NOT EXISTS i_interface_task_his (
  his_tuid BIGINT AUTO_INCREMENT PRIMARY KEY,
  tuid VARCHAR(32),
  task_name VARCHAR(100),
  source_name VARCHAR(50),
  quartz_expression VARCHAR(100),
  change_time TIMESTAMP
);
-- is_rs_null, judge_type and is_need_replace: see MonitorService.checkInterfaceStatus
CREATE TABLE IF NOT EXISTS i_interface_rule (
  tuid VARCHAR(32) PRIMARY KEY,
  task_tuid VARCHAR(32),
  sql_judge_script VARCHAR,
  is_rs_null VARCHAR(1),
  judge_field_name VARCHAR(50),
  judge_type VARCHAR(1),
  judge_field_value VARCHAR(100),
  is_need_replace VARCHAR(1),
  exception_desc VARCHAR
);
CREATE TABLE IF NOT EXISTS i_interface_result (
  result_tuid BIGINT AUTO_INCREMENT PRIMARY KEY,
  task_tuid VARCHAR(32),
  rule_tuid VARCHAR(32),
  result VARCHAR(1),
  result_desc VARCHAR,
  check_time TIMESTAMP
);
CREATE SEQUENCE IF NOT EXISTS seq_i_interface_quartz_log;
CREATE TABLE IF NOT EXISTS i_interface_quartz_log (
  tuid BIGINT PRIMARY KEY,
  method_name VARCHAR(100),
  task_tuid VARCHAR(32),
  start_time TIMESTAMP,
  end_time TIMESTAMP,
  result VARCHAR(10),
  result_desc VARCHAR
);
-- A task's notice settings: send_type 0-1 always, 0-2 on a normal check, 0-3 on a failed one;
-- is_sms / is_email 0 to send; receivers and user tuids separated by ';'
CREATE TABLE IF NOT EXISTS i_interface_notice (
  task_tuid VARCHAR(32) PRIMARY KEY,
  send_type VARCHAR(3),
  is_sms VARCHAR(1),
  sms_user_tuid VARCHAR,
  sms_receiver VARCHAR,
  sms_account VARCHAR(50),
  is_email VARCHAR(1),
  email_user_tuid VARCHAR,
  email_receiver VARCHAR,
  copy_user_tuid VARCHAR,
  copy_to VARCHAR,
  email_account VARCHAR(50)
);
-- dealer_code 0: one request for all receivers (EmaySDKClient); else one per receiver (SDKClient)
CREATE TABLE IF NOT EXISTS i_sms_account (
  sms_account VARCHAR(50) PRIMARY KEY,
  self_key VARCHAR(50),
  password VARCHAR(50),
  dealer_code VARCHAR(10)
);
CREATE TABLE IF NOT EXISTS i_sms_log (
  sms_tuid BIGINT AUTO_INCREMENT PRIMARY KEY,
  log_tuid VARCHAR(32),
  user_tuid VARCHAR(32),
  receiver VARCHAR(50),
  content VARCHAR,
  status VARCHAR(1),
  status_desc VARCHAR,
  send_time TIMESTAMP
);
CREATE TABLE IF NOT EXISTS i_email_account (
  account_id VARCHAR(50) PRIMARY KEY,
  smtp_server VARCHAR(100),
  smtp_port VARCHAR(10),
  username VARCHAR(100),
  password VARCHAR(100),
  display_name VARCHAR(100)
);
CREATE TABLE IF NOT EXISTS i_email_log (
  email_tuid BIGINT AUTO_INCREMENT PRIMARY KEY,
  log_tuid VARCHAR(32),
  user_tuid VARCHAR(100),
  receiver VARCHAR,
  copy_tuid VARCHAR(100),
  copy_to VARCHAR,
  content VARCHAR,
  status VARCHAR(1),
  status_desc VARCHAR,
  send_time TIMESTAMP
);
-- Workflow definitions read by OSWorkflow's JDBCWorkflowFactory
CREATE TABLE IF NOT EXISTS OS_WORKFLOWDEFS (
  WF_NAME VARCHAR(128) PRIMARY KEY,
  WF_DEFINITION VARCHAR NOT NULL
);
