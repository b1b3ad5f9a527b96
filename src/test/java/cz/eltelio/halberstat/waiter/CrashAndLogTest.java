/*
 * Checks crash reporting and the log file from outside the UI. One test raises an exception
 * through the ACRA error reporter and runs its sending job by hand, expecting one UTF-8 text
 * report under WirlessWaiter/crashes. The other tests use actAndSync to perform a user action and
 * a data sync, then check which kinds of lines reach today's log file depending on the two logging
 * switches. Before each test freshLogger clears the Logger singleton, so no logger carries over
 * from an earlier test.
 */
package cz.eltelio.halberstat.waiter;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Environment;
import android.widget.CompoundButton;

import cz.eltelio.halberstat.waiter.activity.SettingsActivity;
import cz.eltelio.halberstat.waiter.tool.PreferenceTool;
import cz.eltelio.halberstat.waiter.tool.logging.Logger;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;

import org.acra.ACRA;
import org.acra.config.CoreConfigurationBuilder;
import org.acra.sender.SenderService;
import org.acra.util.StubCreator;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CrashAndLogTest extends TestBase {

    File log;

    @Before
    public void freshLogger() throws Exception {
        // The static _logger is cleared through reflection so the next log call creates a new
        // logger.
        Field logger = Logger.class.getDeclaredField("_logger");
        logger.setAccessible(true);
        logger.set(null, null);
        // The log file for today, named with Constants.DATE_FORMAT, is the only file these tests
        // read.
        log = new File(Environment.getExternalStorageDirectory(), "WirlessWaiter/log/log_" + Constants.DATE_FORMAT.format(new Date()) + ".txt");
    }

    @Test
    public void crashIsWrittenAsReportFile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // ACRA still holds the app reporter from an earlier test; this app sets it up as App does
        Field reporter = ACRA.class.getDeclaredField("errorReporterSingleton");
        reporter.setAccessible(true);
        reporter.set(null, StubCreator.createErrorReporterStub());
        ACRA.init(app);
        settle();
        // A message with Czech diacritics also checks that the report text survives as UTF-8.
        ACRA.getErrorReporter().handleException(new IllegalStateException("Pád číšníka"));

        // Robolectric's JobScheduler only records the sending job: the system runs it with a message from ACRA
        JobInfo job = app.getSystemService(JobScheduler.class).getAllPendingJobs().get(0);
        assertEquals(SenderService.class.getName(), job.getService().getClassName());
        // This builds the work that the pending job would deliver: the configuration, plus
        // approval so that reports still waiting are sent.
        Intent work = new Intent().putExtra(SenderService.EXTRA_ACRA_CONFIG, new CoreConfigurationBuilder(app).build())
                .putExtra(SenderService.EXTRA_APPROVE_REPORTS_FIRST, true);
        // onHandleWork is not public, so it is called through reflection on a service that
        // Robolectric has set up.
        Method handleWork = SenderService.class.getDeclaredMethod("onHandleWork", Intent.class);
        handleWork.setAccessible(true);
        handleWork.invoke(Robolectric.setupService(SenderService.class), work);

        // Exactly one report, a .txt file, must land in the crashes folder.
        File[] reports = new File(Environment.getExternalStorageDirectory(), "WirlessWaiter/crashes").listFiles();
        assertEquals(1, reports.length);
        assertTrue(reports[0].getName().endsWith(".txt"));
        String report = new String(Files.readAllBytes(reports[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(report.contains("java.lang.IllegalStateException: Pád číšníka"));
    }

    /** Tap on PLU with an empty input, and a data sync from the settings. */
    void actAndSync() throws Exception {
        click(main, R.id.btPlu);
        // This takes the activity that the PLU tap started off the queue before the settings
        // screen is opened.
        shadowOf(main).getNextStartedActivity();
        SettingsActivity settings = openSettings(main);
        // Clearing App.data lets waitUntil notice when the sync has delivered new data.
        App.data = null;
        click(settings, R.id.ibSync);
        waitUntil(() -> App.data != null);
        settle();
    }

    @Test
    public void switchedOnLoggingAppendsActionsAndCommunication() throws Exception {
        startMain();
        SettingsActivity settings = openSettings(main);
        // User-action logging is on by default, so only communication logging has to be switched
        // on.
        assertTrue(((CompoundButton) settings.findViewById(R.id.swLogUserActions)).isChecked());
        click(settings, R.id.swLogCommunication);
        saveSettings(settings);
        actAndSync();
        String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        // The input is empty, so the action line ends right after "input=".
        assertTrue(text.contains("] > Akce > On PLU button click - main screen - input="));
        assertTrue(text.contains("] > Komunikace > Odesláno: "));
        assertTrue(text.contains("] > Komunikace > Přijato: "));
    }

    @Test
    public void eachSwitchGovernsItsOwnKind() throws Exception {
        PreferenceTool.getInstance().setLogUserAction(false);
        startMain();
        actAndSync();
        // With action logging off and communication logging not switched on, the log folder must
        // not even be created.
        assertFalse(log.getParentFile().exists());

        PreferenceTool.getInstance().setLogCommunication(true);
        actAndSync();
        String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        assertTrue(text.contains("> Komunikace > Přijato: "));
        // Turning on communication alone must not bring back action lines.
        assertFalse(text.contains("> Akce > "));
    }
}
