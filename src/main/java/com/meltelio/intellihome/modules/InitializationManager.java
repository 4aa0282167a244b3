/*
 * Runs once at web application startup as a servlet context listener. It rewrites the relative
 * data paths to absolute ones under the parent of the deployed application, configures log4j to
 * write to the log folder, and creates any missing data folders. It then builds the database if
 * the settings table cannot be queried, and reads each module descriptor into a Module held in a
 * static list. Paths must be resolved before logging is configured, and the database must exist
 * before modules write to it. The static getters return resolved values only after startup.
 */
package com.meltelio.intellihome.modules;

import com.meltelio.intellihome.helpers.DatabaseConnPooler;
import com.meltelio.intellihome.helpers.DatabaseHelper;
import com.meltelio.intellihome.helpers.PrefsHelper;
import com.meltelio.intellihome.scheduler.Job;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Properties;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class InitializationManager implements ServletContextListener {
	
	/**
	 * Set by getBaseFolder to the parent of the application's real path; it is empty until then.
	 */
	private static String BASE_PATH = "";
	/**
	 * getBaseFolder rewrites these relative paths in place to absolute ones, so before startup the
	 * getters return the relative forms.
	 */
	private static String LOG_PATH = "data/logs/";
	private static String DB_PATH = "data/db/intellihome.db";
	private static String DATA_TEMP_PATH = "data/downloads/temp/";
	private static String DATA_COMPLETE_PATH = "data/downloads/complete/";
	private static String DATA_ERROR_PATH = "data/downloads/error/";
	private static String DATA_CAPTURED_IMAGES_PATH = "data/capturedimages/";
	private static String DATA_FLOORPLAN_PATH = "data/floorplan/";

	/**
	 * Resolved against the servlet context, not the base folder, so module descriptors live inside
	 * the deployed application.
	 */
	private static String MODULE_PATH = "WEB-INF/modules/";
	
	private static String DATA_PATH = "data/";
	private static String DATA_DB_PATH = "data/db/";
	private static String DATA_BACKUP_PATH = "data/backups/";
	private static String DATA_DOWNLOAD_PATH = "data/downloads/";
	private static String LOG4J_NAME = "log4j-no-autoload.properties";
	private static String DB_INIT_PATH = "/WEB-INF/sql/db.init";
	
	/**
	 * The array copies the relative values when the class loads, so it keeps them after
	 * getBaseFolder reassigns the fields; contextInitialized prefixes each entry with the base
	 * folder itself.
	 */
	private static String DATA_FOLDERS[] = {
		DATA_PATH, 
		DATA_DB_PATH,
		DATA_BACKUP_PATH,
		DATA_CAPTURED_IMAGES_PATH,		
		DATA_FLOORPLAN_PATH,
		DATA_DOWNLOAD_PATH,
		DATA_COMPLETE_PATH,
		DATA_ERROR_PATH,
		DATA_TEMP_PATH,
		LOG_PATH
	};
	
	private static Logger LOG = Logger.getLogger(InitializationManager.class);
	
	/**
	 * Shared static list that initModules fills and getModules hands out; each startup appends to
	 * it.
	 */
	private static ArrayList<Module> modules = new ArrayList<Module>();
	
	/**
	 * Runs the init script one line at a time, so every statement must fit on one line. Returns
	 * false after logging any exception, and statements before the failing line have already been
	 * sent.
	 */
	private boolean initDB(ServletContextEvent event) {
		try  { 
			String initPath = event.getServletContext().getRealPath(DB_INIT_PATH);
			LOG.info(" >> INIT >>  Initializing Database (" + initPath + ")...");
			FileInputStream fstream = new FileInputStream(initPath);
			BufferedReader br = new BufferedReader(new InputStreamReader(fstream));
			String sql;	
			DatabaseHelper db = new DatabaseHelper();
			db.Connect();
			while ((sql = br.readLine())!=null) {
				// The # test is made on the untrimmed line, so an indented line starting with # is
				// still run as SQL.
				if ((sql.trim().length() > 0) && !(sql.startsWith("#"))) {
					db.Update(sql);
				}
			}
			br.close();
		} catch (Exception ex) {
			LOG.error("Can't read SQL Init file: " + ex.getMessage(), ex);
			return false;
		}
		
		return true;
	}
	
	/**
	 * Takes the parent of the deployed application folder as the base; for example, a real path of
	 * /opt/server/webapps/app gives /opt/server/webapps. Each listed path field becomes base +
	 * separator + relative path, so a second call would prefix them twice.
	 */
	private File getBaseFolder(ServletContextEvent event) {
		
		String basePath = event.getServletContext().getRealPath("");
		File appFolder = new File(basePath);
		File baseFolder = appFolder.getParentFile();
		
		BASE_PATH = baseFolder.getPath();
		LOG_PATH = baseFolder.toString() + File.separator + LOG_PATH;
		DB_PATH = baseFolder.toString() + File.separator + DB_PATH;
		DATA_TEMP_PATH = baseFolder.toString() + File.separator + DATA_TEMP_PATH;
		DATA_COMPLETE_PATH = baseFolder.toString() + File.separator + DATA_COMPLETE_PATH;
		DATA_ERROR_PATH = baseFolder.toString() + File.separator + DATA_ERROR_PATH;
		
		DATA_PATH = baseFolder.toString() + File.separator + DATA_PATH;
		DATA_DB_PATH = baseFolder.toString() + File.separator + DATA_DB_PATH;
		DATA_BACKUP_PATH = baseFolder.toString() + File.separator + DATA_BACKUP_PATH;
		DATA_CAPTURED_IMAGES_PATH = baseFolder.toString() + File.separator + DATA_CAPTURED_IMAGES_PATH;
		DATA_DOWNLOAD_PATH = baseFolder.toString() + File.separator + DATA_DOWNLOAD_PATH;
		DATA_FLOORPLAN_PATH = baseFolder.toString() + File.separator + DATA_FLOORPLAN_PATH;
		
		return baseFolder;
		
	}
	
	/**
	 * Reads every file in the modules folder as a Properties descriptor and builds one Module with
	 * its actions, settings and jobs. A missing or non-numeric count or job number throws and is
	 * caught per file, so that file is skipped and later files still load.
	 */
	private void initModules(ServletContextEvent event) {
		LOG.info(" >> INIT >> Loading Modules...");

		String modulePath = event.getServletContext().getRealPath(MODULE_PATH);
		File moduleFolder = new File(modulePath);
		File[] moduleSettings = moduleFolder.listFiles();
		// listFiles returns null when the path is not a readable folder.
		if (moduleSettings == null) {
			LOG.error(" >> INIT >> No modules found in " + modulePath + "!");
			return;
		}
		
		for (int x = 0; x < moduleSettings.length; x++) {
			String moduleFileName = "";
			try {
				moduleFileName = moduleSettings[x].getAbsolutePath();
				Properties props = new Properties();
				InputStream strm = new FileInputStream(moduleFileName);
				try {
					// If loading fails the properties stay empty, so parsing actions.count below
					// throws and the module is skipped.
					props.load(strm);
				} catch (IOException ex) {
					LOG.error("Exception loading module file " + moduleFileName + ":" + ex.getMessage(), ex);	
				} finally {
					try {
						strm.close();
					} catch (IOException ex) {
						LOG.error("Exception closing module file " + moduleFileName + ":" + ex.getMessage(), ex);
					}
				}
				Module tempModule = new Module();
				tempModule.setName(props.getProperty("name"));
				tempModule.setLongName(props.getProperty("longname"));
				tempModule.setIconName(props.getProperty("iconname"));
				tempModule.setModelClass(props.getProperty("modelclass"));
				tempModule.setActive("1".equals(props.getProperty("active")));
				
				// For example, actions.count=2 reads action.1.* and action.2.*; entries numbered
				// above the count are ignored.
				int actionCount = Integer.parseInt(props.getProperty("actions.count"));
				for (int z = 1; z <= actionCount; z++) {
					Action tempAction = new Action();
					tempAction.setName(props.getProperty("action." + z + ".name"));
					tempAction.setDisplayPage(props.getProperty("action." + z + ".displaypage"));
					tempAction.setMethod(props.getProperty("action." + z + ".method"));
					// Only the exact value 1 sets a flag; any other value or a missing key leaves
					// it false.
					if ("1".equals(props.getProperty("action." + z + ".default"))) {
						tempAction.setDefaultAction(true);
					}
					if ("1".equals(props.getProperty("action." + z + ".settings"))) {
						tempAction.setSettingsAction(true);
					}
					tempModule.addAction(tempAction); 
				}
				
				int settingCount = Integer.parseInt(props.getProperty("settings.count"));
				for (int y = 1; y <= settingCount; y++) {
					Setting tempSetting = new Setting();
					tempSetting.setStoredName(props.getProperty("setting." + y + ".storedName"));
					tempSetting.setLongName(props.getProperty("setting." + y + ".longName"));
					tempSetting.setSettingType(props.getProperty("setting." + y + ".type"));
					tempSetting.setDescription(props.getProperty("setting." + y + ".description"));
					tempSetting.setDefaultValue(props.getProperty("setting." + y + ".defaultValue"));
					tempModule.addSetting(tempSetting);
				}
				
				int jobCount = Integer.parseInt(props.getProperty("jobs.count"));
				for (int y = 1; y <= jobCount; y++) {
					Job tempJob = new Job();
					tempJob.setName(props.getProperty("job." + y + ".name"));
					tempJob.setActive(Integer.parseInt(props.getProperty("job." + y + ".active")));
					tempJob.setClassName(props.getProperty("job." + y + ".classname"));
					tempJob.setClassMethod(props.getProperty("job." + y + ".classmethod"));
					tempJob.setInterval(Integer.parseInt(props.getProperty("job." + y + ".interval")));
					tempModule.addJob(tempJob);
				}				
				// The module joins the list before the database write, so a failed write is logged
				// but the module stays loaded.
				modules.add(tempModule);
				String sql;
				// Stores the module name, which is the part after any folder prefix, with 1 or 0
				// matching the active flag set above.
				if ("1".equals(props.getProperty("active"))) {
					sql = "REPLACE into modules ('name','active') VALUES ('" + tempModule.getName() + "',1)";
				} else {
					sql = "REPLACE into modules ('name','active') VALUES ('" + tempModule.getName() + "',0)";
				}
				DatabaseHelper dh = new DatabaseHelper();
				dh.Connect();
				dh.Insert(sql);
				dh.Close();
				
				LOG.info(" >> INIT >> Module " + tempModule.getName() + " loaded.");
				
			} catch (Exception ex) {
				LOG.error("Exception parsing module file " + moduleFileName + ":" + ex.getMessage(), ex);
			}
		}
		
	}
	
	/**
	 * Loads the log4j settings from the classpath and adds the absolute log folder under the key
	 * logPath before configuring, so it must run after getBaseFolder. A read or close failure is
	 * thrown as an Error out of contextInitialized.
	 */
	private void initLogger() {
	
		Properties props = new Properties();
		InputStream strm = InitializationManager.class.getClassLoader().getResourceAsStream(LOG4J_NAME);
		try {
			props.load(strm);
		} catch (IOException ex) {
			throw new Error("can't load logging config file", ex);
		} finally {
			try {
				strm.close();
			} catch (IOException ex) {
				throw new Error("error closing logging config file", ex);
			}
		}
		props.put("logPath", LOG_PATH);
		PropertyConfigurator.configure(props);
		
	}
	
	public static String getBasePath() {
		
		return BASE_PATH;
		
	}
	
	public static String getLogPath() {
		
		return LOG_PATH;
		
	}
	
	public static String getDBPath() {
		
		return DB_PATH;
		
	}	
	
	public static String getDataTempPath() {
		
		return DATA_TEMP_PATH;
		
	}
	
	public static String getDataCompletePath() {
		
		return DATA_COMPLETE_PATH;
		
	}	
	
	public static String getDataErrorPath() {
		
		return DATA_ERROR_PATH;
		
	}

	public static String getDataCapturedImagesPath() {
		
		return DATA_CAPTURED_IMAGES_PATH;
		
	}
	
	public static String getDataFloorPlanPath() {
		
		return DATA_FLOORPLAN_PATH;
		
	}	
	
	/**
	 * Returns the live shared list, not a copy.
	 */
	public static ArrayList<Module> getModules() {
		
		return modules;
		
	}

	/**
	 * Steps run in this order: resolve paths, configure logging, create folders, check or build
	 * the database, then load modules.
	 */
	@Override
	public void contextInitialized(ServletContextEvent event) {
		
		File baseFolder = getBaseFolder(event);
		initLogger();
		
		LOG.info(">>>>>> START Initialization Manager >>>>>>");
		LOG.info(" >> INIT >> Base Path: " + baseFolder.getPath());
		LOG.info(" >> INIT >> Checking data folders...");
		
		// Joins the relative forms from DATA_FOLDERS to the base folder; mkdirs also creates
		// missing parents, and its result is not checked.
		for (int x = 0; x < DATA_FOLDERS.length; x++) {
			String dataFolderName = baseFolder.getPath() + File.separator + DATA_FOLDERS[x];
			File dataFolder = new File(dataFolderName);
			if (!dataFolder.exists()) {
				LOG.info(" >> INIT >>  Creating data folder: " + dataFolderName);
				dataFolder.mkdirs();
			}
		}
		
		 // A query on the settings table serves as the test for an existing database. Any
		 // exception, such as a missing table, runs the init script and then seeds the settings
		 // table, whatever initDB returned.
		 Connection conn = DatabaseConnPooler.getConnection();
		 try {
			Statement stmt = conn.createStatement();
			 stmt.executeQuery("select * from settings");
			 stmt.close();
			 LOG.info("Database is accessible...");
		} catch (Exception ex) {
			LOG.info(" >> INIT >>  Settings table doesn't exist.  Will run DB Initialization Routine. [" + ex.getMessage() + "]");
			initDB(event);
			PrefsHelper.seedSettingsTable();
		}
		
		initModules(event);
		
	}

	@Override
	public void contextDestroyed(ServletContextEvent event) {

		LOG.info("<<<<<< END Initialization Manager <<<<<<");
		
	}

}
