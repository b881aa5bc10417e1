/*
 * Adds the app's options menu and up navigation to a RoamerActivity, and drives support flash
 * messages. On each resume and each User change it asks SupportChatDatabase, on the UI thread, for
 * the next unread flash message and shows it through SupportChatController. It skips this when a
 * message is already open, when flash messages are disabled for this screen, or when the screen is
 * finishing. Per-screen switches let subclasses turn the chat item on and flash messages off.
 */
package com.jalrerix.framework.activity;

import android.view.Menu;
import android.view.MenuItem;

import com.jalrerix.roamer.R;
import com.jalrerix.roamer.activities.chat.support.SupportChatActivity;
import com.jalrerix.roamer.activities.chat.support.SupportChatController;
import com.jalrerix.roamer.activities.chat.support.SupportChatDatabase;
import com.jalrerix.roamer.activities.chat.support.models.Message;
import com.jalrerix.roamer.activities.debug.DebugActivity;
import com.jalrerix.roamer.activities.rates.RatesActivity;
import com.jalrerix.roamer.activities.settings.SettingsActivity;

/**
 * A screen with the app menu (chat, rates, settings, debug for admins) and up navigation. While
 * it is in front, unread flash messages from support are shown one after the other.
 */
public class RoamerMenuActivity extends RoamerActivity
{
    private boolean mChatEnabled = false;
    private boolean mDisableFlashMessages = false;

    @Override
    protected void onResume()
    {
        super.onResume();
        // Runs after super.onResume, which may already have called restart(); the isFinishing()
        // check then keeps a message from opening on the screen being replaced.
        showNextFlashMessage();
    }

    @Override
    protected void updateCallback()
    {
        super.updateCallback();
        // updateCallback runs on whatever thread notified the User, which is why
        // showNextFlashMessage posts to the UI thread.
        showNextFlashMessage();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem chat = menu.findItem(R.id.action_chat);
        if (chat != null)
        {
            // Shown only when this screen enabled the chat and the user's SUPPORT_CHAT_ENABLED
            // preference is on; the null checks allow menus without the item.
            chat.setVisible(isChatEnabled() && mRoamerUser.Preferences.SUPPORT_CHAT_ENABLED.get());
        }
        MenuItem debug = menu.findItem(R.id.action_debug);
        if (debug != null)
        {
            // Putting the constant first in equals means a missing ACCESS value hides the item
            // instead of throwing.
            debug.setVisible("admin".equals(mRoamerUser.Preferences.ACCESS.get()));
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                // The up arrow acts like the back key instead of opening a parent screen.
                onBackPressed();
                return true;
            case R.id.action_chat:
                launchActivity(SupportChatActivity.class);
                return true;
            case R.id.action_rates:
                launchActivity(RatesActivity.class);
                return true;
            case R.id.action_settings:
                launchActivity(SettingsActivity.class);
                return true;
            case R.id.action_debug:
                launchActivity(DebugActivity.class);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Whether this screen offers the support chat in its menu.
     */
    public void setChatEnabled(boolean enabled)
    {
        mChatEnabled = enabled;
    }

    public boolean isChatEnabled()
    {
        return mChatEnabled;
    }

    public void setDisableFlashMessages(boolean disable)
    {
        mDisableFlashMessages = disable;
    }

    /**
     * Shows or hides the roaming notice as the action bar's subtitle.
     */
    public void showRoamingWarning(boolean show)
    {
        getSupportActionBar().setSubtitle(show ? getString(R.string.settings_cat_abroad) : null);
    }

    private void showNextFlashMessage()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // isFlashOpen keeps a single flash message on screen at a time; the next unread
                // one appears on a later resume or User change, once isFlashOpen is false.
                if (mDisableFlashMessages || SupportChatController.isFlashOpen || isFinishing())
                {
                    return;
                }
                Message message = SupportChatDatabase.getInstance(RoamerMenuActivity.this).getNextFlashMessage();
                if (message != null)
                {
                    SupportChatController.displayFlashMessage(RoamerMenuActivity.this, message);
                }
            }
        });
    }
}
