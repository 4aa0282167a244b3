/*
 * Backs the settings pages. Each public method reads request parameters through HttpHelper, works
 * on the shared module list, preferences or database, and hands results to the view as request
 * attributes. loadSettings and saveSettings walk the modules from InitializationManager, while the
 * SQL, job and log methods pass results through as JSON strings or lists. errorMessage is the only
 * state kept between calls; loadSettings sets it and hasErrorMessage and getErrorMessage read it.
 */
package com.meltelio.intellihome.modules;

import com.meltelio.intellihome.helpers.DatabaseHelper;
import com.meltelio.intellihome.helpers.HttpHelper;
import com.meltelio.intellihome.helpers.PrefsHelper;
import com.meltelio.intellihome.helpers.SQLHelper;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Appender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;

public class SettingsModel {

	private static Logger LOG = Logger.getLogger(SettingsModel.class);
	
	private String errorMessage = "";
	
	public SettingsModel() {
		
	}
	
	/**
	 * With a moduleName parameter, the modules attribute holds only the module of that name, and
	 * only if it has settings; otherwise errorMessage is set instead. If no module has that name,
	 * neither is set. Without the parameter, the attribute is the whole shared list.
	 */
	public void loadSettings(HttpServletRequest request) {
		
		String moduleName = HttpHelper.getParameter(request, "moduleName");
		ArrayList<Module> modules = InitializationManager.getModules();
		if (moduleName != null) {
			LOG.debug("loading all settings for: " + moduleName);
			ArrayList<Module> singleModule = new ArrayList<Module>();
			Iterator it = modules.iterator();
			while (it.hasNext()) {
				Module module = (Module)it.next();
				if (module.getName().equals(moduleName)) {
					if (module.getSettings().size() != 0) {
						singleModule.add(module);
						request.setAttribute("modules", singleModule);
					} else {
						
						// show alert:  no settings to display
						errorMessage = "No settings available for module: " + module.getLongName();
						
					}
				}
			}
		} else {
			LOG.debug("loading all settings");
			request.setAttribute("modules", modules);
		}
		
		
	}
	
	public void loadDatabase(HttpServletRequest request) {

		String json = SQLHelper.getSQLTablesJSON();
		request.setAttribute("tabledata", json);
		
	}	
	
	public void runSelectSQL(HttpServletRequest request) {
		
		String query = HttpHelper.getParameter(request, "sqlquery");
		request.setAttribute("sqlquery", query);
		// A null or empty query is only echoed back: nothing runs and no json attribute is set.
		if ((query != null) && (!"".equals(query))) {
			String json = SQLHelper.getSQLResultsTable(query);
			request.setAttribute("json", json);
		}	
		
	}
	
	public void runUpdateSQL(HttpServletRequest request) {

		String query = HttpHelper.getParameter(request, "sqlquery");
		request.setAttribute("sqlquery", query);
		if ((query != null) && (!"".equals(query))) {
			String json = SQLHelper.runSQLUpdate(query);
			request.setAttribute("json", json);
		}	
		
	}	

	public void runInsertSQL(HttpServletRequest request) {

		String query = HttpHelper.getParameter(request, "sqlquery");
		request.setAttribute("sqlquery", query);
		if ((query != null) && (!"".equals(query))) {
			String json = SQLHelper.runSQLInsert(query);
			request.setAttribute("json", json);
		}	
		
	}
	
	public void loadJobs(HttpServletRequest request) {

		String json = SQLHelper.getJobsJSON();
		request.setAttribute("jobsdata", json);
		
	}	

	/**
	 * Both values are ints; any non-zero state is reported as Active and 0 as Disabled.
	 */
	public void toggleJob(HttpServletRequest request) {

		int jobID = HttpHelper.getIntParameter(request, "id");
		int jobState = HttpHelper.getIntParameter(request, "state");
		String sql = "update jobs set active=" + jobState + " where id=" + jobID;
		DatabaseHelper dh = new DatabaseHelper();
		dh.Connect();
		dh.Update(sql);
		dh.Close();
		
		if (jobState == 0) {
			request.setAttribute("json", "Disabled");
		} else {
			request.setAttribute("json", "Active");
		}
		
	}	
	
	/**
	 * Lists the file of each FileAppender attached to the root logger only; appenders on other
	 * loggers are not included.
	 */
	public void loadLogs(HttpServletRequest request) {

		ArrayList<String> logFiles = new ArrayList<String>();
		Appender app;
		Logger rootLogger = Logger.getRootLogger();			
		Enumeration e = rootLogger.getAllAppenders();
		while(e.hasMoreElements()) {
			app = (Appender) e.nextElement();
			if (app instanceof FileAppender) {
				logFiles.add(((FileAppender)app).getFile());
			}
		}		
		
		request.setAttribute("logFiles", logFiles);
		
	}	
	
	/**
	 * Saves every setting of every module, not just moduleName's, but only those whose parameter
	 * is in the request; moduleName is only logged and passed back to the view. An int setting
	 * whose parameter reads as -999 through getIntParameter falls to the last branch and, if
	 * present, is stored as a string.
	 */
	public void saveSettings(HttpServletRequest request) {

		String moduleName = HttpHelper.getParameter(request, "moduleName");
		if (moduleName == null) {
			LOG.debug("saving settings");
		} else {
			LOG.debug("saving settings for: " + moduleName);
		}
		request.setAttribute("moduleName", moduleName);
		ArrayList<Module> modules = InitializationManager.getModules();
		Iterator it = modules.iterator();
		while (it.hasNext()) {
			Module module = (Module)it.next();
			Iterator it2 = module.getSettings().iterator();
			while (it2.hasNext()) {
				Setting setting = (Setting)it2.next();
				if ("string".equals(setting.getSettingType())
						&& HttpHelper.getParameter(request, setting.getStoredName()) != null) {
					// it was visible on the webpage, so we can set it
					PrefsHelper.setStringPref(setting.getStoredName(), HttpHelper.getParameter(request, setting.getStoredName(), ""));
				} else if ("int".equals(setting.getSettingType())
						&& HttpHelper.getIntParameter(request, setting.getStoredName(), -999) != -999) {
					// it was visible on the webpage, so we can set it
					PrefsHelper.setIntPref(setting.getStoredName(), HttpHelper.getIntParameter(request, setting.getStoredName(), 0));
				} else {
					// anything else that was submitted is stored as a string
					if (HttpHelper.getParameter(request, setting.getStoredName()) != null) {
						PrefsHelper.setStringPref(setting.getStoredName(), HttpHelper.getParameter(request, setting.getStoredName(), ""));
					}
				}
			}
		}	
	}	

	public String getErrorMessage() {
		return errorMessage;
	}
	
	/**
	 * True only when errorMessage holds non-empty text. Only loadSettings assigns it and nothing
	 * clears it, so the instance keeps reporting the error once one is set.
	 */
	public boolean hasErrorMessage() {
		if ((errorMessage == null) || ("".equals(errorMessage))) {
			return false;
		} else {
			return true;
		}
	}
}
