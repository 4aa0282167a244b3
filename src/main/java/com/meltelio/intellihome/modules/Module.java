/*
 * Describes one loaded module: its name and optional folder, display names, model class, active
 * flag, and the lists of actions, settings and jobs filled through the add methods during startup.
 * Lookups scan the action list in insertion order, so the first match wins.
 */
package com.meltelio.intellihome.modules;

import com.meltelio.intellihome.scheduler.Job;

import java.util.ArrayList;
import java.util.Iterator;

public class Module {

	private String name = null;
	private String folder = null;
	private String longName = null;
	private String iconName = null;
	private String modelClass = null;
	private boolean active;
	private ArrayList<Action> actions = new ArrayList<Action>();
	private ArrayList<Setting> settings = new ArrayList<Setting>();
	private ArrayList<Job> jobs = new ArrayList<Job>();
	
	public void addSetting(Setting setting) {
		
		settings.add(setting);
		
	}	

	public void addJob(Job job) {
		
		jobs.add(job);
		
	}	
	
	public void addAction(Action action) {
		
		actions.add(action);
		
	}
	
	/**
	 * Returns the first action whose name equals actionName. With a null actionName, it returns
	 * the first action flagged as default. Returns null when nothing matches.
	 */
	public Action getAction(String actionName) {
		
		Iterator it = actions.iterator();
		while (it.hasNext()) {
			Action tempAction = (Action)it.next();
			if (tempAction.getName().equals(actionName)) {
				return tempAction;
			} else if (actionName == null) {
				if (tempAction.isDefaultAction()) {
					return tempAction;
				} 
			}
		}
		return null;
		
	}
	
	/**
	 * Builds the link for the first settings action; for example, module lights with action config
	 * gives /action?module=lights&action=config. Returns an empty string when no action is
	 * flagged.
	 */
	public String getSettingsLink() {
		Iterator it = actions.iterator();
		while (it.hasNext()) {
			Action tempAction = (Action)it.next();
			if (tempAction.isSettingsAction()) {
				return "/action?module=" + name + "&action=" + tempAction.getName();
			}
		}	
		return "";
	}

	public String getName() {
		return name;
	}

	public String getFolder() {
		return folder;
	}
	
	/**
	 * Splits at the first slash: admin/users gives folder admin and name users, and a/b/c gives
	 * folder a and name b/c. Without a slash the folder is empty. A null name throws.
	 */
	public void setName(String name) {
		if (name.contains("/")) {
			folder = name.substring(0, name.indexOf("/"));
			this.name = name.substring(name.indexOf("/")+1, name.length());
		}
		else {
			this.name = name;
			folder = "";
		}
	}

	public String getLongName() {
		return longName;
	}

	public void setLongName(String longName) {
		this.longName = longName;
	}

	public String getIconName() {
		return iconName;
	}

	public void setIconName(String iconName) {
		this.iconName = iconName;
	}

	public ArrayList<Action> getActions() {
		return actions;
	}

	public String getModelClass() {
		return modelClass;
	}

	public void setModelClass(String modelClass) {
		this.modelClass = modelClass;
	}

	public ArrayList<Setting> getSettings() {
		return settings;
	}

	public void setSettings(ArrayList<Setting> settings) {
		this.settings = settings;
	}
	
	public ArrayList<Job> getJobs() {
		return jobs;
	}

	public void setJobs(ArrayList<Job> jobs) {
		this.jobs = jobs;
	}	
	
	public boolean isActive() {
		
		return active;
	
	}

	public void setActive(boolean active) {
		
		this.active = active;
	
	}
	
}
