package com.brisanor.android.cmn.utils;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Writes the application's log (slf4j, bound to java.util.logging) into files of one folder, so
 * that the feedback form can send them along.
 */
public class LoggerConfigurator {

    private static final int LOG_FILE_SIZE_LIMIT = 512 * 1024;
    private static final int LOG_FILE_COUNT = 2;

    private static String logPath;
    private static FileHandler fileHandler;

    /**
     * Folder of the log files; null until {@link #configure(Context)} has run.
     */
    public static String getLogPath() {
        return logPath;
    }

    /**
     * Called once at application start: adds a rotating file handler in the "logs" folder of the
     * application's files to the root logger, replacing the one of an earlier call.
     */
    public static synchronized void configure(Context context) {
        File folder = new File(context.getFilesDir(), "logs");
        folder.mkdirs();

        Logger rootLogger = Logger.getLogger("");
        if (fileHandler != null) {
            rootLogger.removeHandler(fileHandler);
            fileHandler.close();
            fileHandler = null;
        }

        try {
            FileHandler handler = new FileHandler(folder.getAbsolutePath() + File.separator + "application%g.log",
                    LOG_FILE_SIZE_LIMIT, LOG_FILE_COUNT, true);
            handler.setFormatter(new SimpleFormatter());
            rootLogger.addHandler(handler);
            fileHandler = handler;
        } catch (IOException e) {
            rootLogger.warning("Log file could not be opened: " + e);
        }

        logPath = folder.getAbsolutePath();
    }
}
