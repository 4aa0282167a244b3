/*
 * Fetches a URL with an HTTP GET into the temp data folder, records each attempt that ends without
 * an exception in the download_history table, and moves finished files into the complete folder.
 * The shorter downloadFile overloads each fill in one default and delegate down to the
 * five-argument version: id "none", a file name of id plus the current epoch millis, and no
 * credentials. The result is the full local path on status 200, or null for any other status or on
 * an exception.
 */
package com.meltelio.intellihome.helpers;

import com.meltelio.intellihome.modules.InitializationManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

public class DataFileHelper {

	private static Logger LOG = Logger.getLogger(DataFileHelper.class);
	
	public static String downloadFile(String sURL) {
		return downloadFile("none", sURL);
	}
	
	public static String downloadFile(String id, String sURL) {
		Date now = new Date();
		long millis = now.getTime();
		// With id "meter" and millis 12345 the name becomes "meter_12345", so repeated downloads
		// of one id get distinct files.
		return downloadFile(id, sURL, id + "_" + millis);
	}

	public static String downloadFile(String id, String sURL, String fileName) {
		return downloadFile(id, sURL, fileName, null, null);
	}

	public static String downloadFile(String id, String sURL, String fileName, String username, String password) {
		
		String dataFolder = InitializationManager.getDataTempPath();
		// The folder path is joined by plain concatenation, so it must end with a separator for
		// the file to land inside it.
		fileName = dataFolder + fileName;
			
		DefaultHttpClient httpclient = null;
		
		LOG.debug("Downloading file: " + sURL);
		long startTime = System.currentTimeMillis();
		int fileSize = 0;
		int responseCode;
		
		Date now = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String currentTime = sdf.format(now);
		
		InputStream fis = null;
		FileOutputStream fos = null;
		
		try {
			httpclient = new DefaultHttpClient();
			// Credentials are only set when a username is given, and then apply to any host and
			// realm.
			if (username != null) {
				httpclient.getCredentialsProvider().setCredentials(
		                AuthScope.ANY, 
		                new UsernamePasswordCredentials(username, password));
			}
			

	        HttpGet httpget = new HttpGet(sURL);
	        
            HttpResponse response = httpclient.execute(httpget);
            responseCode = response.getStatusLine().getStatusCode();
            // Only exactly 200 writes a file; any other status, including other 2xx codes, makes
            // the method return null.
            if (responseCode == 200) {
            	fis = response.getEntity().getContent();
				fos = new FileOutputStream(fileName);  
				
				byte[] buffer = new byte[1024];
				int bytesRead = fis.read(buffer);
				while (bytesRead != -1) {
					fileSize = fileSize + bytesRead;
					fos.write(buffer, 0, bytesRead);  // write
					bytesRead = fis.read(buffer);
				}
            }
            else {
            	fileName = null;
            }
            EntityUtils.consume(response.getEntity());
            
		} catch (Exception ex) {
			LOG.error("Exception downloading file '" + fileName + "' from " + sURL + ": " + ex.getMessage(), ex);
			// Returning here skips the history insert; the finally block still closes the streams
			// and the client first.
			return null;
		} finally {
			// Each close has its own try, so a failure on the output stream does not keep the
			// input stream or the client open.
			try {
				if (fos != null) {	
					fos.flush();
					fos.close();
				}
			} catch (Exception ex) {
				LOG.error("Exception closing output stream: " + ex.getMessage(), ex);
			}
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (Exception ex) {
				LOG.error("Exception closing input stream: " + ex.getMessage(), ex);
			}
			if (httpclient != null) {
				httpclient.getConnectionManager().shutdown();
			}
		}
				
		try {
			long endTime = System.currentTimeMillis();
			LOG.debug("Done [" + responseCode + "]: " + sURL + ". " + fileSize + 
					   " bytes read (" + new Long(endTime - startTime).toString() + " millseconds).\n");
			
			
			// request_time is the elapsed milliseconds of the whole transfer; a failure writing
			// this row is logged but does not change the returned path.
			String sql = "INSERT INTO download_history (url, occurred, response, filename, data_id, file_size, request_time) VALUES ("
				+ "'" + DatabaseHelper.escape(sURL) + "', "
				+ "'" + currentTime+ "', "
				+ responseCode + ", "
				+ "'" + DatabaseHelper.escape(fileName) + "', "
				+ "'" + DatabaseHelper.escape(id) + "', "
				+ "'" + fileSize + "', "
				+ (endTime - startTime) + ")";
					
			DatabaseHelper db = new DatabaseHelper();
			db.Connect();
			db.Insert(sql);
			db.Close();
		}
		catch (Exception ex) {
			LOG.error("Exception writing to database: '" + fileName + "' from " + sURL + ": " + ex.getMessage(), ex);
		}
		return fileName;
	}
	
	public static void archiveFile(String fileName) {
		try {
			LOG.info("Archiving data file: " + fileName);
			String completeFolder = InitializationManager.getDataCompletePath();
			File source = new File(fileName);
			File dest = new File(completeFolder + source.getName());
			
			// The existing copy is deleted first because File.renameTo may fail on some platforms
			// when the target already exists.
			if (dest.exists()) {
				dest.delete();
			}
			source.renameTo(dest);
		}
		catch (Exception ex) {
			LOG.error("Exception archiving file " + fileName + ": " + ex.getMessage(), ex);
		}
	}
	
}
