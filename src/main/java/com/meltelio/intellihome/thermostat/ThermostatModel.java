package com.meltelio.intellihome.thermostat;

import com.meltelio.intellihome.isy.ISYDataThermostat;
import com.meltelio.intellihome.isy.ISYManager;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * Supplies the values of the thermostat that ISYManager follows to the JSP as request attributes.
 * errorMessage keeps its initial empty value here, so hasErrorMessage always returns false.
 */
public class ThermostatModel {

	private static Logger			LOG					= Logger.getLogger(ThermostatModel.class);
	private String errorMessage = "";
	
	public ThermostatModel() {
		
	}		
	
	/**********************************************************************************
	 * display(HttpServletRequest request) - display current thermostat values in JSP
	 *********************************************************************************/
	public void display(HttpServletRequest request) {
		
		LOG.debug("loading thermostat module");
		
		// Zero for every temperature and "unknown" for the mode unless the ISY has a thermostat;
		// then the first one's readings, its mode as the ISY's number (CLIMD).
		int currentTemp = 0;
		int heatThreshold = 0;
		int coolThreshold = 0;
		String mode = "unknown";
		for (ISYDataThermostat thermostat : ISYManager.getThermostats().values()) {
			currentTemp = thermostat.getTemperature();
			heatThreshold = thermostat.getHeatSetPoint();
			coolThreshold = thermostat.getCoolSetPoint();
			mode = String.valueOf(thermostat.getMode());
			break;
		}
		request.setAttribute("currentTemp", currentTemp);
		request.setAttribute("heatThreshold", heatThreshold);
		request.setAttribute("coolThreshold", coolThreshold);
		request.setAttribute("mode", mode);

		
	}

	public String getErrorMessage() {
		return errorMessage;
	}
	
	
	/**
	 * True only for a non-null, non-empty message.
	 */
	public boolean hasErrorMessage() {
		if (errorMessage != null && !"".equals(errorMessage)) {
			return true;
		}
		return false;
	}
}
