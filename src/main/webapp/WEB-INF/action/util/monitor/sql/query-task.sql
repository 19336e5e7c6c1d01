SELECT task_name, source_name FROM i_interface_task WHERE tuid = '${tuid}'
