SELECT tuid, sql_judge_script, is_rs_null, judge_field_name, judge_type, judge_field_value, is_need_replace, exception_desc
FROM i_interface_rule WHERE task_tuid = '${tuid}' ORDER BY tuid
