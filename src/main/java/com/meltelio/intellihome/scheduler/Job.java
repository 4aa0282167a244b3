package com.meltelio.intellihome.scheduler;

import com.meltelio.intellihome.helpers.DatabaseConnPooler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.PreparedStatement;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.ServletContext;

import org.apache.log4j.Logger;

/**
 * One row of the jobs table: a class and a no-argument method returning a status String, run every
 * interval minutes by the Daemon.
 */
public class Job {
	private static Logger LOG = Logger.getLogger(Job.class);

	private int ID;
	private int active;
	private String name;
	private ServletContext servletContext;
	private String className;
	private String classMethod;
	private Date startTime;
	private int interval;
	private Date lastRun;
	private String lastRunMessage;
	private Object instance;

	/**
	 * Makes the instance of className, handing it the servlet context where it has
	 * setServletContext(ServletContext). On failure the instance stays null and runJob records the
	 * failure.
	 */
	public void instantiateClass() {
		try {
			instance = Class.forName(className).getDeclaredConstructor().newInstance();
			try {
				Method setter = instance.getClass().getMethod("setServletContext", ServletContext.class);
				setter.invoke(instance, servletContext);
			} catch (NoSuchMethodException ex) {
				// this class does not need the context
			}
		} catch (Exception | LinkageError ex) {
			// a class that fails to load or initialize (an Error) must not end the Daemon's thread
			LOG.error("Exception instantiating job class " + className + " for job " + name + ": " + ex.getMessage(), ex);
		}
	}

	/**
	 * Calls classMethod, keeps its result (or the exception's message) as lastRunMessage, and writes
	 * lastRun and lastRunMessage to the job's row.
	 */
	public void runJob() {
		LOG.debug("Running job " + name + ": " + className + "." + classMethod);
		try {
			if (instance == null) {
				instantiateClass();
			}
			Object result = instance.getClass().getMethod(classMethod).invoke(instance);
			lastRunMessage = String.valueOf(result);
		} catch (InvocationTargetException ex) {
			lastRunMessage = "Exception: " + ex.getCause().getMessage();
			LOG.error("Exception running job " + name + ": " + ex.getCause().getMessage(), ex.getCause());
		} catch (Exception ex) {
			lastRunMessage = "Exception: " + ex.getMessage();
			LOG.error("Exception running job " + name + ": " + ex.getMessage(), ex);
		}
		lastRun = new Date();

		try {
			PreparedStatement stmt = DatabaseConnPooler.getConnection().prepareStatement("UPDATE jobs SET lastRun=?, lastRunMessage=? WHERE id=?");
			// the format sqlite-jdbc reads back with getTimestamp
			stmt.setString(1, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(lastRun));
			stmt.setString(2, lastRunMessage);
			stmt.setInt(3, ID);
			stmt.executeUpdate();
			stmt.close();
		} catch (Exception ex) {
			LOG.error("Exception recording run of job " + name + ": " + ex.getMessage(), ex);
		}
	}

	public int getID() { return ID; }
	public void setID(int ID) { this.ID = ID; }

	public int getActive() { return active; }
	public void setActive(int active) { this.active = active; }

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }

	public void setServletContext(ServletContext servletContext) { this.servletContext = servletContext; }

	public void setClassName(String className) { this.className = className; }

	public void setClassMethod(String classMethod) { this.classMethod = classMethod; }

	public void setStartTime(Date startTime) { this.startTime = startTime; }

	public int getInterval() { return interval; }
	public void setInterval(int interval) { this.interval = interval; }

	public Date getLastRun() { return lastRun; }
	public void setLastRun(Date lastRun) { this.lastRun = lastRun; }

	public String getLastRunMessage() { return lastRunMessage; }
	public void setLastRunMessage(String lastRunMessage) { this.lastRunMessage = lastRunMessage; }
}
