/*
 * Builds the data for a slide-show page from a configured folder that is either a local path or an
 * SMB share. The constructor normalizes the folder preference and lists its subfolders as show
 * names. A show ID then picks one subfolder, whose image files become slide names and, from those,
 * encoded links to a loadimage action. Each list is built on first request and cached in its
 * field, so showID must be set before getSlideNames or getSlideLinks is first called. Listing
 * errors are caught, logged and kept in errorMessage instead of being thrown.
 */
package com.meltelio.intellihome.slideshow;

import com.meltelio.intellihome.helpers.HttpHelper;
import com.meltelio.intellihome.helpers.PrefsHelper;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;

import javax.servlet.http.HttpServletRequest;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;

import org.apache.log4j.Logger;

public class SlideShowModel {
	/**
	 * Field initializers run before the constructor body, so these preferences are read before
	 * slideShowFolder is normalized.
	 */
	String slideShowFolder = PrefsHelper.getStringPreference("slideshow.folder");
	String slideShowDomain = PrefsHelper.getStringPreference("slideshow.domain");
	String slideShowUser = PrefsHelper.getStringPreference("slideshow.username");
	String slideShowPassword = PrefsHelper.getStringPreference("slideshow.password");
	/**
	 * 5000 is the default passed in when the interval preference is absent.
	 */
	int slideShowInterval = PrefsHelper.getIntPreference("slideshow.interval", 5000);
	/**
	 * Set only by the constructor; it chooses the SMB or local branch in both listings and the
	 * path separator in links.
	 */
	boolean isUNC;
	String errorMessage;
	
	ArrayList<String> slideShowNames; 
	ArrayList<String> slideNames;
	ArrayList<String> slideLinks;
	/**
	 * The empty default passes isKnownShow, and then the root folder itself is listed for slides.
	 */
	private String showID = "";
	private static Logger LOG = Logger.getLogger(SlideShowModel.class);

	public SlideShowModel(String showID) {
		// Chaining first means show names are already listed before showID is set; a null argument
		// keeps "".
		this();
		if (showID != null)
			this.showID = showID;
	}

	
	public SlideShowModel() {
		// standardize the slide show folder
		if (slideShowFolder != null && slideShowFolder.trim().length()!=0){
			if (slideShowFolder.startsWith("//")){
				isUNC = true;
				slideShowFolder = "smb:" + slideShowFolder;				
			} else if (slideShowFolder.startsWith("\\")){
				isUNC = true;				
				slideShowFolder = "smb:" + slideShowFolder.replaceAll("\\\\", "/");			
			} else if (slideShowFolder.startsWith("smb://")){
				isUNC = true;				
			}  
			// The trailing separator is required because later paths append showID directly to the
			// folder.
			if (isUNC) {
				if (!slideShowFolder.endsWith("/")){
					slideShowFolder += "/";
				}
			} else {
				// not UNC format, so adjust appropriately
				if (!slideShowFolder.endsWith("\\")){
					slideShowFolder += "\\";
				}
			}
		}
		// Listing eagerly here is what fills errorMessage for a missing or unreadable folder.
		getSlideShowNames();
	}
	public void loadImages(HttpServletRequest request){
		LOG.debug("initializing slideshow model");

		// Only showID is replaced; lists cached before this call are not rebuilt.
		showID = HttpHelper.getParameter(request, "showID");
	}
	
	public ArrayList<String> getSlideShowNames(){
		// Cached after the first call, so later preference changes are not picked up by this
		// instance.
		if (slideShowNames != null)
			return slideShowNames;
		slideShowNames = new ArrayList<String>();
		// A blank folder that is not null gets past this check and goes to the local branch.
		if (slideShowFolder == null){
			errorMessage="No slide shows found. Use the preferences link to set a folder name and credentials.";
			return slideShowNames;
		}
		if (isUNC){
			try {
				// Credentials are rebuilt from the preference fields on each SMB listing.
				NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication(slideShowDomain, slideShowUser, slideShowPassword);
				SmbFile smbFile = new SmbFile(slideShowFolder, auth);
				if (smbFile.exists()) {
					SmbFile[] fileList = smbFile.listFiles();
					for (int x=0; x<fileList.length; x++){
						if (fileList[x].isDirectory()){
							String fileName = fileList[x].getName();
							// the filename comes back with an extra / at the end, so we need to strip it.
							fileName = fileName.substring(0, fileName.length()-1);
							slideShowNames.add(fileName);
						}
					}
					// Sorting gives the page a stable alphabetical order of shows.
					Collections.sort(slideShowNames);			
				}
			} catch (Exception ex){
				errorMessage="Error getting slide show list from UNC path " + slideShowFolder + ": " + ex.getMessage();
				LOG.error(errorMessage, ex);
			}
		} else{
			try {
				File rootFolder = new File(slideShowFolder);
				File files[] = rootFolder.listFiles();
				if (files !=null){// could be null if folder doesn't exist or we don't have permission to access it.
					for (int x=0; x<files.length;x++){
						if (files[x].isDirectory()){
							slideShowNames.add(files[x].getName());
						}
					}
					Collections.sort(slideShowNames);
				}
				
			} catch (Exception ex){
				errorMessage="Error getting slide show list from file path " + slideShowFolder + ": " + ex.getMessage();
				LOG.error(errorMessage, ex);
			}
		}
		return slideShowNames;
	}
	
