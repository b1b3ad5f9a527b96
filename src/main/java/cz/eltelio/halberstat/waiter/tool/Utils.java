package cz.eltelio.halberstat.waiter.tool;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

public class Utils {

    /**
     * Creates the folder (with its parents) if it does not exist yet.
     */
    public static void createFolderIfNotExists(String absolutePath) {
        File folder = new File(absolutePath);
        if (!folder.exists()) {
            folder.mkdirs();
        }
    }

    /**
     * The exception's whole stack trace as text (for the log).
     */
    public static String exceptionStackTraceToStr(Exception e) {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }
}
