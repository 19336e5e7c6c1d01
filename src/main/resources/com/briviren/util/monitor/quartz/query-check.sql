SELECT tuid, quartz_expression FROM i_interface_task ORDER BY tuid