	public ArrayList<String> getSlideNames(){
		 if (slideNames != null)
			 return slideNames;
		 
		 slideNames = new ArrayList<String>();
		 // Only a listed folder name or "" passes, so showID cannot point the listing anywhere
		 // else.
		 if (!isKnownShow(showID)){
			 LOG.warn("Unknown slide show requested: " + showID);
			 return slideNames;
		 }
		 try {
			 if (isUNC){
				NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication(slideShowDomain, slideShowUser, slideShowPassword);			 
				SmbFile smbImagePath = new SmbFile(slideShowFolder + showID + "/", auth);
				String[] files = smbImagePath.list();
				 for (int x=0; x<files.length;x++){
					 String fileName = files[x];
					 // The extension check is case-insensitive; any other files are skipped.
					 if (fileName.toLowerCase().endsWith(".png") || fileName.toLowerCase().endsWith(".jpg") || fileName.toLowerCase().endsWith(".gif")){
						slideNames.add(files[x]);					 }
				 }
			 } else {
				 File f = new File(PrefsHelper.getStringPreference("slideshow.folder") + "\\" + showID);
				 File[] files = f.listFiles();
				 for (int x=0; x<files.length;x++){
					 String fileName = files[x].getName().toLowerCase();
					 if (fileName.toLowerCase().endsWith(".png") || fileName.toLowerCase().endsWith(".jpg") || fileName.toLowerCase().endsWith(".gif")){
					 	slideNames.add(files[x].getName());
					 }
				 }
			 }
		 } catch (Exception ex){
			 // On failure the names gathered so far stay cached and are returned.
			 errorMessage = "Error getting list of slide show Names: " + ex.getMessage();
			 	LOG.error(errorMessage, ex);
		 }
		 return slideNames;
	}
	
	private boolean isKnownShow(String id){
		// null gives false, "" gives true, and any other ID must exactly match a listed name.
		return id != null && (id.length() == 0 || getSlideShowNames().contains(id));
	}
	
	public ArrayList<String> getSlideLinks(){
		// With no show, the current field is returned, and it may still be null.
		if (showID == null)
			return slideLinks;
		if (slideLinks != null)
			return slideLinks;
		// Called for its side effect of filling the slideNames field.
		getSlideNames();
		slideLinks = new ArrayList<String>();
		if (this.slideNames != null){
			for(String name: this.slideNames){
				// encoded, so that names with &, + or % still reach loadimage whole
				slideLinks.add("/action?action=loadimage&path=" + URLEncoder.encode(slideShowFolder + showID + (isUNC?"/":"\\") + name, StandardCharsets.UTF_8));
			}
		}
		return slideLinks;
	}
	
	public String getShowID() {
		return showID;
	}
	
	public String getFormattedShowID() {
		// Both null and empty come back as "".
		if (showID == null || "".equals(showID)){
			return "";
		}
		return showID;
	}
	
	public void setShowID(String showID) {
		this.showID = showID;
	}

	public int getSlideShowInterval() {
		return slideShowInterval;
	}

	public void setSlideShowInterval(int slideShowInterval) {
		this.slideShowInterval = slideShowInterval;
	}
	
	public String getErrorMessage(){
		return errorMessage;
	}
	
	public boolean hasErrorMessage(){
		// Both null and an empty message count as no error.
		if (errorMessage == null || "".equals(errorMessage)){
			return false;
		}
		return true;
	}
}
