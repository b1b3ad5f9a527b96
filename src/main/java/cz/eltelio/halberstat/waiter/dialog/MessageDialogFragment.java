/*
 * Shows a one-button message dialog whose texts are stored in a Bundle by getInstance and read
 * back in onCreateDialog. With finishOnExit set, the button finishes the hosting activity and back
 * presses and outside touches are turned off, so the activity closes only through the button.
 * Without it, the button only dismisses and the dialog stays cancelable.
 */
package cz.eltelio.halberstat.waiter.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class MessageDialogFragment extends DialogFragment {

    public static final MessageDialogFragment getInstance(String title, String message, String buttonText, boolean finishActivityOnExit) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        args.putString("button", buttonText);
        args.putBoolean("finishOnExit", finishActivityOnExit);
        MessageDialogFragment frag = new MessageDialogFragment();
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Captured once into a final local so that the anonymous click listener below can use it.
        final boolean finishOnExit = getArguments().getBoolean("finishOnExit", false);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getArguments().getString("title"));
        builder.setInverseBackgroundForced(true);
        builder.setMessage(getArguments().getString("message"));
        builder.setPositiveButton(getArguments().getString("button"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Without finishOnExit the click does nothing beyond the dismissal that the
                // AlertDialog button performs on its own.
                if (finishOnExit) {
                    getActivity().finish();
                }
            }
        });
        builder.setCancelable(!finishOnExit);
        AlertDialog dialog = builder.create();
        // DialogFragment applies its own cancelable flag to the dialog, so it is set here too:
        // with finishOnExit, only the button closes the dialog (and finishes the activity).
        dialog.setCanceledOnTouchOutside(!finishOnExit);
        setCancelable(!finishOnExit);
        return dialog;
    }
}
