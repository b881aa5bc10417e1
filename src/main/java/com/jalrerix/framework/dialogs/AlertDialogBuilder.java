/*
 * Wraps the dialog builder so that a dismiss listener set on it is kept and attached to each
 * dialog that show creates, and so that show can be queued onto the activity's UI thread.
 */
package com.jalrerix.framework.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;

import com.afollestad.materialdialogs.AlertDialogWrapper;

public class AlertDialogBuilder  extends AlertDialogWrapper.Builder {
    Context mContext;
    Activity mActivity;
    AlertDialog mDialog;

    DialogInterface.OnDismissListener mOnDismissListener;

    public AlertDialogBuilder(Activity activity) {
        super(activity);
        mActivity = activity;
    }

    /**
     * Posts show to the UI thread only while the activity is set and not finishing; otherwise
     * nothing is shown.
     */
    public void showOnUIThread() {
        if (mActivity != null && !mActivity.isFinishing())
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialogBuilder.this.show();
                }
            });
    }

    @NonNull
    @Override
    public Dialog show() {
        Dialog dialog = super.create();
        if (mOnDismissListener != null) {
            dialog.setOnDismissListener(mOnDismissListener);
        }
        dialog.show();
        return dialog;
    }

    @NonNull
    @Override
    public AlertDialogWrapper.Builder setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        // Only stores the listener; it takes effect when show builds the dialog.
        mOnDismissListener = onDismissListener;
        return this;
    }
}
