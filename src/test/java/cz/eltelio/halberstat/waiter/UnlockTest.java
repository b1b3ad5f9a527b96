package cz.eltelio.halberstat.waiter;

import cz.eltelio.halberstat.waiter.activity.SecurityActivity;
import cz.eltelio.halberstat.waiter.tool.PreferenceTool;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class UnlockTest extends TestBase {

    @Test
    public void allowedDeviceUnlocksAndOpensMainScreen() throws Exception {
        startMain();
        assertFalse(PreferenceTool.getInstance().isLocked());
    }

    @Test
    public void refusedUnlockKeepsTheLock() throws Exception {
        SecurityActivity security = launchLocked();
        PreferenceTool.getInstance().storeUid("waiter-2");
        unlockClick(security);
        waitForDialog("Toto zařízení není povoleno!");

        server.setDatabaseDown(true);
        unlockClick(security);
        waitForDialog("Database not connected");

        server.stop();
        unlockClick(security);
        waitForDialog("Nepodařilo se spojit se serverem!");

        assertTrue(PreferenceTool.getInstance().isLocked());
        assertFalse(security.isFinishing());
        assertNull(App.data);
    }

    @Test
    public void demoUnlockNeedsNoServer() throws Exception {
        server.stop();
        PreferenceTool.getInstance().setDemo(true);
        SecurityActivity security = launchLocked();
        unlockClick(security);
        assertTrue(security.isFinishing());
        assertFalse(PreferenceTool.getInstance().isLocked());
    }
}
