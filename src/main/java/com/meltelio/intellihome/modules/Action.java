/*
 * Holds one action a module offers, as read from the module's properties file during startup: its
 * name, the page that shows it, the method to call, and two role flags.
 */
package com.meltelio.intellihome.modules;

public class Action {

	private String name = null;
	private String displayPage = null;
	private String method = null;
	/**
	 * True for the action that Module.getAction returns when it is asked for a null name.
	 */
	private boolean defaultAction = false;
	/**
	 * True for the action that Module.getSettingsLink builds its link from.
	 */
	private boolean settingsAction = false;
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getDisplayPage() {
		return displayPage;
	}
	public void setDisplayPage(String displayPage) {
		this.displayPage = displayPage;
	}
	public String getMethod() {
		return method;
	}
	public void setMethod(String method) {
		this.method = method;
	}
	public boolean isDefaultAction() {
		return defaultAction;
	}
	public void setDefaultAction(boolean defaultAction) {
		this.defaultAction = defaultAction;
	}
	public boolean isSettingsAction() {
		return settingsAction;
	}
	public void setSettingsAction(boolean settingsAction) {
		this.settingsAction = settingsAction;
	}
	
	
}
