/*
 * Extracts every entry of a zip file into a destination directory on a background thread and
 * reports progress and completion back through Handlers. unarchiveWithCompletionHandler stores the
 * handler and starts a thread that runs unarchive and then posts onRequestCompleted. During
 * extraction, a progress update is posted whenever the fraction moves by more than 0.02. Failures
 * are not thrown but kept in error, which onRequestCompleted turns into onError or
 * onSuccess(null). Both Handlers are created when the object is built, so it must be constructed
 * on a thread with a Looper, normally the main thread.
 */
package com.brisanor.android.lcmn.utils;

import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Unarchiver {

	private static final Logger logger = LoggerFactory.getLogger(Unarchiver.class);

	private String zipFilePath;
	private String outputDestinationPath;
	private Thread thread;
	private float progress;
	private CompletionHandler completionHandler;
	private ProgressHandler progressHandler;
	private Throwable error;

	protected synchronized float getProgress() {
		return progress;
	}

	protected synchronized void setProgress(float progress) {
		this.progress = progress;
	}

	public interface ProgressHandler {
		public void onProgressUpdate(float progress);
	}

	public interface CompletionHandler {
		public void onSuccess(Object result);

		public void onError(Throwable error);
	}

	/**
	 * destinationPath is joined to entry names without a separator, so it must end with one. For
	 * example, "out" plus "a.txt" gives "outa.txt", which fails the containment check in
	 * unarchive.
	 */
	public Unarchiver(String zipFilePath, String destinationPath) {
		this.zipFilePath = zipFilePath;
		this.outputDestinationPath = destinationPath;
		File outputDestinationFile = new File(outputDestinationPath);
		if (outputDestinationFile.isDirectory()) {
			createSubdirectoryIfNotExist("");
		}
	}
	
	public void setProgressHandler(ProgressHandler progressHandler) {
		this.progressHandler = progressHandler;
	}

	public void unarchiveWithCompletionHandler(CompletionHandler handler) {
		this.completionHandler = handler;
		this.progress = 0;
		this.thread = new Thread() {
			public void run() {
				unarchive();
				// Completion is posted after unarchive returns on every path, including the early
				// return when the zip cannot be opened.
				mainThreadHandler.post(mainThreadCompletionHandlerRunnable);
			}
		};
		thread.start();
	}

	final Handler mainThreadHandler = new Handler();
	final Runnable mainThreadCompletionHandlerRunnable = new Runnable() {
		public void run() {
			onRequestCompleted();
		}
	};

	private void unarchive() {
		File toDir = new File(outputDestinationPath);
		if (!toDir.exists()) {
			toDir.mkdirs();
		}
		ZipFile zipFile = null;
		Enumeration<? extends ZipEntry> entries = null;
		// One 1 KiB copy buffer is reused for every entry.
		byte[] buffer = new byte[1024];
		int count;
		int filesExtracted = 0;
		try {
			zipFile = new ZipFile(zipFilePath);
			logger.debug("Number of elements in zip: " + zipFile.size());
			entries = zipFile.entries();
		} catch (Exception e) {
			logger.error(e.getMessage());
			error = e;
			return;
		}

		try {
			while (entries.hasMoreElements()) {
				try {
					ZipEntry ze = entries.nextElement();
					String filename = outputDestinationPath + ze.getName();
					// reject entries that would be written outside the destination
					String destPath = new File(outputDestinationPath).getCanonicalPath() + File.separator;
					// Canonical paths resolve ".." segments and links, so an entry such as "../x"
					// lands outside destPath and stops extraction with an error.
					if (!new File(filename).getCanonicalPath().startsWith(destPath)) {
						throw new Exception("Entry is outside of the target dir: " + ze.getName());
					}
					logger.debug("extract " + filename);
					if (!ze.isDirectory()) {
						File f = new File(filename);
						File parentDir = f.getParentFile();
						if (parentDir != null && !parentDir.exists()) {
							parentDir.mkdirs();
						}
						// Both streams are closed even when the copy fails.
						try (FileOutputStream fout = new FileOutputStream(filename);
								InputStream is = zipFile.getInputStream(ze)) {
							while ((count = is.read(buffer)) != -1) {
								fout.write(buffer, 0, count);
							}
						}
					} else {
						File entryDir = new File(filename);
						entryDir.mkdirs();
					}
					// Directory entries count too, so a complete extraction makes filesExtracted
					// equal zipFile.size().
					filesExtracted++;
				} catch (Exception e) {
					logger.error(e.getMessage());
					error = e;
					// The first failing entry ends the loop, and the count check below leaves this
					// error in place.
					break;
				}

				float newProgress = (float) filesExtracted / (float) zipFile.size();

				// Example: with 100 entries, each entry adds 0.01, so an update is posted about
				// every third entry.
				if (Math.abs(newProgress - progress) > 0.02) {
					progress = newProgress;
					mainThreadHandler.post(mainThreadProgressHandlerRunable);
				}
			}
			// This catches a loop that ended early without an error being recorded.
			if (zipFile.size() != filesExtracted && error == null) {
				error = new Exception("Files were not properly unpacked");
			}
			zipFile.close();
		} catch (Exception e) {
			logger.error(e.getMessage());
			error = e;
		}
	}

	protected void onRequestCompleted() {
		if (completionHandler != null) {
			if (error != null) {
				completionHandler.onError(error);
			} else {
				completionHandler.onSuccess(null);
			}
		}
	}

	final Handler mainThreadProgressHandler = new Handler();
	final Runnable mainThreadProgressHandlerRunable = new Runnable() {
		public void run() {
			onProgressUpdate();
		}
	};

	protected void onProgressUpdate() {
		if (progressHandler != null) {
			progressHandler.onProgressUpdate(getProgress());
		}
	}

	private void createSubdirectoryIfNotExist(String directory) {
		File f = new File(outputDestinationPath + directory);
		if (!f.isDirectory()) {
			f.mkdirs();
		}
	}

}
