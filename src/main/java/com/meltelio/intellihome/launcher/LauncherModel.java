/*
 * Prepares the launcher page's request attributes by filtering the module list from
 * InitializationManager against an optional "folder" request parameter. At the top level it lists
 * folder-less modules plus the distinct first path segment of every other module's folder; inside
 * a folder it lists the modules in that folder or below it.
 */
package com.meltelio.intellihome.launcher;

import com.meltelio.intellihome.helpers.HttpHelper;
import com.meltelio.intellihome.modules.InitializationManager;
import com.meltelio.intellihome.modules.Module;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class LauncherModel {
	private static Logger LOG = Logger.getLogger(LauncherModel.class);
	private String errorMessage = "";

	public LauncherModel() {
	}

	public void display(HttpServletRequest request) {
		LOG.debug("loading home page module");

		String folder = HttpHelper.getParameter(request, "folder", "");
		
		ArrayList<Module> modules = InitializationManager.getModules();
		
		ArrayList<Module> filteredList = new ArrayList<Module>();  
		ArrayList<String> folders = new ArrayList<String>();
		
		for(Module tempModule : modules) {
			if("".equals(folder)) {
				if("".equals(tempModule.getFolder())) {
					filteredList.add(tempModule);
				} else {
					// For a module folder "media/music" the segment is "media", while "media" with
					// no slash stays whole; folders keeps first-seen order.
					int slashIndex = tempModule.getFolder().indexOf("/");
					// a slash wasn't found, use the whole thing
					if(slashIndex == -1) {
						slashIndex = tempModule.getFolder().length();
					}
					
					String tempPath = tempModule.getFolder().substring(0, slashIndex);
					// only add the folder to the list once
					if(!folders.contains(tempPath)) {
						folders.add(tempPath);
					}
				}
			} else {
				// The appended slash stops folder "media" from matching "mediaextra" while still
				// matching "media/music"; the equals branch covers the folder itself.
				if(tempModule.getFolder().startsWith(folder + "/")) {
					filteredList.add(tempModule);
				} else if(tempModule.getFolder().equals(folder)) {
					filteredList.add(tempModule);
				}
			}
		}
		
		request.setAttribute("modules", filteredList);
		request.setAttribute("folders", folders);
		request.setAttribute("folder", folder);
		
	}
	
    public String getErrorMessage() {
        return errorMessage;
    }
    

    /**
     * display never sets errorMessage, so this stays false after it.
     */
    public boolean hasErrorMessage() {
        if(errorMessage == null || "".equals(errorMessage)) {
            return false;
        } else {
            return true;
        }
    }	
}
