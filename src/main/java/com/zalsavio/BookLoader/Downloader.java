package com.zalsavio.BookLoader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Downloads a zip over HTTP, resuming a partial file when possible, then unpacks it to the target
 * path.
 */
public class Downloader {
		
	public static final int BUFFER_SIZE = 8192;

	/**
	 * These codes are also indexes into statuses, so the two must stay in the same order.
	 */
	public static final int DOWNLOADING = 0;
	public static final int COMPLETE    = 1;
	public static final int PAUSE       = 2;
	public static final int ERROR       = 3;
	public static final int EXTRACT     = 4;
	
	private long fileLength = 0; // in bytes
	private String lastModified;
	private volatile int status = PAUSE;
	private File downloadedFile;
	private int timeout = 60 * 1000;
	private boolean startNewDownload = true;
	private String[] statuses = { "Downloading", "Complete", "Pause", "Error", "Extract" };
	
	/**
	 * The arguments are not stored; call setResume to seed lastModified and status.
	 */
	public Downloader (String _lastModified, int _lastStatus) {
	}
	
	public Downloader setResume(String _lastModified, int _lastStatus) {
		lastModified = _lastModified;
		status = _lastStatus;
		return this;
	}

	public void downloadFile(String urlStr, String _toFile, final DownloadListener downloadListener) throws IOException {
			
		// The archive is saved as "<_toFile>.zip", and the unpacked folder later takes the name
		// _toFile itself.
		String toFile = _toFile+".zip";
		this.prepareDownload(urlStr, toFile, downloadListener);
		
		HttpURLConnection connection = createConnection(urlStr, downloadListener, true);
		this.setStatus(DOWNLOADING);
 
		// The Range header must be set before getInputStream, which sends the request. The resume
		// starts at the current size of the partial file.
		if (!startNewDownload) {
            connection.setRequestProperty("Range", "bytes=" + downloadedFile.length() + "-");
		}

		InputStream is = new BufferedInputStream(connection.getInputStream(), BUFFER_SIZE);
		
		FileOutputStream fos;
		long completeBytesRead = 0;
		boolean endedShort = false;
		
		// On resume the bytes already on disk count toward progress and the file is opened for
		// append. For example, 30 MB on disk plus 10 MB read gives 40 MB.
		try {
			if (!startNewDownload) {
				completeBytesRead += downloadedFile.length();
				fos = new FileOutputStream(toFile, true);
			} else {
				fos = new FileOutputStream(toFile);
				// Saved so that a later prepareDownload can tell whether the server file changed.
				lastModified = connection.getHeaderField("Last-Modified");
			}
		} catch (IOException e) {
			// The target can't be opened: the connection is released before the error goes up.
			is.close();
			connection.disconnect();
			throw e;
		}

		try {
	        int read;
	        byte buffer[] = new byte[BUFFER_SIZE];
			// The loop ends when the stream ends or when another thread moves status away from
			// DOWNLOADING, for example to PAUSE.
			while (this.getStatus() == DOWNLOADING && (read = is.read(buffer)) != -1) {
				completeBytesRead += read;
	            fos.write(buffer, 0, read);
	            // Reaching the full length switches to EXTRACT, which also ends the loop. Download
	            // maps to 0 to 90%: 45 of 100 MB gives 40.
	            if (completeBytesRead == fileLength) {
	            	// unzip
	            	completeBytesRead = 0;
					downloadListener.progressUpdate(90);
					this.setStatus(EXTRACT);
	            } else {
		    		downloadListener.progressUpdate((int)(90 * completeBytesRead / fileLength));
	            }
			}
			// The stream ended before the full length, with no pause. A read error instead goes up
			// to the caller, which reports it.
			endedShort = this.getStatus() == DOWNLOADING;
		} finally {
			fos.close();
			is.close();
			connection.disconnect();
			// Anything short of EXTRACT, including a pause, ends as ERROR. A stream that ended short
			// sends -1, which the listener takes for an error.
			if (this.getStatus() == EXTRACT) {

				String destDir = _toFile+"-tmp";
				unzip(toFile, destDir, downloadListener);
				
				File unpackedDir = new File(destDir);
				File bookDir = new File(_toFile);
				// A failed unzip keeps the earlier book and the zip. Else the earlier book gives way
				// to the new one, and only a successful rename and delete of the zip marks COMPLETE
				// and sends 100.
				File archive = new File(toFile);
				if (this.getStatus() == EXTRACT && delete(bookDir) && unpackedDir.renameTo(bookDir) && archive.delete()) {
					this.setStatus(COMPLETE);
					downloadListener.progressUpdate(100);
				} else {
					this.setStatus(ERROR);
					downloadListener.progressUpdate(-1);
				}
			} else {
				this.setStatus(ERROR);
				if (endedShort) {
					downloadListener.progressUpdate(-1);
				}
    	    }
		}
	}
	
