/*
 * Describes one module setting read from its descriptor and works out its current value from
 * stored preferences, falling back to the descriptor's default.
 */
package com.meltelio.intellihome.modules;

import com.meltelio.intellihome.helpers.PrefsHelper;

public class Setting {
	
	private String storedName;
	private String longName;
	private String settingType;
	private String description;
	private String defaultValue;
	
	public String getStoredName() {
		return storedName;
	}
	public void setStoredName(String storedName) {
		this.storedName = storedName;
	}
	public String getLongName() {
		return longName;
	}
	public void setLongName(String longName) {
		this.longName = longName;
	}
	public String getSettingType() {
		return settingType;
	}
	public void setSettingType(String settingType) {
		this.settingType = settingType;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getDefaultValue() {
		return defaultValue;
	}
	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}	
	
	/**
	 * A string setting passes ~ as the fallback; if that read returns ~, the default is returned,
	 * otherwise the preference is read again without a fallback. An int setting uses -999 the same
	 * way. Any other type returns the default without reading preferences.
	 */
	public String getCurrentValue() {
		
		if ("string".equals(settingType)) {
			if ("~".equals(PrefsHelper.getStringPreference(storedName, "~"))) {
				return defaultValue;
			} else {
				return PrefsHelper.getStringPreference(storedName);
			}
		} else if ("int".equals(this.getSettingType())) {
			if (PrefsHelper.getIntPreference(storedName, -999) == -999) {
				return defaultValue;
			} else {
				return String.valueOf(PrefsHelper.getIntPreference(storedName));
			}
		} else {
			// other setting types always report the default value
			return defaultValue;
		}
	}

}
