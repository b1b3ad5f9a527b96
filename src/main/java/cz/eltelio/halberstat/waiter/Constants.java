/*
 * Defines app-wide constants: a log tag, a broadcast action string for connection changes, the
 * directory name for files, the update download address, three date and time formats and a boolean
 * flag.
 */
package cz.eltelio.halberstat.waiter;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Aplikační konstanty
 */
public class Constants {

    public static final String TAG = "Waiter";
    public static final String ADMIN_PASSWORD = "123";

    public static final String CONNECTION_CHANGED = "cz.eltelio.halberstat.waiter.connection_changed";

    public static final String FILE_DIR = "WirlessWaiter";                                          // adresář pro soubory
    public static final String UPDATE_URL = "http://updates.example/WirelessWaiter/WirelessWaiter.apk"; // url na aktualizační soubor

    /**
     * These formatters are shared static instances, and SimpleDateFormat keeps mutable state, so
     * use from several threads at once needs outside synchronisation.
     */
    public static final SimpleDateFormat DATE_TIME_FORMAT = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault());
    public static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());

    public static final boolean PLAY_SERVICES = false;

}
