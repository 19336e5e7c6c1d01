/*
 * Runs SQL built from the insert.sql template and the request fields, commits it, has
 * JobConsoleService reload its jobs, then hands over to the base service.
 */
package com.briviren.util.monitor.task;

import com.briviren.jdbc.JDBC;
import com.briviren.util.monitor.quartz.JobConsoleService;

import dinamica.Db;
import dinamica.GenericTransaction;
import dinamica.Recordset;

import java.sql.Connection;

public class InsertTask extends GenericTransaction{
	
	@Override
	public int service(Recordset inputParams) throws Throwable {

		Db db = null;
		Connection con = null;
		
		try {
			String tasksql = getSQL(getResource("insert.sql"), inputParams);
			con = JDBC.getConnection();
			db = new Db(con);
			// With autocommit off, the insert takes effect only at the commit below, which comes
			// before the job reload.
			con.setAutoCommit(false);
			
			db.exec(tasksql);
			db.commit();
			
			new JobConsoleService().loadJobs();
		} catch(Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if (con != null)
					con.close();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		
		return super.service(inputParams);
	}
}
