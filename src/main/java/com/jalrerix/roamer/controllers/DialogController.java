/*
 * Builds and shows alert dialogs for a RoamerActivity through AlertDialogBuilder. Each helper sets
 * a title, a message and buttons, then calls showOnUIThread. Two helpers send the user onward from
 * a button: the login button opens ValidationActivity, and the top-up button hands off to
 * TopUpController.
 */
package com.jalrerix.roamer.controllers;

import android.content.DialogInterface;

import com.jalrerix.framework.activity.RoamerActivity;
import com.jalrerix.framework.dialogs.AlertDialogBuilder;
import com.jalrerix.roamer.R;
import com.jalrerix.roamer.activities.topup.TopUpController;
import com.jalrerix.roamer.activities.validation.ValidationActivity;

public class DialogController {
    /**
     * This is the shortest form. It passes null as the OK-button listener and defers to the next
     * overload.
     */
    public static void infoDialog(String title, String message, RoamerActivity activity){
        infoDialog(title, message, activity, null);
    }

    /**
     * Passes null as the dismiss listener, so both shorter overloads end in the five-argument
     * version.
     */
    public static void infoDialog(String title, String message, RoamerActivity activity, DialogInterface.OnClickListener onClickListener){
        infoDialog(title, message, activity, onClickListener, null);
    }

    /**
     * The dismiss listener is set before the title, message and button. The given click listener
     * is attached only to the OK button.
     */
    public static void infoDialog(String title, String message, RoamerActivity activity, DialogInterface.OnClickListener onClickListener, DialogInterface.OnDismissListener onDismissListener) {
        AlertDialogBuilder builder = new AlertDialogBuilder(activity);

        builder.setOnDismissListener(onDismissListener);
        builder.setTitle(title).setMessage(message).setPositiveButton(R.string.dialog_button_ok, onClickListener);
        builder.showOnUIThread();
    }

    /**
     * Offers a login button that launches ValidationActivity from the given activity, next to a
     * cancel button with no listener.
     */
    public static void needToAuthDialog( final RoamerActivity activity) {
        final AlertDialogBuilder builder = new AlertDialogBuilder(activity);
        builder.setTitle(R.string.dialog_need_login_title)
                .setMessage(R.string.dialog_need_login_body)
                .setPositiveButton(R.string.dialog_need_login_button_login, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.launchActivity(ValidationActivity.class);
                    }
                }).setNegativeButton(R.string.dialog_button_cancel, null);
        builder.showOnUIThread();
    }

    public static void needToTopUp( final RoamerActivity activity) {
        AlertDialogBuilder builder = new AlertDialogBuilder(activity);
        builder.setTitle(R.string.dialog_need_top_up_title)
                .setMessage(R.string.dialog_need_top_up_body)
                .setNegativeButton(R.string.dialog_button_cancel, null);
        // The top-up button is added after the chain that already set the cancel button. Tapping
        // it passes the same activity to TopUpController.openTopUp.
        builder.setPositiveButton(R.string.dialog_button_top_up, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                TopUpController.openTopUp(activity);
            }
        });
        builder.showOnUIThread();
    }

    public static void GSMDisabled( final RoamerActivity activity ) {
        final AlertDialogBuilder builder = new AlertDialogBuilder(activity);
        // Unlike the other helpers, this one resolves its texts to strings through
        // activity.getString before handing them to the builder.
        builder.setTitle(activity.getString(R.string.dialog_gsm_not_available_title))
                .setMessage(activity.getString(R.string.dialog_gsm_not_available_body))
                .setPositiveButton(activity.getString(R.string.dialog_button_ok), null);
        builder.showOnUIThread();
    }

    /**
     * Shows a single OK button with no listener.
     */
    public static void offlineForwardingReady( final RoamerActivity activity) {
        AlertDialogBuilder builder = new AlertDialogBuilder(activity);
        builder.setTitle(R.string.dialog_offline_forwarding_finished_title)
                .setMessage(R.string.dialog_offline_forwarding_finished_body)
                .setPositiveButton(R.string.dialog_button_ok, null);
        builder.showOnUIThread();
    }
}
