/*
 * Rebuilds the Quartz schedule of interface checks from the database. loadJobs clears existing
 * jobs, reads rows through getRecordset, and schedules one InterfaceMonitorJob per row that has a
 * cron expression, passing the row's tuid as the job description. The reload is logged like a job
 * run, with a row inserted first and updated in finally.
 */
package com.briviren.util.monitor.quartz;

import com.briviren.jdbc.JDBC;
import com.briviren.util.monitor.tools.BaseService;

import dinamica.Db;
import dinamica.Recordset;

import java.sql.Connection;

import org.apache.log4j.Logger;
import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerFactory;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;

public class JobConsoleService extends BaseService
{
	private static Logger logger = Logger.getLogger(JobConsoleService.class.getName());
	
    public void loadJobs() throws Throwable
    {
    	String logTuid = "";
    	String result = "";
    	String resultDesc = "";
        try {
        	
        	logTuid = super.insertQuartzLog(JobConsoleService.class
					.getSimpleName()
					+ ".loadJobs", "");
    		
	        SchedulerFactory schedulerFactory = new StdSchedulerFactory();
	        Scheduler scheduler = schedulerFactory.getScheduler();
	
	        // Standby stops triggers from firing while the job set is replaced; start below
	        // resumes.
	        if (scheduler.isStarted())
	        {
	            scheduler.standby();
	            scheduler.clear();
	        }
	
	        // Also clears a scheduler that was never started, but leaves a shut-down one alone.
	        if (!scheduler.isShutdown() && !scheduler.isStarted())
	        {
	            scheduler.clear();
	        }
	
	        Recordset rsCheck = this.getRecordset("query-check.sql");
	
	        int loadedCount = 0;
	
	        while (rsCheck.next())
	        {
	            String ituid = rsCheck.getString("tuid");
	            // Names come from the tuid, so each row gets its own job and trigger in the one
	            // group; a repeated tuid makes scheduleJob fail.
	            String jobNameCheck = "job_check_" + ituid;
	            String groupNameCheck = "group_monitor";
	            String cronNameCheck = "cron_check_" + ituid;
	
	            String cronExpCheck = rsCheck.getString("quartz_expression");
	            
	            // Rows with a null expression are skipped and not counted; an invalid expression
	            // throws and aborts the reload.
	            if (null != cronExpCheck) {
		            JobDetail jobDetailCheck = JobBuilder.newJob(InterfaceMonitorJob.class)
		                .withIdentity(jobNameCheck, groupNameCheck)
		                .withDescription(ituid).build();
		
		            CronTrigger cronTriggerCheck = TriggerBuilder
		                .newTrigger()
		                .withIdentity(cronNameCheck, groupNameCheck)
		                .withSchedule(
		                    CronScheduleBuilder
		                        .cronSchedule(cronExpCheck)).build();
	
		            scheduler.scheduleJob(jobDetailCheck, cronTriggerCheck);
		            loadedCount++;
	            }
	        }
	
	        // Starts when the query returned any row, even if all were skipped; with no rows, a
	        // scheduler on standby stays there.
	        if (rsCheck.getRecordCount() > 0) {
	        	scheduler.start();
	        }
	        result = "success";
	        resultDesc = "本次共重新加载" + loadedCount + "个Job.";
        } catch (Throwable e) {
        	result = "error";
        	resultDesc = e.getMessage();
        	logger.error(e);
        	throw new Throwable(e.getMessage());
        } finally {
	        try {
	        	super.updateQuartzLog(logTuid, result, resultDesc);
			} catch (Exception e) {
				logger.error(e.getMessage());
				e.printStackTrace();
			}
    	}
    }    
    
	/**
	 * Runs the SQL from a local resource, after getSQL with null parameters, and closes the
	 * connection before the caller reads the rows.
	 */
	Recordset getRecordset(String path) throws Throwable {
		Connection con = null;				
		try {
			con = JDBC.getConnection();
			Db db = new Db(con);
			String sql = getLocalResource(path);
			return db.get(getSQL(sql, null));
		} catch (Throwable ex) {
			logger.error(ex.getMessage(), ex);
			throw new Throwable(ex.getMessage(), ex);
		} finally {
			try {
				if (null != con) {
					con.close();
				}
			} catch (Throwable e) {
				logger.error(e);
			}
		}
	}
	
}
