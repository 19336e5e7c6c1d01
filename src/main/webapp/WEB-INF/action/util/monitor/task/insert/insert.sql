INSERT INTO i_interface_task (tuid, task_name, source_name, quartz_expression)
VALUES (${fld:tuid}, ${fld:task_name}, ${fld:source_name}, ${fld:quartz_expression})
