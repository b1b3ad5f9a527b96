/*
 * Shows a two-button question dialog that cannot be cancelled and passes the answer to the hosting
 * activity. getInstance puts the title, message, button texts and a caller-chosen id into the
 * arguments bundle. onAttach checks that the activity implements YesNoListener, and onCreateDialog
 * builds the AlertDialog from those arguments. Each button casts the activity and passes back the
 * id, so one activity can tell several of these dialogs apart.
 */
package cz.eltelio.halberstat.waiter.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class ChoicesDialogFragment extends DialogFragment {

    /**
     * The values go into a Bundle rather than fields, so the framework can restore them when it
     * recreates the fragment, for example after rotation.
     */
    public static final ChoicesDialogFragment getInstance(String title, String message, String positiveBtnText, String negativeBtnText, int dialogId) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        args.putString("yesText", positiveBtnText);
        args.putString("noText", negativeBtnText);
        args.putInt("dialogId", dialogId);
        ChoicesDialogFragment frag = new ChoicesDialogFragment();
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Failing when the fragment is attached exposes a wrong host at once, instead of on the
        // first button click where the cast below would fail.
        if (!(activity instanceof YesNoListener)) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString() + " must implement YesNoListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString("title"))
                .setInverseBackgroundForced(true)
                .setMessage(getArguments().getString("message"))
                .setPositiveButton(getArguments().getString("yesText"), new DialogInterface.OnClickListener() {
                    // The id is read back from the arguments at click time, so it survives
                    // recreation of the fragment.
                    public void onClick(DialogInterface dialog, int id) {
                        ((YesNoListener) getActivity()).onYes(getArguments().getInt("dialogId"));
                    }
                })
                .setNegativeButton(getArguments().getString("noText"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ((YesNoListener) getActivity()).onNo(getArguments().getInt("dialogId"));
                    }
                })
                .setCancelable(false)
                .create();

        return dialog;
    }

    /**
     * Implemented by the hosting activity; dialogId is the value that was given to getInstance.
     */
    public interface YesNoListener {

        void onYes(int dialogId);

        void onNo(int dialogId);
    }
}
