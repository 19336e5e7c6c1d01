INSERT INTO i_email_log (log_tuid, user_tuid, receiver, copy_tuid, copy_to, content, status, status_desc, send_time)
VALUES ('${log_tuid}', '${user_tuid}', '${receiver}', '${copy_tuid}', '${copy_to}', '${content}', '${status}', '${status_desc}', CURRENT_TIMESTAMP)
