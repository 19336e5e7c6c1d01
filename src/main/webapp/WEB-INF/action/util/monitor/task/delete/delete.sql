DELETE FROM i_interface_task WHERE tuid = ${fld:tuid}
