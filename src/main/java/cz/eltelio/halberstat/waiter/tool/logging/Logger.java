/*
 * Appends time-stamped lines of user actions and communication to a daily text file under the
 * app's log folder on external storage. log and logLine both check the preference for the given
 * tag on every call, so switching logging on or off takes effect at once. They then build the line
 * and pass it to a single Logger instance that is created on first use. That instance creates the
 * folders and today's file on demand and opens the file in append mode for each line.
 */
package cz.eltelio.halberstat.waiter.tool.logging;

import android.os.Environment;

import cz.eltelio.halberstat.waiter.Constants;
import cz.eltelio.halberstat.waiter.tool.PreferenceTool;
import cz.eltelio.halberstat.waiter.tool.Utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;

/**
 * Do souboru v adresari "/WirlessWaiter/log" zaznamenava akce uzivatele a komunikaci, pokud je jejich logovani zapnute.
 */

public class Logger {
    /**
     * Created on the first write by autoLog; it holds only the folder paths.
     */
    private static Logger _logger = null;


    private String _absoluteAppFolderPath;
    private String _logFolderPath;
    private static final String FILE_NAME_PREFIX = "log";
    private static final String SUB_FOLDER = "log";

    private Logger() {
        _absoluteAppFolderPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + Constants.FILE_DIR;
        _logFolderPath = _absoluteAppFolderPath + "/" + SUB_FOLDER;

    }

    public static void log(LogTag tag, String info) {
        if (isLogActive(tag)) {
            logLineWithTimestamp(tag, info);
        }
    }

    public static void logLine(LogTag tag, String info) {
        if (isLogActive(tag)) {
            logLineWithTimestamp(tag, info);
        }
    }

    private static void logLineWithTimestamp(LogTag tag, String info) {
        Calendar calendar = Calendar.getInstance();
        String timeStamp = Constants.DATE_TIME_FORMAT.format(calendar.getTime());

        // E.g. the user action "Open table" gives "[<time stamp>] > Akce > Open table" followed by
        // a newline.
        String line = "[" + timeStamp + "] > " + tag.getName() + " > " + info + "\n";

        autoLog(line);
    }

    private static void autoLog(String info) {
        if(_logger == null)
            _logger = new Logger();
        _logger.appendToLogFile(info);
    }

    private static boolean isLogActive(LogTag tag) {
        switch (tag) {
            case UserAction:
                return PreferenceTool.getInstance().isLogUserAction();
            case Communication:
                return PreferenceTool.getInstance().isLogCommunication();
            // A tag without its own preference check here is never logged.
            default:
                return false;
        }
    }

    /**
     * Vrací název souboru podle aktuálního data
     *
     * @return ve formátu "log_<datum>.txt"
     */
    private String getFileName() {
        Calendar calendar = Calendar.getInstance();
        String dayDate = Constants.DATE_FORMAT.format(calendar.getTime());

        // The date is read on every write, so the first line after midnight starts a new file.
        String fileName = FILE_NAME_PREFIX + "_" + dayDate + ".txt";

        return fileName;
    }

    private File getFile() throws IOException {
        // The app folder must exist before the log folder can be created inside it.
        Utils.createFolderIfNotExists(_absoluteAppFolderPath);
        Utils.createFolderIfNotExists(_logFolderPath);

        File file = new File(_logFolderPath, getFileName());
        if (!file.exists()) {
            file.createNewFile();
        }
        return file;
    }

    /**
     * Na konec logovaciho souboru pripise information
     *
     * @param information (jeden vstup do souboru)
     */
    private void appendToLogFile(String information) {
        try {
            File file = getFile();

            BufferedWriter buf = new BufferedWriter(new FileWriter(file, true));
            buf.append(information);
            buf.flush();
            buf.close();
        } catch (Exception e) {
            // Failures are printed and swallowed, so logging never throws into the caller.
            e.printStackTrace();
        }
    }



    public enum LogTag {
        UserAction(1, "Akce"),
        Communication(2, "Komunikace");

        /**
         * The label written into each log line for this tag.
         */
        String name;

        public String getName() {
            return name;
        }

        int value;

        LogTag(int value, String name) {
            this.name = name;
            this.value = value;
        }
    }
}
