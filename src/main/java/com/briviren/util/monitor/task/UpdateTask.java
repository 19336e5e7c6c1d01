/*
 * Runs the insert.sql template and then update.sql in one transaction and commits. It then has
 * JobConsoleService reload its jobs and continues the base service. On an exception it rolls back
 * and rethrows.
 */
package com.briviren.util.monitor.task;

import com.briviren.jdbc.JDBC;
import com.briviren.util.monitor.quartz.JobConsoleService;

import dinamica.Db;
import dinamica.GenericTransaction;
import dinamica.Recordset;

import java.sql.Connection;

public class UpdateTask extends GenericTransaction{
	
	@Override
	public int service(Recordset inputParams) throws Throwable {

		Db db = null;
		Connection con = null;
		
		try {
			String tasksql = getSQL(getResource("insert.sql"), inputParams);
			con = JDBC.getConnection();
			db = new Db(con);
			con.setAutoCommit(false);
			
			db.exec(tasksql);
			
			String updatetasks = getSQL(getResource("update.sql"), inputParams);
			db.exec(updatetasks);
			con.commit();
			
			new JobConsoleService().loadJobs();
			
		} catch(Exception e) {
			e.printStackTrace();
			// db is null only when the failure came before the Db was created, such as while
			// building the template or getting a connection.
			if (db != null)
				db.rollback();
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
