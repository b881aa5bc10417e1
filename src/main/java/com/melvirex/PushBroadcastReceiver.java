/*
 * Handles push payloads delivered as broadcasts. onReceive parses the "data" extra as JSON, reads
 * its "type" and routes it to one of four handlers. These start the VoIP handler, store support
 * chat replies, announce a contact who joined, or keep a per-number missed-call tally. Each
 * notification built here opens SplashActivity. The context, application and notification helper
 * fields are reset on every broadcast before dispatch, so the handlers depend on onReceive having
 * run first.
 */
package com.melvirex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalrerix.framework.application.RoamerSipApplication;
import com.jalrerix.roamer.R;
import com.jalrerix.roamer.activities.SplashActivity;
import com.jalrerix.roamer.activities.chat.support.SupportChatController;
import com.jalrerix.roamer.activities.chat.support.SupportChatDatabase;
import com.jalrerix.roamer.activities.chat.support.models.Message;
import com.jalrerix.roamer.activities.main.contacts.ContactUtils;
import com.jalrerix.roamer.activities.main.contacts.ContactsSyncController;
import com.jalrerix.roamer.user.User;
import com.jalrerix.roamer.utils.NotificationUtils;
import com.jalrerix.roamer.utils.NumberUtils;
import com.jalrerix.roamer.utils.Utils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class PushBroadcastReceiver extends BroadcastReceiver
{
    Context mContext;
    RoamerSipApplication mSipApplication;
    NotificationUtils mNotificationUtils;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        JSONObject data = null;
        String type = null;

        // A parse failure or a missing "type" key leaves data or type null, so the broadcast is
        // dropped silently by the check below.
        try
        {
            data = new JSONObject(intent.getStringExtra("data"));
            type = data.getString("type");
        }
        catch (Exception e){}

        if (data == null || type == null)
            return;

        mContext = context;
        mSipApplication = (RoamerSipApplication) mContext.getApplicationContext();
        mNotificationUtils = new NotificationUtils(context);

        // Types other than these four fall through and are ignored.
        switch (type)
        {
            case "call_incoming":
                processCallIncoming(data);
            break;

            case "support_answer":
                processSupportAnswer(data);
            break;

            case "r2r_joined":
                processR2RJoined(data);
            break;

            case "missed_call":
                processMissedCall(data);
            break;
        }

        return;
    }


    private void processSupportAnswer(JSONObject data)
    {
        // The reply is stored through the support chat controller before any notification
        // decision, so it is kept even when no notification follows.
        SupportChatController chatController = SupportChatController.getInstance(mContext, SupportChatDatabase.getInstance(mContext));
        Message message = chatController.addMessageFromJSON(data.optJSONObject("message"), 1);

        boolean skipNotification = mSipApplication.isChatEnabled() || mSipApplication.isDisableChatNotifications();
        boolean active = mSipApplication.isAppActive();

        // When chat is enabled or its notifications are disabled, the controller's message list is
        // refreshed with getMessages(null) instead of notifying.
        if (skipNotification)
        {
            chatController.getMessages(null);
            return;
        }

        // Equivalent to notifying unless the message is flagged flash while the app is active: a
        // flash message in the foreground shows nothing, and any message while inactive is
        // notified.
        if ((message.getIsFlash() == 0 && active) || !active)
        {
            Intent intent = new Intent(mContext, SplashActivity.class);
            // With support chat access the intent carries open_chat; without it no extra is added
            // and the last argument passes true.
            boolean hasAccess = User.getInstance().Preferences.SUPPORT_CHAT_ENABLED.get();

            if (hasAccess)
                intent.putExtra("open_chat", true);

            mNotificationUtils.sendNotification("Roamer", message.getBody(), intent, !hasAccess);
        }
    }


    private void processR2RJoined(JSONObject data)
    {
        String joinedNumber = data.optString("number");

        try
        {
            // The "message" field is a JSON string of templates keyed by locale; a missing key for
            // the current LOCALE throws, and the catch below drops the notification.
            JSONObject messages = new JSONObject(data.optString("message"));
            String message = messages.getString(User.getInstance().Preferences.LOCALE.get());

            HashMap<String, String> contact = ContactUtils.getContactDisplayNameByNumber(joinedNumber, mContext);
            // The template's format specifier receives the contact's display name, so a template
            // "%s joined" with the name Ann gives "Ann joined".
            String messageText = String.format(message, contact.get("name"));

            ContactsSyncController.getInstance(mContext).checkContactsSync();

            Intent intent = new Intent(mContext, SplashActivity.class);
            intent.putExtra("show_tab", "history");
            // Long.valueOf throws on a missing or non-numeric id, which also ends in the silent
            // catch.
            intent.putExtra("contact_id", Long.valueOf(contact.get("id")));
            intent.putExtra("contact_name", contact.get("name"));

            mNotificationUtils.sendNotification(contact.get("name"), messageText, intent);
        }
        catch (Exception e)
        {
        }
    }


    private void processCallIncoming(JSONObject data)
    {
        // Only a fully authorized user starts the VoIP handler; the payload itself is not read.
        if (User.getInstance().isAuthorizedFully())
        {
            mSipApplication.startVoIPHandler();
        }
    }

    private void processMissedCall(JSONObject data)
    {
        User user = User.getInstance(mContext);
        String number = NumberUtils.filterOnlyNumbers(data.optString("number"));
        // VOIP_MISSED_CALLS holds a JSON array of {number, count} objects, one per caller number,
        // accumulated across pushes.
        String missedCalls = user.Preferences.VOIP_MISSED_CALLS.get();

        try
        {
            JSONArray missedCallsArray = new JSONArray();

            if (!Utils.isStringEmpty(missedCalls))
            {
                missedCallsArray = new JSONArray(missedCalls);
            }

            // notificationIndex ends as the position of the entry that is updated or appended.
            // With two stored entries and a match at i = 1, it steps -1 to 0 to 1. With no match
            // it reaches 1, and the increment below makes it 2, the index of the appended entry.
            int notificationIndex = -1;
            boolean needNew = true;
            for (int i = 0, size = missedCallsArray.length(); i < size; i++)
            {
                notificationIndex += 1;


                JSONObject entry = missedCallsArray.getJSONObject(i);
                String entryNumber = entry.getString("number");

                if (entryNumber.equals(number))
                {
                    // A repeat call from the same number bumps its count instead of adding a row.
                    entry.put("count", (entry.getInt("count") + 1));

                    missedCallsArray.put(i, entry);
                    needNew = false;

                    break;
                }
            }

            if (needNew)
            {
                notificationIndex++;

                JSONObject newMissedCall = new JSONObject();
                newMissedCall.put("number", number);
                newMissedCall.put("count", 1);

                missedCallsArray.put(newMissedCall);
            }

            // The updated list is saved before the notification is built, so a failure later in
            // this block still keeps the tally.
            user.Preferences.VOIP_MISSED_CALLS.set(missedCallsArray.toString());

            JSONObject latestCall = missedCallsArray.getJSONObject(notificationIndex);

            String name = latestCall.getString("number");

            // An empty number after filtering shows the unknown-caller text; otherwise a matching
            // contact name is used, falling back to the number prefixed with "+".
            if (Utils.isStringEmpty(name))
            {
                name = mContext.getString(R.string.missed_call_unknown);
            }
            else
            {
                String contactName = ContactUtils.getContactByNumber(name, mContext, true).get("name");

                if (!Utils.isStringEmpty(contactName))
                {
                    name = contactName;
                }
                else
                {
                    name = "+" + name;
                }
            }

            int count = latestCall.getInt("count");
            // A count of 3 turns "Ann" into "Ann (3)".
            if (count > 1)
                name += " ("+count+")";

            Intent intent = new Intent(mContext, SplashActivity.class);

            // The notification id is 500 plus the entry's position, so each caller keeps one
            // notification that is replaced on each new missed call; the first stored caller uses
            // id 500.
            mNotificationUtils.sendNotification(mContext.getString(R.string.missed_call_title), name, (notificationIndex + 500), intent, false);
        }
        catch (Exception e)
        {
        }
    }

}
