/*
 * Keeps an in-memory cache of Nest structures and thermostats fed by a Firebase listener, and
 * writes that cache to the database on demand. init() runs once: it creates two synchronized maps,
 * reads the URL and token from preferences, authenticates, and registers a child listener. That
 * listener passes each added or changed top-level snapshot to updateObjects, which rebuilds
 * structure entries and updates thermostat entries in place. The record methods iterate the maps
 * on the caller's thread while callbacks may add entries, so they hold each map's lock. init()
 * must precede any record call or getter use, because the maps are null until then.
 */
package com.meltelio.intellihome.nest;

import com.firebase.client.ChildEventListener;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.meltelio.intellihome.helpers.PrefsHelper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.log4j.Logger;

public class NestManager implements ServletContextListener {

    private static Logger LOG = Logger.getLogger(NestManager.class);
    private static Firebase dataRef;
    private static Map<String, NestStructure> structures;
    private static Map<String, NestThermostat> thermostats;
    private static boolean hasBeenInitialized = false;
    
    /**
     * Only the "structures" and "devices" snapshots are handled; other top-level names are logged
     * and ignored. A structure gets a fresh NestStructure on every update, so a field missing from
     * the snapshot reverts to its default.
     */
    private static void updateObjects(DataSnapshot ds) {
    	LOG.debug("Updating internal Nest object: " + ds.getName());
    	if ("structures".equals(ds.getName())) {
    		//Structure, start at the top
    		for (DataSnapshot structure : ds.getChildren()) {
    			//This loop iterates over structure ids
    			String structure_id = structure.getName();
    			NestStructure tempStructure = new NestStructure();
    			tempStructure.setStructure_id(structure_id);
    			for (DataSnapshot child : structure.getChildren()) {
    				//This loop iterates over structure data
    				String name = child.getName();
    				if ("name".equals(name)) {
    					tempStructure.setName(child.getValue().toString());
    				} else if ("smoke_co_alarms".equals(name)) {
    					// Alarm and thermostat counts are the number of child ids under that key;
    					// two alarm ids, for example, give 2.
    					tempStructure.setSmokeAlarms(child.getChildrenCount());
    				} else if ("thermostats".equals(name)) {
    					tempStructure.setThermostats(child.getChildrenCount());
    				} else if ("away".equals(name)) {
    					tempStructure.setAway(child.getValue().toString());
    				}
    			}
    			structures.put(structure_id, tempStructure);
    		}
    	} else if ("devices".equals(ds.getName())) {
    		//Device
    		for (DataSnapshot device_types : ds.getChildren()) {
    			//This loop iterates over device types
    			String device_type = device_types.getName();
    			if ("thermostats".equals(device_type)) {
    				LOG.debug("Found nest thermostat device type");
    				for (DataSnapshot thermostats_data : device_types.getChildren()) {
    					//This loop iterates over thermostat ids
    	    			String thermostat_id = thermostats_data.getName();
    	    			// An existing thermostat object is reused so that setNameValue can compare
    	    			// each incoming value with the previous one and react to changes.
    	    			NestThermostat tempThermostat = thermostats.get(thermostat_id);
    	    			if (tempThermostat == null) {
    	    				tempThermostat = new NestThermostat();
   	    					thermostats.put(thermostat_id, tempThermostat);
    	    			}
    	    			for (DataSnapshot child : thermostats_data.getChildren()) {
    	    				//This loop iterates over thermostat data
    	    				String name = child.getName();
    	    				// Every field is stored as text, whatever its JSON type.
    	    				String value = child.getValue().toString();
    	    				tempThermostat.setNameValue(name, value);
    	    			}    	    			
    				}
    			} else if ("smoke_co_alarms".endsWith(device_type)) {
    				LOG.debug("Found nest smoke alarm device type");
    			}
    		}
    	}	
    }
    
    /**
     * Inserts one row per cached structure and returns 1 regardless of each persistToDB result.
     */
    public static int recordStructureData() {
    	int res = -1;
    	LOG.debug("Recording Nest Structures");
    	// the listener thread adds entries while this iterates
    	synchronized (structures) {
    		for (Map.Entry<String, NestStructure> structure : structures.entrySet()) {
    			structure.getValue().persistToDB();
    		}
    	}
    	res = 1;
    	return res;
    }
    
