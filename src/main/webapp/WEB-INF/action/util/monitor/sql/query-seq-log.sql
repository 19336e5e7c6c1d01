SELECT NEXT VALUE FOR seq_i_interface_quartz_log AS seq_log_tuid
