/*
 * A DialogFragment that shows a dialog handed in through its public field and forwards
 * cancellation to a handed-in listener.
 */
package app.support;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public final class ErrorDialogFragment extends DialogFragment {
    public Dialog dialog;
    public DialogInterface.OnCancelListener cancelListener;
    public AlertDialog alertDialog;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A dialog set before creation is returned as is; without one the default DialogFragment
        // dialog is built.
        Dialog preparedDialog = this.dialog;
        if (preparedDialog != null) {
            return preparedDialog;
        }
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        // Cancel events reach cancelListener only when one is set; otherwise nothing happens.
        DialogInterface.OnCancelListener onCancelListener = this.cancelListener;
        if (onCancelListener != null) {
            onCancelListener.onCancel(dialogInterface);
        }
    }
}