    /**
     * Same pattern as the structure pass, holding the thermostat map's lock while inserting one
     * row per cached thermostat.
     */
    public static int recordThermostatData() {
    	int res = -1;
    	LOG.debug("Recording Nest Thermostats");
    	synchronized (thermostats) {
    		for (Map.Entry<String, NestThermostat> thermostat : thermostats.entrySet()) {
    			thermostat.getValue().persistToDB();
    		}
    	}
    	res = 1;
    	return res;
    }
    
    /**
     * Writes nothing and returns -1.
     */
    public static int recordSmokeData() {
    	int res = -1;
    	LOG.debug("Recording Nest Smoke Alarms - TBD");
    	return res;
    }
    
    /**
     * Being static synchronized, concurrent first calls cannot build two connections. The flag is
     * set only at the end, so if reading preferences or constructing Firebase throws, the next
     * call tries again.
     */
    public static synchronized void init() {
        if (! hasBeenInitialized) {
        	// Synchronized wrappers are used because Firebase callbacks add entries from their own
        	// thread.
        	structures = Collections.synchronizedMap(new HashMap<String, NestStructure>());
			thermostats = Collections.synchronizedMap(new HashMap<String, NestThermostat>());
			String url = PrefsHelper.getStringPreference("nest.api-url");
			String auth = PrefsHelper.getStringPreference("nest.api-auth");
			
			if (PrefsHelper.getBoolPreference("nest.debug") == true) {
				Firebase.getDefaultConfig().setLogLevel(com.firebase.client.Logger.Level.DEBUG);
			}

			dataRef = new Firebase(url);
			// Authenticate with the configured token
			dataRef.auth(auth, new Firebase.AuthListener() {
				@Override
			    public void onAuthError(FirebaseError err) {
			        LOG.error("NEST authentication error: " + err.getMessage());
			        return;
			    }
			    
			    @Override
			    public void onAuthRevoked(FirebaseError err) {
			        LOG.info("NEST authentication revoked: " + err.getMessage());
			    }

			    @Override
			    public void onAuthSuccess(Object authData) {
			        LOG.info("NEST auth success: " + authData.toString());
			    }
			});
			
			// Log a one-time snapshot of the data at the reference
			dataRef.addListenerForSingleValueEvent(new ValueEventListener() {
			    @Override
			    public void onDataChange(DataSnapshot snapshot) {
			        LOG.info("NEST data: " + snapshot.getName() + ", " + snapshot.getChildrenCount() + " children");
			    }

			    @Override
			    public void onCancelled(FirebaseError err) {
			    	LOG.info("NEST Event Cancelled: " + err.getMessage());
			    }
			});
			
			// Firebase calls onChildAdded for each existing top-level child when the listener
			// attaches, then on later changes, which fills the cache. Moves and removals are only
			// logged, so removed devices stay cached and keep being recorded.
			dataRef.addChildEventListener(new ChildEventListener() {

				@Override
			    public void onCancelled(FirebaseError err) { LOG.info("NEST Event Cancelled: " + err.getMessage());}

			    @Override
			    public void onChildAdded(DataSnapshot ds, String lastNode) {
			        LOG.debug("NEST Child added: " + ds.getName() + ", " + lastNode);
			        updateObjects(ds);
			    }

			    @Override
			    public void onChildChanged(DataSnapshot ds, String lastNode) {
			        LOG.debug("NEST Child changed: " + ds.getName() + ":" + lastNode);
			        updateObjects(ds);
			    }

			    @Override
			    public void onChildMoved(DataSnapshot ds, String previousChildName) {
			        LOG.debug("NEST Child moved: " + ds.getName() + ":" + previousChildName);
			    }

			    @Override
			    public void onChildRemoved(DataSnapshot ds) {
			        LOG.debug("NEST Child removed: " + ds.getName());
			    }		
			});
					
			hasBeenInitialized = true;
        }
    }

	/**
	 * These lifecycle hooks only log and do not call init, so the connection opens on the first
	 * save request.
	 */
	public void contextInitialized(ServletContextEvent ce) {
		LOG.info(">>>>>> START NESTMANAGER >>>>>>");
	}

	public void contextDestroyed(ServletContextEvent ce) {  	
		LOG.info("<<<<<< END NESTMANAGER <<<<<<");
	}

	/**
	 * Returns the live synchronized map; per Collections.synchronizedMap, callers must lock it
	 * while iterating.
	 */
	public static Map<String, NestStructure> getStructures() {
		return structures;
	}

	public static Map<String, NestThermostat> getThermostats() {
		return thermostats;
	}
}
