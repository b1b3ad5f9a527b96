package cz.eltelio.halberstat.waiter;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.journeyapps.barcodescanner.CaptureActivity;

import cz.eltelio.halberstat.waiter.activity.AccountsListActivity;
import cz.eltelio.halberstat.waiter.activity.NewAccountActivity;
import cz.eltelio.halberstat.waiter.tool.Active;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class NewAccountTest extends MainScreenBase {

    private NewAccountActivity openNewAccount() throws Exception {
        loggedIn();
        AccountsListActivity list = openAccountsList();
        waitForText(list, "3");
        clickText(list.getWindow().getDecorView(), "Nový účet");
        return next(list, NewAccountActivity.class);
    }

    private void type(NewAccountActivity screen, String keys) {
        for (char c : keys.toCharArray())
            clickText(screen.findViewById(R.id.numBoardContainer), String.valueOf(c));
    }

    @Test
    public void newNameTypedOnKeypadStartsNewAccountOnMainScreen() throws Exception {
        NewAccountActivity screen = openNewAccount();
        type(screen, "12");
        clickText(screen.getWindow().getDecorView(), "OK");
        backToMain(screen);

        assertEquals("Účet 12", text(main, R.id.tvAccount));
        assertEquals(-1, Active.account.getId().intValue());
        assertEquals(Collections.emptyList(), rows());
        assertNull(server.getOpenAccount("12"));
    }

    @Test
    public void scannedExistingNameOpensThatAccount() throws Exception {
        NewAccountActivity screen = openNewAccount();
        clickText(screen.getWindow().getDecorView(), "Skenovat");
        Intent scan = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        shadowOf(screen).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "3").putExtra("SCAN_RESULT_FORMAT", "EAN_13"));
        assertEquals("3", ((EditText) screen.findViewById(R.id.etName)).getText().toString());
        backToMain(screen);

        assertEquals("Účet 3", text(main, R.id.tvAccount));
        assertEquals(1, Active.account.getId().intValue());
        assertEquals(Arrays.asList("2 Pivo 0,5 l 45,00"), rows());
        assertEquals(1, server.getOpenAccount("3").get("lock").getAsInt());
    }

    @Test
    public void emptyNameOrTwoDotsAreRefusedOnTheField() throws Exception {
        NewAccountActivity screen = openNewAccount();
        EditText name = screen.findViewById(R.id.etName);
        clickText(screen.getWindow().getDecorView(), "OK");
        assertEquals("Zadejte název účtu!", String.valueOf(name.getError()));
        type(screen, "1.2.3");
        clickText(screen.getWindow().getDecorView(), "OK");
        assertEquals("Název může obsahovat nejvýše jednu tečku!", String.valueOf(name.getError()));
        settle();
        assertFalse(screen.isFinishing());
        assertNull(Active.account);
    }
}
