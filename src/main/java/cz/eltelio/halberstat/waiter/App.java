/*
 * Holds app-wide state as static fields shared by every activity: the API handle, loaded data, the
 * active selection, background colours, shared date formats and a few flags. attachBaseContext
 * starts crash reporting first. onCreate then initialises the preference store, creates the Active
 * holder if none exists, and reads background colours from preferences. PreferenceTool.init must
 * run before any PreferenceTool.getInstance call, so code that reads preferences relies on this
 * startup order.
 */
package cz.eltelio.halberstat.waiter;

import android.app.Application;
import android.content.Context;

import cz.eltelio.halberstat.waiter.api.Api;
import cz.eltelio.halberstat.waiter.api.response.Data;
import cz.eltelio.halberstat.waiter.tool.Active;
import cz.eltelio.halberstat.waiter.tool.BackgroundColorData;
import cz.eltelio.halberstat.waiter.tool.PreferenceTool;
import cz.eltelio.halberstat.waiter.tool.PrintText;
import cz.eltelio.halberstat.waiter.tool.logging.AcraLocalFileExportFactory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.acra.ACRA;
import org.acra.annotation.AcraCore;

/**
 * The crash-report configuration reads build details from BuildConfig and hands reports to the
 * local-file sender factory instead of sending them anywhere else.
 */
@AcraCore(
        buildConfigClass = BuildConfig.class,
        reportSenderFactoryClasses = AcraLocalFileExportFactory.class
)
public class App extends Application {

    public static Api api;
    public static Data data;
    public static Active active;
    public static BackgroundColorData backgroundColors;

    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
    public static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    public static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault());

    /**
     * Static and mutable, so entries added here stay for the whole process lifetime until removed.
     */
    public static List<PrintText> unsuccessfulPrint = new ArrayList<>();
    public static int storno = 0;
    public static boolean selectingAccountToSeparate = false;
    public static String reload = null;

    @Override
    public void onCreate() {
        super.onCreate();
        PreferenceTool.init(this);
        // Created only when unset, so an Active instance already assigned to the static field is
        // kept, along with its selected account.
        if(active == null) {
            active = new Active();
        }
        backgroundColors = PreferenceTool.getInstance().getBackgroundColorData();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Initialised here rather than in onCreate so crash reporting is already running when
        // onCreate executes.
        ACRA.init(this);
    }
}
