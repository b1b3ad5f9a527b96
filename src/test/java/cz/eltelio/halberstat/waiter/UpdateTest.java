package cz.eltelio.halberstat.waiter;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import cz.eltelio.halberstat.waiter.activity.AttributionActivity;
import cz.eltelio.halberstat.waiter.activity.SettingsActivity;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class UpdateTest extends TestBase {

    /** The About screen from the licence link in the settings (gear icon on the main screen). */
    AttributionActivity about() throws Exception {
        SettingsActivity settings = openSettings(startMain());
        clickText(root(settings), "Licence");
        return next(settings, AttributionActivity.class);
    }

    /** Update with a progress dialog; once it closes, returns the intent the app started (or null). */
    static Intent update(AttributionActivity about) throws Exception {
        clickText(root(about), "Aktualizovat");
        ProgressDialog progress = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog instanceof ProgressDialog)
                progress = (ProgressDialog) dialog;
        assertEquals("Stahuji soubor aplikace...", shadowOf(progress).getMessage());
        ProgressDialog shown = progress;
        waitUntil(() -> !shown.isShowing());
        settle();
        return shadowOf(about).getNextStartedActivity();
    }

    @Test
    public void linksOpenTheBrowserAndUpdateOpensTheInstaller() throws Exception {
        final byte[] apk = new byte[5000];
        Arrays.fill(apk, (byte) 'A');
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        http.createContext("/WirelessWaiter/WirelessWaiter.apk", exchange -> {
            exchange.sendResponseHeaders(200, apk.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(apk);
            }
        });
        http.start();
        try {
            AttributionActivity about = about();
            int[] links = {R.id.tv0, R.id.tv2, R.id.tv4, R.id.tv6, R.id.tv8, R.id.tv10, R.id.tvAM};
            String[] urls = {"http://www.vendor.example", "http://www.freepik.com", "http://www.flaticon.com",
                    "http://creativecommons.org/licenses/by/3.0/", "https://materialdesignicons.com/",
                    "http://creativecommons.org/licenses/by/4.0/", "http://developer.example"};
            for (int i = 0; i < links.length; i++) {
                click(about, links[i]);
                Intent browser = shadowOf(about).getNextStartedActivity();
                assertEquals(Intent.ACTION_VIEW, browser.getAction());
                assertEquals(urls[i], browser.getDataString());
            }

            Intent installer = update(about);
            assertEquals(Intent.ACTION_VIEW, installer.getAction());
            assertEquals("application/vnd.android.package-archive", installer.getType());
            assertArrayEquals(apk, Files.readAllBytes(new File(installer.getData().getPath()).toPath()));
        } finally {
            http.stop(0);
        }
    }

    @Test
    public void failedDownloadShowsTheError() throws Exception {
        AttributionActivity about = about();
        assertNull(update(about));
        assertEquals("Soubor aplikace se nepodařilo stáhnout!", dialogMessage());
    }
}
