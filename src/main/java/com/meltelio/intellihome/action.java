/*
 * Routes every GET and POST for the web front end through one servlet. Three built-in action
 * values are served directly: a thermostat file digest, a log file download and an image stream.
 * Any other request is matched to a configured module by name. The module's model class is created
 * by reflection, the method mapped to the action is called with the request, and the model is
 * stored as the "model" attribute. Control then goes to the action's display page or to the error
 * page, chosen by the model's getErrorMessage result, so model classes such as the floor plan
 * model must declare that method.
 */
package com.meltelio.intellihome;

import com.meltelio.intellihome.helpers.HttpHelper;
import com.meltelio.intellihome.helpers.PrefsHelper;
import com.meltelio.intellihome.modules.Action;
import com.meltelio.intellihome.modules.InitializationManager;
import com.meltelio.intellihome.modules.Module;
import com.meltelio.intellihome.nest.DigesterThermostat;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;

import org.apache.log4j.Appender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;

public class action extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private static Logger LOG = Logger.getLogger(action.class);
	
	/**
	 * Default content type; the log download and image branches replace it with the file's own
	 * type before writing any bytes.
	 */
	private static final String CONTENT_TYPE = "text/html; charset=UTF-8";
	private static final String ACTION_SAVE_DATA = "savedata";
	private static final String ACTION_DOWNLOAD_LOG = "downloadlog";
	private static final String ACTION_LOAD_IMAGE = "loadimage";
	/**
	 * Name of the no-argument method looked up on each model class after its action method runs;
	 * it is found with getDeclaredMethod, so an inherited one is not seen and the lookup throws
	 * into the view exception branch.
	 */
	private static final String ERROR_METHOD_NAME = "getErrorMessage";
	private static final String ERROR_PAGE_URL = "/modules/error.jsp";

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
	}


	/**
	 * GET requests are handled exactly like POST, so every action and module can be reached
	 * through either method.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doPost(request, response);
	}


	public void doPost(HttpServletRequest request,HttpServletResponse response) throws ServletException, IOException {
		response.setContentType(CONTENT_TYPE);
		String actionName = request.getParameter("action");
		String requestedModule = request.getParameter("module");
		// With neither parameter present the module loop runs with "launcher"; with an action but
		// no module, requestedModule stays null, no module name equals it, and unless the action
		// is built in only an empty body is written.
		if ((actionName == null) && (requestedModule == null))
			requestedModule = "launcher";
		String responseText = "";

		LOG.debug("module: " + requestedModule + ", action: " + actionName);

		// Fixed digester run that parses one stored file and writes the returned text as the whole
		// response, without touching modules.
		if (ACTION_SAVE_DATA.equals(actionName)) {
			DigesterThermostat digester = new DigesterThermostat("c:\\acmehome\\data\\down_20121219_125433.xml", "down_thermostat");
			responseText += digester.processFile();
			response.getWriter().print(responseText);
			return;
		} else if (ACTION_DOWNLOAD_LOG.equals(actionName)) {
			// Picks the Nth FileAppender among the root logger's appenders, counting only
			// FileAppenders; with appenders Console, FileA, FileB and index 1, FileB's file is
			// sent. A path left empty means no appender matched and is answered with 404.
			int fileIndex = HttpHelper.getIntParameter(request, "index");
			Enumeration<?> e = Logger.getRootLogger().getAllAppenders();
			int index = 0;
			String filePath = "";
			while (e.hasMoreElements()) {
				Appender app = (Appender)e.nextElement();
				if(app instanceof FileAppender){
					if (index == fileIndex)
						filePath = ((FileAppender)app).getFile();
					index++;

				}
			}
			if ("".equals(filePath)) {
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			File downloadFile = new File(filePath);
			FileInputStream inStream = new FileInputStream(downloadFile);
			ServletContext context = getServletContext();
	        String mimeType = context.getMimeType(filePath);
	        if (mimeType == null) {
	            // set to binary type if MIME mapping not found
	            mimeType = "application/octet-stream";
	        }
	        LOG.debug("Downloading file: " + filePath + " with MIME type: " + mimeType);
	        response.setContentType(mimeType);
	        response.setContentLength((int) downloadFile.length());
	        // An attachment disposition carrying the file's own name makes browsers save the log
	        // rather than show it.
	        String headerKey = "Content-Disposition";
	        String headerValue = String.format("attachment; filename=\"%s\"", downloadFile.getName());
	        response.setHeader(headerKey, headerValue);
	        ServletOutputStream outputStream = response.getOutputStream();
	        // Copies in 4096-byte chunks until read returns -1; the finally closes the file even
	        // if writing fails, while the servlet stream is closed only after a full copy.
	        byte[] buffer = new byte[4096];
	        int bytesRead = -1;
	        try {
		        while ((bytesRead = inStream.read(buffer)) != -1) {
		            outputStream.write(buffer, 0, bytesRead);
		        }
	        } finally {
		        inStream.close();
	        }
	        outputStream.close();
			return;
		} else if (ACTION_LOAD_IMAGE.equals(actionName)) {
			String filePath = HttpHelper.getParameter(request, "path");
			// only floor plan images and files inside the slide show folder are streamed, so the share credentials reach only its host
			String slideShowFolder = PrefsHelper.getStringPreference("slideshow.folder", "").replace('\\', '/').replaceFirst("^//", "smb://");
			String slideShowDomain = PrefsHelper.getStringPreference("slideshow.domain");
			String slideShowUser = PrefsHelper.getStringPreference("slideshow.username");
			String slideShowPassword = PrefsHelper.getStringPreference("slideshow.password");
			long fileLength = 0;
			LOG.debug("streaming image (connected as " + slideShowDomain + "/" + slideShowUser + "): " + filePath);
			SmbFile smbFile = null;
			File downloadFile = null;
			// Paths starting with "smb:" are read from the share with the configured NTLM
			// credentials; any other path is treated as a local file.
			if (filePath.startsWith("smb:")) {
				NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication(slideShowDomain, slideShowUser, slideShowPassword);
				// the canonical path resolves '..' (a backslash also separates folders on a share) and drops any query
				smbFile = new SmbFile(new SmbFile(filePath.replace('\\', '/')).getCanonicalPath(), auth);
				// Answered with 403 unless the slide show folder itself is an SMB URL and the
				// file's canonical path begins with the folder's canonical path plus a slash; the
				// trailing slash keeps a sibling such as .../pics2 from matching .../pics.
				if (!slideShowFolder.startsWith("smb://") || !smbFile.getCanonicalPath().startsWith(new SmbFile(slideShowFolder + "/").getCanonicalPath())) {
					response.sendError(HttpServletResponse.SC_FORBIDDEN);
					return;
				}
				fileLength = smbFile.length();
			} else {
				downloadFile = new File(filePath);
				String canonicalPath = downloadFile.getCanonicalPath();
				// A local file passes when its canonical path lies under the floor plan data
				// folder, or under the slide show folder when that folder is set and is not an SMB
				// URL; the appended separator again stops sibling folders with a shared prefix
				// from matching.
				if (!canonicalPath.startsWith(new File(InitializationManager.getDataFloorPlanPath()).getCanonicalPath() + File.separator)
						&& ("".equals(slideShowFolder) || slideShowFolder.startsWith("smb://") || !canonicalPath.startsWith(new File(slideShowFolder).getCanonicalPath() + File.separator))) {
					response.sendError(HttpServletResponse.SC_FORBIDDEN);
					return;
				}
				fileLength = downloadFile.length();
			}
			// The type comes from the path's ending, case-insensitively; any other ending,
			// including "jpeg", leaves an empty content type.
			String mimeType = "";
			if (filePath.toLowerCase().endsWith("png"))
				mimeType = "image/png";
			else if (filePath.toLowerCase().endsWith("jpg"))
				mimeType = "image/jpeg";
			else if (filePath.toLowerCase().endsWith("gif"))
				mimeType = "image/gif";
	        response.setContentType(mimeType);
	        response.setContentLength((int) fileLength);
	        ServletOutputStream outputStream = response.getOutputStream();
	        byte[] buffer = new byte[4096];
	        int bytesRead = -1;
			// Same 4096-byte copy loop as the log download, run on whichever of smbFile or
			// downloadFile the check above set.
			if (filePath.startsWith("smb:")) {
				SmbFileInputStream inStream = new SmbFileInputStream(smbFile);
				try {
					while ((bytesRead = inStream.read(buffer)) != -1) {
			            outputStream.write(buffer, 0, bytesRead);
			        }
				} finally {
			        inStream.close();
				}
			} else {
				FileInputStream inStream = new FileInputStream(downloadFile);
				try {
					while ((bytesRead = inStream.read(buffer)) != -1) {
			            outputStream.write(buffer, 0, bytesRead);
			        }
				} finally {
			        inStream.close();
				}
			}
	        outputStream.close();
			return;
		}

		String errorMessage = "";
		// Modules are scanned in order and each one whose name equals requestedModule is handled;
		// if none matches, nothing is forwarded and the empty responseText is written below.
		ArrayList<Module> modules = InitializationManager.getModules();
		Iterator<Module> i = modules.iterator();
		while (i.hasNext()) {
			Module module = i.next();
			if (module.getName().equals(requestedModule)) {
				LOG.debug("loading module: " + module.getName());
				request.setAttribute("settingsURL", module.getSettingsLink());
				request.setAttribute("moduleName", module.getName());
				request.setAttribute("moduleLongName", module.getLongName());
				
				try {
					// A fresh model instance is created per request, so the class needs an
					// accessible no-argument constructor, and state such as an error message never
					// carries over between requests.
					Class<?> cls = Class.forName(module.getModelClass());
					Object modelClass = cls.newInstance();
					// The module maps the action name to a method name and a display page; an
					// unknown action leads to the error page rather than an exception.
					Action tempAction = module.getAction(actionName);
					if (tempAction == null) {
						errorMessage = "Invalid action '" + actionName + "' called on module '" + module.getName() + "'.";
						LOG.error(errorMessage);
					} else {
						// The action method must be declared on the model class itself and take
						// exactly one HttpServletRequest; if it is absent, getDeclaredMethod
						// throws and the outer catch builds the initialization error message.
						Method viewMethod = cls.getDeclaredMethod(tempAction.getMethod(), HttpServletRequest.class);
						if (viewMethod == null) {
							errorMessage = "Method " + tempAction.getMethod() + " not found in module:" + module.getName() + " action:" + actionName + " class:" + module.getModelClass();
							LOG.error(errorMessage);
						} else {
							viewMethod.invoke(modelClass, request);
							request.setAttribute("model", modelClass);
							
							try {
								Method errorMethod = cls.getDeclaredMethod(ERROR_METHOD_NAME);
								String errorString = "";
								if (errorMethod != null)
									errorString = (String) errorMethod.invoke(modelClass);
								// A non-empty string from getErrorMessage sends the request to the
								// error page with that text; null or empty keeps the action's
								// display page, prefixed with a slash because dispatcher paths are
								// context-relative.
								String viewPage = "/" + tempAction.getDisplayPage();
								if (errorString != null && !"".equals(errorString)) {
									request.setAttribute("errorMessage", errorString);
									viewPage = ERROR_PAGE_URL;
								}
								RequestDispatcher dispatcher = getServletContext().getRequestDispatcher(viewPage);
								dispatcher.forward(request,response);
								return;
							} catch (Exception ex) {
								// Failures while fetching the error message or forwarding end
								// here, with the exception text wrapped in plaintext tags for the
								// error page.
								errorMessage = "Exception executing view for module:" + module.getName() + " action:" + actionName + " class:" + module.getModelClass() + " - <plaintext>" + ex.getMessage() + "</plaintext>";
								LOG.error(errorMessage, ex);
							}
						}
					}
				} catch (Exception ex) {
					errorMessage = "Exception initializing class in module:" + module.getName() + " action:" + actionName + " class:" + module.getModelClass() + " - " + ex.getMessage();
					LOG.error(errorMessage, ex);
				}
				// Any recorded error is shown through the error page, with its text in the
				// errorMessage attribute.
				if (!"".equals(errorMessage)) {
					request.setAttribute("errorMessage", errorMessage);
					RequestDispatcher dispatcher = getServletContext().getRequestDispatcher(ERROR_PAGE_URL);
					dispatcher.forward(request,response);
				}
			}
        }
		// Reached when no module matched or after an error forward; responseText is still empty on
		// these paths.
		PrintWriter out = response.getWriter();
		out.print(responseText);   
	}
}
