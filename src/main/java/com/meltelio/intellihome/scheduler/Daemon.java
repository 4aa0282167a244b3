/*
 * Runs database-defined jobs on a background daemon thread for the life of the web application.
 * When the context starts, the thread loads every row of the jobs table into a map keyed by job
 * name and runs the jobs with negative IDs once. It then wakes every minute and runs each
 * positive-ID job that shouldRun reports as due; a job with ID 0 never runs. The job set is read
 * only at startup, while each job's active flag is re-read on every check. Stopping the context
 * interrupts the thread, and run returns when that interrupt reaches the sleep.
 */
package com.meltelio.intellihome.scheduler;

import com.meltelio.intellihome.helpers.DatabaseHelper;

import java.sql.ResultSet;
import java.util.Date;
import java.util.Hashtable;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.log4j.Logger;

public class Daemon implements ServletContextListener, Runnable {
	private static Logger LOG = Logger.getLogger(Daemon.class);
	private Thread t;
	// 1 minute interval
	private static int LOOP_INTERVAL = 60000; 
	private ServletContext sc;
	private Hashtable<String, Job> jobs; 

	public void contextInitialized(ServletContextEvent context) {
		LOG.info(">>>>>> STARTING SCHEDULER DAEMON >>>>>>");
		
		this.sc = context.getServletContext();

		this.t = new Thread(this);

		// Make sure JVM terminates the thread
		// in case it isn’t done by the web-app
		t.setDaemon(true);

		t.start();
	}

	public void contextDestroyed(ServletContextEvent event) {
		LOG.info("<<<<<< STOPPING SCHEDULER DAEMON <<<<<<");
		t.interrupt();
	}

	@Override
	public void run() {

		// Run forever loop
		try {
			loadJobs();

			// Run the startup jobs (negative IDs) once
			for (String jobName : jobs.keySet()){
				Job tempJob = jobs.get(jobName);
				if (tempJob.getID() < 0) {					 
					tempJob.runJob();
				}
			}
			
			while (true) {
				// Sleeping first means periodic jobs are first checked a minute after startup, and
				// an interrupt during the sleep throws InterruptedException, which ends run.
				Thread.sleep(LOOP_INTERVAL);

				// Loop through the job list
				for (String jobName : jobs.keySet()){
					Job tempJob = jobs.get(jobName);
					// Negative IDs were handled in the startup pass, and an ID of 0 matches
					// neither pass.
					if ((tempJob.getID() > 0) && (shouldRun(tempJob))) {					 
						tempJob.runJob();
					}
				}
			}

		} catch (InterruptedException e) {
			return;
		}

	}


	public void loadJobs() {
		LOG.debug("Loading job list");
		this.jobs = new Hashtable<String, Job>();

		DatabaseHelper db = new DatabaseHelper();
		db.Connect();
		String sql = "SELECT * FROM jobs order by id;";
		ResultSet rs = db.Select(sql);
		try {
			while (rs.next()) {
				Job tempJob = new Job();
				String jobName = rs.getString("name");
				tempJob.setID(rs.getInt("id"));
				tempJob.setActive(rs.getInt("active"));
				tempJob.setName(jobName);
				tempJob.setServletContext(sc);
				tempJob.setClassName(rs.getString("className"));
				tempJob.setClassMethod(rs.getString("classMethod"));
				tempJob.setStartTime(rs.getTimestamp("startTime"));
				tempJob.setInterval(rs.getInt("interval"));
				try { // could be null; assume it's not until proven otherwise
					tempJob.setLastRun(rs.getTimestamp("lastRun"));
				} catch (Exception ex) { }
				tempJob.setLastRunMessage(rs.getString("lastRunMessage"));

				// instantiate the class
				tempJob.instantiateClass();

				// A later row with the same name replaces an earlier one, and rows arrive in id
				// order, so the highest id wins.
				jobs.put(jobName,tempJob);
			}
			rs.getStatement().close();
		} catch (Exception ex) {
			LOG.error("Exception loading job list: " + ex.getMessage(), ex);
		}

		db.Close();
	}

	/**
	 * Refreshes the job's active flag from its row, keeping the cached flag if the lookup fails,
	 * then compares lastRun plus interval minutes with now. Example: lastRun 10:00 with interval
	 * 15 is due at the first check strictly after 10:15. A missing lastRun counts as 0 ms, so an
	 * active job that never ran is due at once for any ordinary interval.
	 */
	public boolean shouldRun(Job job) {
		Date now=new Date();
		long nowInMillis = now.getTime();
		long lastRunInMillis = 0;

		// check if active attribute has changed in DB
		DatabaseHelper db = new DatabaseHelper();
		db.Connect();
		String sql = "SELECT active FROM jobs where id=" + job.getID() + ";";
		ResultSet rs = db.Select(sql);
		try {
			while (rs.next()) {
				int dbValue = rs.getInt("active");
				int jobValue = job.getActive();
				if (dbValue != jobValue) {
					job.setActive(dbValue);
					LOG.info("Toggling job state for job " + job.getName() + " to " + job.getActive());
				}
			}
			rs.getStatement().close();
		} catch (Exception ex) {
			LOG.error("Exception checking DB if job " + job.getID() + " should run: " + ex.getMessage(), ex);
		}

		// don't check date if it's not active
		if (job.getActive() == 0) {
			return false;
		}

		// check the date
		if (job.getLastRun() != null) {
			lastRunInMillis=job.getLastRun().getTime();
		}

		// lastRun time + interval
		if ((lastRunInMillis + (job.getInterval() * 60 * 1000)) < nowInMillis) {
			return true;
		} else {
			return false;
		}
	}
}
