/*
 * Fetches and posts support-chat messages over HTTP and stores them through SupportChatDatabase.
 * One shared instance holds the database, a connection checker and the app tracker. getMessages
 * and sendMessage each run their request on a new thread, guarded by static in-progress flags,
 * then parse the response, update the database and pass an HTTPDataEvent to the caller's receiver
 * on that thread. Outgoing messages go into a queue keyed by local id, which a single worker
 * thread drains in order. Both requests need an app id; without one they ask AppTracker for it,
 * with this controller as the receiver.
 */
package com.jalrerix.roamer.activities.chat.support;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.jalrerix.framework.dialogs.AlertDialogBuilder;
import com.jalrerix.roamer.R;
import com.jalrerix.roamer.activities.chat.support.models.Message;
import com.jalrerix.roamer.api.http.HTTPController;
import com.jalrerix.roamer.api.http.HTTPDataEvent;
import com.jalrerix.roamer.api.http.HTTPDataReceiver;
import com.jalrerix.roamer.api.http.HTTPDataRequestCode;
import com.jalrerix.roamer.tools.AppTracker;
import com.jalrerix.roamer.user.User;
import com.jalrerix.roamer.utils.ConnectionUtils;
import com.jalrerix.roamer.utils.ErrorUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class SupportChatController implements HTTPDataReceiver {

    /*
     * singleton
     */
    private static SupportChatController instance = null;

    /**
     * Static state for the flash dialog. isFlashOpen is true while the dialog is shown, and
     * flashId holds the remote id of its message. flashOpenChat, when set before dismissal,
     * suppresses the observer notification and is then reset.
     */
    public static boolean isFlashOpen = false;
    public static boolean flashOpenChat = false;
    public static int flashId = 0;

    /**
     * On dismiss, the message is marked read and saved, and the flags are reset.
     */
    public static void displayFlashMessage(Activity activity, Message message){

        isFlashOpen = true;
        flashId = message.getIdRemote();

        AlertDialogBuilder flashDialog = new AlertDialogBuilder(activity);
        flashDialog.setMessage(message.getBody());
        flashDialog.setNegativeButton(R.string.dialog_button_close, null);
        flashDialog.setOnDismissListener(
                new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {

                        SupportChatDatabase database = SupportChatDatabase.getInstance(activity);

                        message.setIsRead(1);
                        database.updateMessage(message);

                        isFlashOpen = false;
                        // Observers are notified only if flashOpenChat was not set while the
                        // dialog was open. The flag is cleared either way, so it applies to a
                        // single dialog.
                        if (!flashOpenChat){
                            User.getInstance().triggerObservers();
                        }

                        flashOpenChat = false;
                    }
                }
        );
        flashDialog.showOnUIThread();
    }

    /**
     * Returns null until the two-argument getInstance has run at least once.
     */
    public static SupportChatController getInstance() {
        return instance;
    }

    /**
     * Only the first call's database is used. Later calls replace only context; mConnection and
     * mDatabase keep the objects built from the first context.
     */
    public static SupportChatController getInstance(Context context, SupportChatDatabase database){
        if (instance == null){
            instance = new SupportChatController(context, database);
        }
        else {
            instance.context = context;
        }
        return instance;
    }

    SupportChatDatabase mDatabase;
    ConnectionUtils mConnection;
    AppTracker mAppTracker;
    String mAppId;

    /**
     * Static, so the flags are shared by all instances and all request threads.
     */
    private static boolean
            isGettingInProgress = false,
            isSendingInProgress = false;

    /**
     * Insertion order makes the worker send the oldest message first. Keys are local database ids,
     * so queuing the same id twice replaces the entry instead of adding a second one. The map also
     * serves as the lock for isSendingInProgress.
     */
    private LinkedHashMap<Long, Message> mMessageQueue = new LinkedHashMap<>();

    private Context context;

    public SupportChatController(Context context, SupportChatDatabase database) {
        this.context = context;

        mAppTracker = AppTracker.getInstance ();
        mAppId = mAppTracker.getAppId();

        if (database != null){
            mDatabase = database;
        } else {
            mDatabase = SupportChatDatabase.getInstance (this.context);
        }
        mConnection = new ConnectionUtils(this.context);
    }

    public void getMessages(final HTTPDataReceiver receiver){

        // Returns without calling the receiver when there is no connection or a fetch is already
        // running.
        if (!mConnection.hasConnection() || isGettingInProgress){
            return;
        }

        final String appId = mAppTracker.getAppId();

        // The id delivered later to onDataReceived is stored in mAppId. The fetch is not retried
        // here.
        if (appId == null || appId.isEmpty()) {
            mAppTracker.requestAppId(this);
            return;
        }

        // Set on the calling thread before the worker starts, so an immediate second call is
        // rejected. The finally block clears it even when the request fails.
        isGettingInProgress = true;

        Thread requestThread = new Thread(new Runnable() {
            public void run() {

                try {

                int lastId = 0;
                int lastAppId = 0;
                try {

                    // If no answer message is stored yet, last_id and last_app_id are both sent as
                    // 0. Otherwise last_id is that message's remote id and last_app_id is 1.
                    Message lastMessage = mDatabase.getLastAnswerMessage();

                    if (lastMessage != null) {
                        lastId = lastMessage.getIdRemote();
                        lastAppId = 1;
                    }

                    List<NameValuePair> params = new ArrayList<>();
                    params.add(new BasicNameValuePair("app_id", appId));
                    params.add(new BasicNameValuePair("last_id", "" + lastId));
                    params.add(new BasicNameValuePair("last_app_id", "" + lastAppId));

                    String resultString = HTTPController.getInstance().doRequest(
                            "https://api.service.example/api2/messages/get",
                            new UrlEncodedFormEntity(params, "UTF-8"),
                            HTTPController.Method.POST, false, true);

                    processGetMessagesResponse(resultString, receiver);
                    // Skipped when the request or parsing throws, because the catch returns before
                    // this line.
                    User.getInstance().triggerObservers();

                } catch (Exception e){ e.printStackTrace(); return;
                }
                } finally {
                    isGettingInProgress = false;
                }
            }
        });
        requestThread.start();
    }

    /**
     * Loads the message from the database given as an argument, not mDatabase. Nothing is sent if
     * the id is not found.
     */
    public void sendMessage(long dbId, SupportChatDatabase database, HTTPDataReceiver receiver){
        Message messageToSend = database.getMessage(dbId);
        if (messageToSend != null){
            sendMessage(messageToSend, receiver);
        }
    }

    public static boolean isSendingInProgress(){
        return isSendingInProgress;
    }

    public void sendMessage(final Message messageToSend, final HTTPDataReceiver receiver){

        // When offline, the message is neither queued nor marked as an error.
        if (!mConnection.hasConnection()){
            return;
        }

        final String appId = mAppTracker.getAppId();
        if (appId == null || appId.isEmpty()) {
            mAppTracker.requestAppId(this);
            // Without an app id, every unsent message is marked as failed, not just this one.
            mDatabase.setErrorToAllUnsent();
            return;
        }

        // Queued before the busy check, so the message waits in the queue while another send is
        // running. The worker clears the busy flag under the same lock once the queue is empty.
        synchronized (mMessageQueue) {
            mMessageQueue.put(messageToSend.getId (), messageToSend);

            if (isSendingInProgress){
                return;
            }

            isSendingInProgress = true;
        }

        Thread requestThread = new Thread(new Runnable() {
            public void run() {

                try {
                    boolean hasMessages = true;
                    Message messageToSend;

                    // The queue is non-empty on each pass: the first pass follows the put above,
                    // and later passes run only when size() > 0 after a removal.
                    while (hasMessages) {

                        hasMessages = false;

                        Long id;
                        synchronized (mMessageQueue) {
                            id = mMessageQueue.keySet().iterator().next();
                            messageToSend = mMessageQueue.get(id);
                        }
                        List<NameValuePair> params = new ArrayList<>();
                        params.add(new BasicNameValuePair("app_id", appId));
                        // Each request carries one message, keyed by its local id. The response's
                        // "good" object maps these local ids back to remote ids.
                        params.add(new BasicNameValuePair("messages[" + messageToSend.getId() + "][body]", messageToSend.getBody()));

                        String resultString = HTTPController.getInstance().doRequest(
                                "https://api.service.example/api2/messages/post",
                                new UrlEncodedFormEntity(params, "UTF-8"),
                                HTTPController.Method.POST
                                , false
                                , true
                        );

                        HTTPDataEvent results = processPostMessagesResponse(resultString, receiver);
                        // On success, the sent entry is removed and the loop continues while
                        // entries remain. On error, the whole queue is dropped and sending stops.
                        // When ErrorUtils flagged the error, processPostMessagesResponse has
                        // already marked all unsent messages as failed.
                        if (!results.hasError()) {
                            synchronized (mMessageQueue) {
                                mMessageQueue.remove(messageToSend.getId());
                                if (mMessageQueue.size() > 0) {
                                    hasMessages = true;
                                } else {
                                    isSendingInProgress = false;
                                }
                            }
                        } else {
                            synchronized (mMessageQueue) {
                                mMessageQueue.clear();
                                isSendingInProgress = false;
                            }
                        }
                    }
                } catch (Exception e){
                    e.printStackTrace();
                    // Cleared outside the lock, and the queue is left as it was, so the next
                    // sendMessage starts a worker that first sends those entries.
                    isSendingInProgress = false;
                }
            }
        });
        requestThread.start();
    }

    /**
     * has_only_flash is true only when there was no error and every message that was stored has
     * flash equal to 1. It is also true for an empty array: flash values [1,1] give true, [1,0]
     * give false, and [] gives true. last_message_body is the body of the last message stored.
     * Parse errors are ignored, and messages stored before an error stay stored.
     */
    public HTTPDataEvent processGetMessagesResponse(String response, final HTTPDataReceiver receiver)
    {

        HTTPDataEvent data = new HTTPDataEvent();
        data.setRequestCode(HTTPDataRequestCode.SUPPORT_CHAT_GET);

        ErrorUtils.checkError(data, response);

        boolean hasOnlyFlash = false;
        String lastMessageBody = null;

        if (!data.hasError()) {

            try{

                JSONObject json = new JSONObject(response);
                JSONObject messagesData = json.getJSONObject("messages");
                JSONArray messages = HTTPController.decompressHead(messagesData);

                int messagesLength = messages.length();
                hasOnlyFlash = true;
                Message newMessage;

                for (int i = 0; i < messagesLength; i++) {

                    newMessage = addMessageFromJSON(messages.getJSONObject(i));

                    if (newMessage != null) {
                        lastMessageBody = newMessage.getBody();

                        if (newMessage.getIsFlash() != 1) {
                            hasOnlyFlash = false;
                        }
                    }
                }
            }
            catch (Exception e){}

        }

        Bundle messageData = new Bundle();
        messageData.putBoolean("has_only_flash", hasOnlyFlash);
        messageData.putString("last_message_body", lastMessageBody);
        data.setData(messageData);

        if (receiver != null) {
            receiver.onDataReceived(data);
        }

        return data;
    }

    public Message addMessageFromJSON(JSONObject message){
       return addMessageFromJSON(message, 0);
    }

    /**
     * If a field read by the constructor is missing, the method returns null. If only "flash" is
     * missing, it returns the Message already built, without saving it to the database.
     */
    public Message addMessageFromJSON(JSONObject message, int isFromPush){

        Message newMessage = null;

        if (message != null) {
            try {
                newMessage = new Message(message.getInt("id")
                        , message.getLong("time")
                        , message.getInt("answer")
                        , isFromPush
                        , message.getString("body")
                );

                newMessage.setIsFlash(message.getInt("flash"));
                // Messages from the server are stored as already sent.
                newMessage.setIsSent(1);
                mDatabase.addMessage(newMessage, true);

            }
            catch (Exception e){}
        }
        return newMessage;
    }

    /**
     * For each key in "good", the key is parsed as the local id and its value is the remote id.
     * Every message gets the same response "time", is marked sent and is saved. Any exception,
     * such as a key that is not a number, sets error code 0; messages updated before the exception
     * stay updated, and setData is skipped.
     */
    private HTTPDataEvent processPostMessagesResponse(String response, final HTTPDataReceiver receiver)
    {
        HTTPDataEvent data = new HTTPDataEvent();
        data.setRequestCode(HTTPDataRequestCode.SUPPORT_CHAT_POST);
        ErrorUtils.checkError(data, response);

        List <Message> messages = new ArrayList<>();

        if (!data.hasError()) {
            try{

                JSONObject json = new JSONObject(response);
                JSONObject goodMessages = json.getJSONObject("good");
                int time = json.getInt("time");

                Iterator<String> goodKeys = goodMessages.keys();
                while (goodKeys.hasNext()) {
                    String key = goodKeys.next();
                    long localId = Long.valueOf(key);
                    int remoteId = goodMessages.getInt(key);

                    Message message = mDatabase.getMessage(localId);
                    message.setIdRemote(remoteId);
                    message.setTimestamp(time);
                    message.setIsSent(1);

                    mDatabase.updateMessage(message);
                    messages.add(message);
                }
                data.setData(messages);

            }
            catch (Exception e)
            {
                data.setErrorCode(0);

            }

        } else {
            // Runs only when ErrorUtils flagged the response, not when parsing fails.
            mDatabase.setErrorToAllUnsent();
        }

        if (receiver != null) {
            receiver.onDataReceived(data);
        }

        return data;
    }

    /**
     * Receives the reply to requestAppId. It stores the id in mAppId, but getMessages and
     * sendMessage read the id from mAppTracker.getAppId() instead.
     */
    @Override
    public void onDataReceived(HTTPDataEvent data) {

        HTTPDataRequestCode requestCode = data.getRequestCode();

        switch (requestCode) {

            case APP_TRACKER_GET_ID:
                if (!data.hasError()) {
                    mAppId = (String)data.getData();
                }
                break;
            default:
                break;
        }
    }
}
