INSERT INTO i_interface_result (task_tuid, rule_tuid, result, result_desc, check_time)
VALUES ('${tuid}', '${rule_tuid}', '${result}', '${result_desc}', CURRENT_TIMESTAMP)
