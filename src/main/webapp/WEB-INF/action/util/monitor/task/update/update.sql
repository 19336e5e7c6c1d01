UPDATE i_interface_task SET task_name = ${fld:task_name}, source_name = ${fld:source_name},
  quartz_expression = ${fld:quartz_expression}
WHERE tuid = ${fld:tuid}