	/**
	 * Deletes file and, for a folder, all that it holds. True when nothing is left.
	 */
	private static boolean delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
		return !file.exists();
	}
	
	/**
	 * Unpacks zipFile into location and reports 90 to 99%. Any exception is caught and turned into
	 * ERROR instead of being thrown.
	 */
	public void unzip(String zipFile, String location, DownloadListener downloadListener) throws IOException {
	    long maxProgress = 99;
	    long currentProgress = 0;
	    long totalSize = 0;
	    
	    try {

	        // for check unzip progress
	        File file = new File(zipFile);
	        totalSize = file.length();
	        
	        // A trailing slash lets entry names be appended as children of location.
	        if (!location.endsWith("/"))
	        	location += "/"; 
	        File f = new File(location);
	        if (!f.isDirectory())
	            f.mkdirs();
	        ZipInputStream zin = new ZipInputStream(new BufferedInputStream(
	        		new FileInputStream(zipFile), BUFFER_SIZE));
	        try {
	            ZipEntry ze = null;
	            while ((ze = zin.getNextEntry()) != null) {
	            	
	                String path = location + ze.getName();
	                File unzipFile = new File(path);

	                // skip entries that would be written outside the target directory
	                if (!unzipFile.getCanonicalPath().startsWith(f.getCanonicalPath() + File.separator)) {
	                    continue;
	                }

	                if (ze.isDirectory()) {
	                    if (!unzipFile.isDirectory())
	                        unzipFile.mkdirs();
	                } else {

	                    // check for and create parent directories if they don't exist
	                    File parentDir = unzipFile.getParentFile();
	                    if ( null != parentDir ) {
	                        if ( !parentDir.isDirectory() ) {
	                            parentDir.mkdirs();
	                        }
	                    }
	                    
	                    FileOutputStream fout = new FileOutputStream(unzipFile, false);
	                    BufferedOutputStream fileOut = new BufferedOutputStream(fout, BUFFER_SIZE);
	                    try {
	                        int readBytes;
	                        byte readBuffer[] = new byte[BUFFER_SIZE];
	                        while((readBytes = zin.read(readBuffer, 0, BUFFER_SIZE)) != -1) {
	                        	fileOut.write(readBuffer, 0, readBytes);
			            	}
	                    } finally {
	                    	fileOut.flush();
	                    	fileOut.close();
	                    }
	                }
	                // This estimates progress from compressed size against the zip size. At half,
	                // 99*50/100 = 49, times 0.1 is 4.9, which truncates to 4, giving 94.
	                currentProgress += ze.getCompressedSize();
	                downloadListener.progressUpdate((int) (maxProgress * currentProgress / totalSize * 0.1) + 90);
	            }
	            // Stays at 99; downloadFile sends 100 only after the zip is removed.
	            downloadListener.progressUpdate((int) maxProgress);
	            
	        } finally {
	            zin.close();
	        }
	    }
	    catch (Exception e) {
	    	this.setStatus(ERROR);
	    }
	}
	
	/**
	 * A separate connection reads the length and Last-Modified before the real request. A fresh
	 * download happens when there is no partial file, the file is already full or larger, or
	 * Last-Modified changed or is missing. An unknown length (-1) always forces a fresh download.
	 */
	private void prepareDownload(String urlStr, String toFile, final DownloadListener downloadListener) throws IOException {
		HttpURLConnection conn = createConnection(urlStr, downloadListener, true);
				
		downloadedFile = new File(toFile);
		String remoteLastModified = conn.getHeaderField("Last-Modified");
		fileLength = conn.getContentLength();
		
		startNewDownload = !downloadedFile.exists()
				|| downloadedFile.length() >= fileLength
				|| remoteLastModified == null
				|| !remoteLastModified.equalsIgnoreCase(lastModified);

		conn.disconnect();
	}
	
	private HttpURLConnection createConnection(String urlStr, final DownloadListener downloadListener, boolean doInput) throws IOException {
		URL url = new URL(urlStr);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setDoInput(doInput);
		conn.setReadTimeout(timeout);
		conn.setConnectTimeout(timeout);

		return conn;
	}
	
	/**
	 * The status must be 0 to 4.
	 */
	public String getStatusStr() {
		return statuses[getStatus()];
	}
	
	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getLastModified() {
		return lastModified;
	}
}
