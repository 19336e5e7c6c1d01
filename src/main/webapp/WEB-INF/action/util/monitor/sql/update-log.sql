UPDATE i_interface_quartz_log SET end_time = CURRENT_TIMESTAMP, result = '${result}', result_desc = '${result_desc}'
WHERE tuid = '${tuid}'
