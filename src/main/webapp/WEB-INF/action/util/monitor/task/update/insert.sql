INSERT INTO i_interface_task_his (tuid, task_name, source_name, quartz_expression, change_time)
SELECT tuid, task_name, source_name, quartz_expression, CURRENT_TIMESTAMP FROM i_interface_task WHERE tuid = ${fld:tuid}
