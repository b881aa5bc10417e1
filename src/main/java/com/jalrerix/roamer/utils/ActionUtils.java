package com.jalrerix.roamer.utils;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;

import com.jalrerix.framework.dialogs.AlertDialogBuilder;
import com.jalrerix.roamer.R;
import com.jalrerix.roamer.activities.main.MainActivity;
import com.nineoldandroids.view.ViewHelper;

/**
 * Misc. Action functions.
 *
 */
public class ActionUtils {

    /**
     * Helper method to add an onClick listener to the given view, which makes
     * the view transparent until you touch it.  If you touch the view and
     * release your finger outside of the view, the view remains transparent.
     *
     * @param btn
     * @param clickListener
     */
    public static void setSemiTransparentClick(final View btn, View.OnClickListener clickListener) {
        // The button starts at half alpha before any touch.
        ViewHelper.setAlpha(btn, 0.5f);
        btn.setOnClickListener(clickListener);
        btn.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent me) {

                boolean isHovering = Utils.isHovering(me, v);

                // The view turns fully opaque only on a press inside its bounds. A release, or any event outside the bounds, drops it
                // back to half alpha.
                if (me.getAction() == MotionEvent.ACTION_DOWN && isHovering) {
                    ViewHelper.setAlpha(btn, 1.0f);
                } else if (me.getAction() == MotionEvent.ACTION_UP || !isHovering) {
                    ViewHelper.setAlpha(btn, 0.5f);
                }
                // Returning false leaves the event unconsumed, so the click listener still gets
                // the click.
                return false;
            }
        });
    }

    /**
     * Triggers a simple dialog asking whether they want to exit the application.
     * If they say 'Yes', the main activity is shown, with the "exit" extra set to close the app
     *
     * @param activity
     */
    public static void exitApplication(final Activity activity) {
        DialogInterface.OnClickListener exitDialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(activity, MainActivity.class);
                        // CLEAR_TOP finishes any activities above an existing MainActivity in the
                        // task, so MainActivity ends up on top with the "exit" extra.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("exit", true);
                        activity.startActivity(intent);
                        break;

                    // The No button, and any other button, does nothing here.
                    default:
                        break;
                }
            }
        };
        AlertDialogBuilder exitDialog = new AlertDialogBuilder(activity);
        exitDialog.setTitle(R.string.exit_dialog_title)
                .setMessage(R.string.exit_dialog_body)
                .setPositiveButton(R.string.dialog_button_yes, exitDialogClickListener)
                .setNegativeButton(R.string.dialog_button_no, exitDialogClickListener);
        exitDialog.showOnUIThread();
    }

}
