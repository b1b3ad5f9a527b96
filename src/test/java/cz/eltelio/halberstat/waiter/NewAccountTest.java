/*
 * Checks the new-account screen: typing a name on its keypad, scanning a barcode, validating the
 * name field, and the keypad after the activity is recreated. A name with no open account gives a
 * local account that the server does not know. A known name opens that account with its order and
 * locks it on the server.
 */
package cz.eltelio.halberstat.waiter;

import android.content.Intent;
import android.widget.EditText;

import com.journeyapps.barcodescanner.CaptureActivity;

import cz.eltelio.halberstat.waiter.activity.NewAccountActivity;
import cz.eltelio.halberstat.waiter.tool.Active;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

public class NewAccountTest extends TestBase {

    @Test
    public void newNameTypedOnKeypadStartsNewAccountOnMainScreen() throws Exception {
        NewAccountActivity screen = openNewAccount();
        type(screen.findViewById(R.id.numBoardContainer), "12");
        clickText(root(screen), "OK");
        backToMain(screen);

        assertEquals("Účet 12", text(main, R.id.tvAccount));
        // The new account has id -1 and exists only locally, since the server has no open account
        // "12".
        assertEquals(-1, Active.account.getId().intValue());
        assertEquals(Collections.emptyList(), orderRows());
        assertNull(server.getOpenAccount("12"));
    }

    /** The keypad still types after the screen is recreated (e.g. turned). */
    @Test
    public void keypadTypesAfterTheScreenIsRecreated() throws Exception {
        loggedIn();
        // recreate() builds a new activity instance, and the keypad must still write into that
        // instance's etName.
        ActivityController<NewAccountActivity> screen = Robolectric.buildActivity(NewAccountActivity.class).setup().recreate();
        type(screen.get().findViewById(R.id.numBoardContainer), "7");
        assertEquals("7", text(screen.get(), R.id.etName));
    }

    @Test
    public void scannedExistingNameOpensThatAccount() throws Exception {
        NewAccountActivity screen = openNewAccount();
        // scanBarcode answers the started CaptureActivity with "3", and the screen puts that into
        // the name field.
        Intent scanner = scanBarcode(screen, "Skenovat", "3");
        assertEquals(CaptureActivity.class.getName(), scanner.getComponent().getClassName());
        assertEquals("3", ((EditText) screen.findViewById(R.id.etName)).getText().toString());
        backToMain(screen);

        assertEquals("Účet 3", text(main, R.id.tvAccount));
        assertEquals(1, Active.account.getId().intValue());
        // Account 3 already holds two Pivo at 45,00, and opening it sets its server lock to 1.
        assertEquals(Arrays.asList("2 Pivo 0,5 l 45,00"), orderRows());
        assertEquals(1, server.getOpenAccount("3").get("lock").getAsInt());
    }

    @Test
    public void emptyNameOrTwoDotsAreRefusedOnTheField() throws Exception {
        NewAccountActivity screen = openNewAccount();
        EditText name = screen.findViewById(R.id.etName);
        // OK with an empty name sets an error on the field. "1.2.3" has two dots and gets a
        // different error, and the screen stays open with no active account.
        clickText(root(screen), "OK");
        assertEquals("Zadejte název účtu!", String.valueOf(name.getError()));
        type(screen.findViewById(R.id.numBoardContainer), "1.2.3");
        clickText(root(screen), "OK");
        assertEquals("Název může obsahovat nejvýše jednu tečku!", String.valueOf(name.getError()));
        settle();
        assertFalse(screen.isFinishing());
        assertNull(Active.account);
    }
}
