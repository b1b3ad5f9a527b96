/*
 * Shows a progress dialog with a message that the user cannot dismiss. getInstance stores the
 * message and turns off the fragment's cancelable flag, and onCreateDialog builds a ProgressDialog
 * with back presses and outside touches disabled.
 */
package cz.eltelio.halberstat.waiter.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class WaitDialogFragment extends DialogFragment {

    public static final WaitDialogFragment getInstance(String message) {
        Bundle args = new Bundle();
        args.putString("message", message);
        WaitDialogFragment frag = new WaitDialogFragment();
        frag.setArguments(args);
        // Set on the fragment as well as the dialog, because DialogFragment applies its own flag
        // to the dialog it shows.
        frag.setCancelable(false);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog waitDialog = new ProgressDialog(getActivity());
        waitDialog.setMessage(getArguments().getString("message"));
        waitDialog.setCancelable(false);
        waitDialog.setInverseBackgroundForced(true);
        waitDialog.setCanceledOnTouchOutside(false);
        waitDialog.show();
        return waitDialog;
    }
}
