INSERT INTO i_interface_quartz_log (tuid, method_name, task_tuid, start_time)
VALUES ('${tuid}', '${method_name}', '${task_tuid}', CURRENT_TIMESTAMP)
