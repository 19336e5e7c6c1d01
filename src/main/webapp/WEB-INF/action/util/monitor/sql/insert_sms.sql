INSERT INTO i_sms_log (log_tuid, user_tuid, receiver, content, status, status_desc, send_time)
VALUES ('${log_tuid}', '${user_tuid}', '${receiver}', '${content}', '${status}', '${status_desc}', CURRENT_TIMESTAMP)
