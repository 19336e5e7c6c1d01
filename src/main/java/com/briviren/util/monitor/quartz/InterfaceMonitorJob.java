/*
 * Quartz job that runs one interface status check and records the run in a quartz log. The check
 * id comes from the job detail's description, which JobConsoleService sets to the row's tuid. A
 * log row is inserted first, and the finally block then updates it with the result and
 * description, whether the check returns or throws.
 */
package com.briviren.util.monitor.quartz;

import com.briviren.util.monitor.service.MonitorService;
import com.briviren.util.monitor.tools.BaseService;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class InterfaceMonitorJob implements Job {

	private static Logger logger = Logger.getLogger(InterfaceMonitorJob.class
			.getName());

	@Override
	public void execute(JobExecutionContext context)
			throws JobExecutionException {
		BaseService logService = new BaseService();
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		// The scheduled fire time is passed to the check, while toTime below is the actual current
		// time.
		Date fireTime = context.getScheduledFireTime();
		String tuid = context.getJobDetail().getDescription();
		// Stays empty if insertQuartzLog throws, and the finally block then updates using that
		// empty id.
		String logTuid = "";
		String result = "";
		String resultDesc = "";
		
		try {
			logTuid = logService.insertQuartzLog(context.getJobDetail().getKey()
					.getName(), tuid);
			
			String toTime = dateFormat.format(new Date());
			MonitorService service = new MonitorService();
			String[] serviceResult = service.checkInterfaceStatus(toTime, tuid, fireTime);
			// The first two array entries become result and description; null entries become empty
			// strings.
			result = null == serviceResult[0] ? "" : serviceResult[0];
			resultDesc = null == serviceResult[1] ? "" : serviceResult[1];
			
		} catch (Throwable e) {
			// Any throwable, including one from the log insert, is recorded as result 1 with its
			// message.
			result = "1";
			// updateQuartzLog doubles the single quotes.
			resultDesc = e.getMessage();			
			logger.error(e);
			e.printStackTrace();
		} finally {
			try {
				logService.updateQuartzLog(logTuid, result, resultDesc);
			} catch (Exception e) {
				logger.error(e.getMessage());
				e.printStackTrace();
			}
		}				
	}

}
