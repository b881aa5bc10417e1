/*
 * Runs the support chat screen on top of SupportChatDatabase and SupportChatController. New text
 * is stored locally first, then posted if there is a connection; otherwise every unsent message is
 * marked failed. Each refresh re-reads all messages into the adapter on the UI thread, marks them
 * read and scrolls to the newest. Resume turns chat on in the application and fetches messages
 * from the server, and a successful post triggers another fetch.
 */
package com.jalrerix.roamer.activities.chat.support;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.jalrerix.framework.activity.RoamerMenuActivity;
import com.jalrerix.framework.application.RoamerSipApplication;
import com.jalrerix.roamer.R;
import com.jalrerix.roamer.activities.chat.support.models.Message;
import com.jalrerix.roamer.api.http.HTTPDataEvent;
import com.jalrerix.roamer.api.http.HTTPDataReceiver;
import com.jalrerix.roamer.api.http.HTTPDataRequestCode;

/**
 * The support chat: the stored messages, oldest first and all marked read, a field to write a new
 * one, and a retry tap on a message that failed to send (SupportChatAdapter calls onClick with the
 * message as the view's tag).
 */
public class SupportChatActivity extends RoamerMenuActivity implements View.OnClickListener, HTTPDataReceiver {

    ListView mList;
    EditText mMessageText;
    SupportChatDatabase mDatabase;
    SupportChatController mController;
    SupportChatAdapter mAdapter;
    RoamerSipApplication mSipApplication;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support_chat);
        setTitle(R.string.support_chat_title);
        // Flash answers show in the list here, not as dialogs.
        setDisableFlashMessages(true);

        mSipApplication = (RoamerSipApplication) getApplicationContext();
        mDatabase = SupportChatDatabase.getInstance(this);
        mController = SupportChatController.getInstance(this, mDatabase);

        mList = (ListView) findViewById(R.id.list);
        // The adapter starts with a cursor over all stored messages; refreshMessages swaps in a
        // fresh one.
        mAdapter = new SupportChatAdapter(this, mDatabase.getAll());
        mList.setAdapter(mAdapter);

        mMessageText = (EditText) findViewById(R.id.message);
        findViewById(R.id.button_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendNewMessage();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        mSipApplication.setChatEnabled(true);
        refreshMessages();
        // Fetches from the server; the reply comes back through onDataReceived.
        mController.getMessages(this);
    }

    @Override
    public void onPause() {
        mSipApplication.setChatEnabled(false);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Changing to a null cursor closes the last cursor the adapter held.
        mAdapter.changeCursor(null);
        super.onDestroy();
    }

    private void sendNewMessage() {
        String body = mMessageText.getText().toString().trim();
        if (body.isEmpty()) {
            return;
        }
        // The field is cleared before sending, so a second tap finds it empty and returns.
        mMessageText.setText("");

        // The time is in seconds: 5,500 ms gives 5.
        Message message = new Message(0, System.currentTimeMillis() / 1000, 0, body);
        mDatabase.addMessage(message);
        send(message);
    }

    private void send(Message message) {
        if (mRoamerConnection.hasConnection(true)) {
            mController.sendMessage(message.getId(), mDatabase, this);
        } else {
            // Without a connection nothing is posted. The unsent messages get their error mark so
            // they show the retry tap.
            mDatabase.setErrorToAllUnsent();
        }
        refreshMessages();
    }

    /**
     * Retry of a message that failed to send.
     */
    @Override
    public void onClick(View v) {
        // The message is read again by the id in the tag, so the retry works on the stored row
        // rather than on the adapter's copy.
        Message message = mDatabase.getMessage(((Message) v.getTag()).getId());
        // The error is cleared first so the message shows as pending while it is resent.
        message.setError(0);
        mDatabase.updateMessage(message);
        send(message);
    }

    @Override
    public void onDataReceived(HTTPDataEvent event) {
        // Refreshes on every reply, failed or not, so the list shows whatever the controller
        // stored.
        refreshMessages();
        if (event.getRequestCode() == HTTPDataRequestCode.SUPPORT_CHAT_POST && !event.hasError()) {
            // Only a successful post fetches again, to load the server's messages after the post.
            mController.getMessages(this);
        }
    }

    @Override
    protected void updateCallback() {
        super.updateCallback();
        refreshMessages();
    }

    private void refreshMessages() {
        // The cursor swap and the scroll must run on the UI thread, wherever the call came from.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Skipped while finishing, so the adapter is not handed a new cursor after
                // onDestroy closed the old one.
                if (isFinishing()) {
                    return;
                }
                mDatabase.setAllRead();
                mAdapter.changeCursor(mDatabase.getAll());
                // Scrolls to the last row, which holds the newest message.
                mList.setSelection(mAdapter.getCount() - 1);
            }
        });
    }
}
