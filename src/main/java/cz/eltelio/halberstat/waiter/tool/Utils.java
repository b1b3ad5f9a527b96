package cz.eltelio.halberstat.waiter.tool;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

public class Utils {

    /**
     * Vytvoří složku (i s nadřazenými), pokud ještě neexistuje.
     */
    public static void createFolderIfNotExists(String absolutePath) {
        File folder = new File(absolutePath);
        if (!folder.exists()) {
            folder.mkdirs();
        }
    }

    /**
     * Celý výpis zásobníku výjimky jako text (pro log).
     */
    public static String exceptionStackTraceToStr(Exception e) {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }
}
