/*
 * Shows the call history for one group of calls with one phone number, under a header that carries
 * the contact, prices and call buttons. The header is built twice from the same data. One copy
 * scrolls as the list's header view, and the other sits pinned in the page container;
 * checkHeaderVisibility shows the pinned copy once the list scrolls past a threshold. onCreate
 * reads the number and group id from the intent, opens the group cursor and asks for the call
 * price. onResume refreshes the contact and reloads the history on a worker thread. Price replies
 * (onDataReceived) and contact changes (update) both end in updateHeaderStatus, which writes the
 * same state into both headers on the UI thread.
 */
package com.jalrerix.roamer.activities.main.history;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.jalrerix.framework.activity.RoamerMenuActivity;
import com.jalrerix.framework.views.RoamerLinearLayout;
import com.jalrerix.roamer.R;
import com.jalrerix.roamer.RoamerDatabase;
import com.jalrerix.roamer.activities.main.MainActivity;
import com.jalrerix.roamer.activities.main.contacts.ContactUtils;
import com.jalrerix.roamer.activities.main.contacts.ContactsSyncController;
import com.jalrerix.roamer.api.http.HTTPController;
import com.jalrerix.roamer.api.http.HTTPDataEvent;
import com.jalrerix.roamer.api.http.HTTPDataReceiver;
import com.jalrerix.roamer.controllers.DialogController;
import com.jalrerix.roamer.countries.CountryUtils;
import com.jalrerix.roamer.utils.ErrorUtils;
import com.jalrerix.roamer.utils.NumberUtils;
import com.jalrerix.roamer.utils.Utils;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Observable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements HTTPDataReceiver so the price request started in onCreate reports back through
 * onDataReceived.
 */
public class HistoryItemActivity extends RoamerMenuActivity implements HTTPDataReceiver {

    /**
     * Set only by updateContactInfo. It decides the header label, the photo, the free-call block
     * and what the photo button does.
     */
    boolean mContactExists = false;
    HistoryDetailAdapter mAdapter;
    /**
     * Opened in onCreate before the headers are built, because createHeader reads the first row's
     * timestamp from it. The adapter starts on this cursor, and reloadHistory later swaps in fresh
     * ones.
     */
    Cursor mGroupCursor;
    String mGroupId;
    ListView mList;
    /**
     * Scrolls away with the list. overHeader is the fixed copy added to pageContainer, and
     * stickHeader records which of the two is showing.
     */
    View mainHeader;
    View overHeader;
    String mPhoneNumber;
    String mContactName;
    String mContactId;
    Bitmap mContactPhoto;
    LinearLayout pageContainer;
    /**
     * True while the pinned header is shown, so checkHeaderVisibility only swaps visibility when
     * the threshold is actually crossed rather than on every scroll event.
     */
    boolean stickHeader = false;
    RoamerDatabase mDatabase;
    boolean mAllowFreeCall = false;
    DateFormat mDateFormat;
    /**
     * Pixel threshold derived from 141dp in onCreate. For example, at density 3 it is 423 px.
     */
    int headerScrollSize;


    /**
     * Maps a list position to the height that row had when it was first visible. getScroll adds
     * these up for rows scrolled off the top.
     */
    private Dictionary<Integer, Integer> listViewItemHeights = new Hashtable<>();
    /**
     * Layout that createHeader inflates for both header copies.
     */
    int mHeaderRes = R.layout.fragment_history_item_activity_header;


    /**
     * Queries the group on a new thread so the database read stays off the UI thread.
     * refreshListView then hands the new cursor to the adapter on the UI thread.
     */
    private void reloadHistory() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Cursor newCursor = mDatabase.HistoryDB.getListCursorByGroup(mGroupId);
                refreshListView(newCursor);
            }
        }).start();
    }

    private void refreshListView() {
        refreshListView(null);
    }

    /**
     * A null cursor only re-notifies the list, which is what the no-argument overload relies on.
     */
    private void refreshListView(final Cursor cursor) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (cursor != null) {
                    mAdapter.changeCursor(cursor);
                }
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_history_item_activity);

        // Uses the user's stored date format when there is one, otherwise the device's locale date
        // format.
        mDatabase = RoamerDatabase.getInstance(mRoamerActivity);
        mDateFormat = mRoamerUser.systemDateFormat;
        if(mDateFormat == null) {
            mDateFormat = android.text.format.DateFormat.getDateFormat(mRoamerActivity);
        }

        Intent intent = getIntent();
        mPhoneNumber = intent.getStringExtra("phone");
        mGroupId = intent.getStringExtra("group_id");

        // Must be opened before createHeader runs below, since each header formats the date of the
        // first row.
        mGroupCursor = mDatabase.HistoryDB.getListCursorByGroup(mGroupId);

        // Both copies get identical content; from here on they are only ever updated together.
        mainHeader = createHeader();
        overHeader = createHeader();

        // The lookup is asynchronous. Its answer arrives in onDataReceived, which stores the rates
        // and refreshes the header.
        String[] arrayOfPhoneNumbers = {NumberUtils.prefixNumber(mPhoneNumber)};
        NumberUtils.requestNumberPrice(arrayOfPhoneNumbers, this);

        mList = (ListView) findViewById(R.id.history_list);
        mList.setOverScrollMode(ListView.OVER_SCROLL_NEVER);
        pageContainer = (LinearLayout) findViewById(R.id.scroll_container);

        // The header view is added before setAdapter, which older Android list views require.
        mList.addHeaderView(mainHeader);
        pageContainer.addView(overHeader);

        // Scrolling past this many pixels makes the pinned header replace the list header.
        headerScrollSize = Math.round(Utils.convertDpToPixel(141));

        mList.setDivider(null);
        mList.setDividerHeight(0);
        // Every scroll event re-checks which header should be visible.
        mList.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int listCount, int listTotal) {
                checkHeaderVisibility();
            }
        });

        mAdapter = new HistoryDetailAdapter(this, mGroupCursor, mPhoneNumber);

        mList.setAdapter(mAdapter);

        // Fills contact details, photo and prices into both headers; onResume repeats this each
        // time the screen returns.
        updateContactInfo();
    }

    /**
     * Looks the number up among contacts. A match with a non-empty id supplies the name and id;
     * otherwise the number itself stands in as the name. The display photo is then loaded, and the
     * chain continues through updateR2RNumbers to updateHeaderStatus.
     */
    private void updateContactInfo() {
        HashMap<String, String> contact = ContactUtils.getContactByNumber(mPhoneNumber, mRoamerActivity, false);
        if (contact != null && !Utils.isStringEmpty(contact.get("id"))) {
            mContactExists = true;
            mContactName = contact.get("name");
            mContactId = contact.get("id");

        } else {
            mContactName = mPhoneNumber;
            mContactExists = false;
        }

        if (mContactExists) {
            try {
                // Builds the contact URI from the id and appends the display-photo path. A
                // non-numeric id makes Long.valueOf throw, which lands in the same catch as a
                // missing photo.
                Uri photoUri = Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.valueOf(mContactId)), ContactsContract.Contacts.Photo.DISPLAY_PHOTO);
                mContactPhoto = MediaStore.Images.Media.getBitmap(mRoamerActivity.getContentResolver(), photoUri);
            } catch (Exception ex) {
                // On any failure the previous bitmap is recycled and dropped, so
                // updateHeaderStatus hides the photo instead of showing another contact's image.
                if (mContactPhoto != null) {
                    mContactPhoto.recycle();
                    mContactPhoto = null;
                }
            }
        } else {
            if (mContactPhoto != null) {
                mContactPhoto.recycle();
                mContactPhoto = null;
            }
        }

        updateR2RNumbers();
    }

    /**
     * Free calls are allowed only when the number belongs to a saved contact that the contacts
     * table marks as a user. Also reached after a price reply, so the prices get redrawn.
     */
    private void updateR2RNumbers() {
        if (mContactExists) {
            mAllowFreeCall = mDatabase.ContactsDB.isRoamerUserByContactId(Long.valueOf(mContactId));
        } else {
            mAllowFreeCall = false;
        }

        updateHeaderStatus();
    }

    /**
     * Posts to the UI thread so it can be called from any thread. Both holders receive the same
     * values so the visible copy always matches the hidden one.
     */
    public void updateHeaderStatus() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                HeaderViewHolder mainHolder = (HeaderViewHolder) mainHeader.getTag();
                HeaderViewHolder overHolder = (HeaderViewHolder) overHeader.getTag();
                // Reads the prices that onDataReceived stored through setNumberPrice.
                NumberUtils.CallPrices callPrices = NumberUtils.getCallPrice(mPhoneNumber);
                mCurrencyController.displayFinalPrice(callPrices.regular, mainHolder.mRegularPrice);
                mCurrencyController.displayFinalPrice(callPrices.internet, mainHolder.mWiFIPrice);
                mCurrencyController.displayFinalPrice(callPrices.regular, overHolder.mRegularPrice);
                mCurrencyController.displayFinalPrice(callPrices.internet, overHolder.mWiFIPrice);

                // Only the label changes here. The click handler set in createHeader checks
                // mAllowFreeCall again at click time to pick a call or an invite.
                if (mAllowFreeCall) {
                    mainHolder.mButtonFreeCall.setText(R.string.free_call);
                    overHolder.mButtonFreeCall.setText(R.string.free_call);
                } else {
                    mainHolder.mButtonFreeCall.setText(R.string.free_invite);
                    overHolder.mButtonFreeCall.setText(R.string.free_invite);
                }

                if (mContactPhoto == null) {
                    mainHolder.mPhoto.setVisibility(View.GONE);
                    overHolder.mPhoto.setVisibility(View.GONE);
                } else {
                    mainHolder.mPhoto.setImageBitmap(mContactPhoto);
                    mainHolder.mPhoto.setVisibility(View.VISIBLE);
                    overHolder.mPhoto.setImageBitmap(mContactPhoto);
                    overHolder.mPhoto.setVisibility(View.VISIBLE);
                }

                // Unknown number: the header offers "add to contacts", hides the free-call block,
                // and the photo button starts adding the contact. setOnClickListener replaces the
                // earlier listener, so repeated calls do not pile up handlers.
                if (!mContactExists) {
                    mainHolder.mContactName.setText(R.string.history_item_add_to_contacts);
                    mainHolder.mContactActionImg.setImageResource(R.drawable.ic_action_person_add_white);
                    mainHolder.mFreeCallBlock.setVisibility(View.GONE);

                    overHolder.mContactName.setText(R.string.history_item_add_to_contacts);
                    overHolder.mContactActionImg.setImageResource(R.drawable.ic_action_person_add_white);
                    overHolder.mFreeCallBlock.setVisibility(View.GONE);

                    mainHolder.mPhotoButton.setOnClickListener(
                            new View.OnClickListener() {
                                public void onClick(View v) {
                                    ContactUtils.addContact(mPhoneNumber, mRoamerActivity);
                                }
                            });

                    overHolder.mPhotoButton.setOnClickListener(
                            new View.OnClickListener() {
                                public void onClick(View v) {
                                    ContactUtils.addContact(mPhoneNumber, mRoamerActivity);
                                }
                            });
                } else {
                    // Known contact: the name is shown and the photo button opens that contact by
                    // mContactId.
                    mainHolder.mContactName.setText(mContactName);
                    mainHolder.mContactActionImg.setImageResource(R.drawable.ic_action_person_white);
                    mainHolder.mFreeCallBlock.setVisibility(View.VISIBLE);

                    overHolder.mContactName.setText(mContactName);
                    overHolder.mContactActionImg.setImageResource(R.drawable.ic_action_person_white);
                    overHolder.mFreeCallBlock.setVisibility(View.VISIBLE);

                    mainHolder.mPhotoButton.setOnClickListener(
                            new View.OnClickListener() {
                                public void onClick(View v) {
                                    ContactUtils.openContact(mContactId, mRoamerActivity);
                                }
                            });

                    overHolder.mPhotoButton.setOnClickListener(
                            new View.OnClickListener() {
                                public void onClick(View v) {
                                    ContactUtils.openContact(mContactId, mRoamerActivity);
                                }
                            });
                }

                // The enabled state follows the user's GSM setting. A tap on the disabled button
                // goes to the disabled listener set in createHeader, which shows a dialog.
                if (mRoamerUser.isGSMAllowed()) {
                    mainHolder.mCallGSMButton.setEnabled(true);

                    overHolder.mCallGSMButton.setEnabled(true);
                } else {
                    mainHolder.mCallGSMButton.setEnabled(false);

                    overHolder.mCallGSMButton.setEnabled(false);
                }
            }
        });
    }

    /**
     * Swaps the headers when the scroll offset crosses headerScrollSize. For example, with a
     * threshold of 423, an offset of 500 pins the header and going back to 400 unpins it.
     * mainHeader is made INVISIBLE rather than GONE so it keeps its height and the list does not
     * jump.
     */
    private void checkHeaderVisibility() {
        try {
            int scrollY = getScroll();

            if (scrollY >= headerScrollSize && !stickHeader) {
                stickHeader = true;
                mainHeader.setVisibility(View.INVISIBLE);
                overHeader.setVisibility(View.VISIBLE);
            }

            if (scrollY < headerScrollSize && stickHeader) {
                stickHeader = false;
                mainHeader.setVisibility(View.VISIBLE);
                overHeader.setVisibility(View.INVISIBLE);
            }

        } catch (Exception ex) {
            // If the offset cannot be measured, only the pinned copy is hidden and stickHeader is
            // left as it was.
            overHeader.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Offset is the first visible row's distance above the list top plus the cached heights of
     * every earlier position. For example, first position 2 with top -30 and cached heights 600
     * and 120 gives 30+600+120 = 750. Positions never cached count as zero.
     */
    private int getScroll() {
        View firstVisibleRow = mList.getChildAt(0); //this is the first visible row
        int scrollY = -firstVisibleRow.getTop();
        listViewItemHeights.put(mList.getFirstVisiblePosition(), firstVisibleRow.getHeight());
        for (int i = 0; i < mList.getFirstVisiblePosition(); ++i) {
            if (listViewItemHeights.get(i) != null) // (this is a sanity check)
                scrollY += listViewItemHeights.get(i); //add all heights of the views that are gone
        }
        return scrollY;
    }

    public ViewGroup createHeader() {
        final HeaderViewHolder holder = new HeaderViewHolder(); //to keep references to findViewById(...)

        LayoutInflater inflater = getLayoutInflater();
        // mList is passed only for layout parameters; with false the view is not attached, because
        // the caller attaches it either to the list or to pageContainer.
        ViewGroup header = (ViewGroup) inflater.inflate(mHeaderRes, mList, false);

        holder.mCallGSMIcon = (ImageView) header.findViewById(R.id.call_gsm_icon);
        holder.mCallWiFiIcon = header.findViewById(R.id.call_wifi_icon);
        holder.mCallGSMButton = (RoamerLinearLayout) header.findViewById(R.id.call_gsm_button);
        holder.mCallWiFiButton = header.findViewById(R.id.call_wifi_button);
        holder.mContactName = (TextView) header.findViewById(R.id.name);
        holder.mPhoneNumberText = (TextView) header.findViewById(R.id.phone_number);
        holder.mCountryName = (TextView) header.findViewById(R.id.country_name);
        holder.date = (TextView) header.findViewById(R.id.text);
        holder.mPhotoButton = header.findViewById(R.id.photo_button);
        holder.mContactActionImg = (ImageView) header.findViewById(R.id.contact_action_img);
        holder.mCountryImg = (ImageView) header.findViewById(R.id.country_img);
        holder.mPhoto = (ImageView) header.findViewById(R.id.photo);
        holder.mWiFIPrice = (TextView) header.findViewById(R.id.call_wifi_price);
        holder.mRegularPrice = (TextView) header.findViewById(R.id.call_gsm_price);
        holder.mFreeCallBlock = header.findViewById(R.id.free_call_block);
        holder.mButtonFreeCall = (Button) header.findViewById(R.id.button_free_call);

        // The holder is stored as the tag so updateHeaderStatus can reach the views without
        // looking them up again.
        header.setTag(holder);

        holder.mCallGSMButton.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        mCallController.makeGSMCall(mPhoneNumber);
                    }
                });

        // Runs when the GSM button is tapped while disabled by updateHeaderStatus.
        holder.mCallGSMButton.setOnClickDisabledListener(new RoamerLinearLayout.OnClickDisabledListener() {
            @Override
            public void onClickDisabled() {
                DialogController.GSMDisabled(mRoamerActivity);
            }


        });
        holder.mCallWiFiButton.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        mCallController.makeInternetCall(mPhoneNumber);
                    }
                });

        holder.number_container = header.findViewById(R.id.number_container);
        // A long press offers copying the number or opening it in the dialer. The number is read
        // from the container's tag, which is set further down.
        holder.number_container
                .setOnLongClickListener(
                        new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                final String number = (String) v.getTag();
                                String[] items = {mRoamerActivity.getString(R.string.foreign_number_copy_clipboard),
                                        getString(R.string.dialer_use_number)};
                                new MaterialDialog.Builder(mRoamerActivity)
                                        .title(number)
                                        .positiveText(R.string.dialog_button_cancel)
                                        .items(items)
                                        .itemsCallback(
                                                new MaterialDialog.ListCallback() {
                                                    @Override
                                                    public void onSelection(MaterialDialog dialog, View view, int position, CharSequence charSequence) {
                                                        // Position 0 copies the number and confirms it with
                                                        // a message; position 1 opens MainActivity with the
                                                        // number under "dial_number".
                                                        switch (position) {
                                                            case 0: {
                                                                ClipboardManager clipboard = (ClipboardManager) mRoamerActivity
                                                                        .getSystemService(RoamerMenuActivity.CLIPBOARD_SERVICE);
                                                                clipboard.setText(number);
                                                                ErrorUtils
                                                                        .showErrorMessage(
                                                                                mRoamerActivity.getString(R.string.foreign_number_copied_message,
                                                                                        number), mRoamerActivity);
                                                                break;
                                                            }
                                                            case 1: {
                                                                Bundle bundle = new Bundle();
                                                                bundle.putString("dial_number", number);
                                                                launchActivity(MainActivity.class, bundle);
                                                                break;
                                                            }
                                                        }
                                                    }
                                                }).show();
                                // Returning false reports the long press as not consumed.
                                return false;
                            }
                        });

        // A hidden caller shows the unknown-caller label; the number itself stays as it is.
        String shownNumber = mPhoneNumber;
        // An empty number or a lone "+" counts as hidden. The label's first letter is upper-cased,
        // so a resource reading "private" would show as "Private".
        if (Utils.isStringEmpty(mPhoneNumber) || "+".equals(mPhoneNumber)) {
            shownNumber = getString(R.string.missed_call_unknown);
            shownNumber = shownNumber.substring(0, 1).toUpperCase() + shownNumber.substring(1);
        }

        holder.mPhoneNumberText.setText(shownNumber);
        // The tag keeps the raw number, so the long-press dialog acts on it even when a label is
        // shown instead.
        holder.number_container.setTag(mPhoneNumber);
        String country_iso = NumberUtils.getCountryISOFromNumber(mPhoneNumber);

        try {
            // getIdentifier returns 0 when no "country_name_" string exists for the ISO code;
            // setText then throws, and the catch hides both the country name and the flag.
            holder.mCountryName.setText(mRoamerActivity.getResources().getIdentifier("country_name_" + country_iso, "string",
                    mRoamerActivity.getPackageName()));

            Bitmap flagBitmap = CountryUtils.getCountryFlagByISO(country_iso);
            holder.mCountryImg.setImageBitmap(flagBitmap);
        } catch (Exception e) {
            holder.mCountryName.setVisibility(View.GONE);
            holder.mCountryImg.setVisibility(View.GONE);
        }

        // Chooses at click time between a free call and an SMS invite, using the latest
        // mAllowFreeCall.
        holder.mButtonFreeCall.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        if (mAllowFreeCall) {
                            mCallController.makeFreeCall(mPhoneNumber);
                        } else {
                            Utils.shareRoamerSMS(mRoamerActivity, mPhoneNumber);
                        }
                    }
                });

        // Saves the cursor position, reads the first row and restores the position afterwards so
        // the adapter's cursor is left where it was. The stored timestamp is in seconds, hence the
        // multiplication by 1000.
        int cursorPos = mGroupCursor.getPosition();
        mGroupCursor.moveToFirst();

        Calendar calendar = Calendar.getInstance();

        String dateString = mDateFormat.format(new Date(HistoryDatabaseHelper.getTimestamp(mGroupCursor) * 1000L));
        // Dates are compared as formatted strings, so a call matches "today" or "yesterday"
        // whenever it falls on the same calendar date as shown by mDateFormat.
        String todayDateString = mDateFormat.format(Long.valueOf(calendar.getTimeInMillis()));
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        mGroupCursor.moveToPosition(cursorPos);
        String yesterdayDateString = mDateFormat.format(Long.valueOf(calendar.getTimeInMillis()));

        if(dateString.equals(todayDateString)) {
            dateString = mRoamerActivity.getString(R.string.date_today);
        } else if(dateString.equals(yesterdayDateString)) {
            dateString = mRoamerActivity.getString(R.string.date_yesterday);
        }

        holder.date.setText(dateString);

        return header;
    }

    /**
     * Without a number there is nothing to show, so the screen closes. Otherwise the contact is
     * refreshed, a sync is requested for a known contact, and the history is re-queried.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (Utils.isStringEmpty(mPhoneNumber)) {
            finish();
        } else {
            updateContactInfo();

            if (mContactExists) {
                ContactsSyncController.getInstance(this).syncContactById(Long.valueOf(mContactId));
            }

            reloadHistory();

            setTitle(R.string.title_tab_history);
        }
    }

    @Override
    protected void onDestroy() {
        // Closes the cursor the adapter holds.
        mAdapter.changeCursor(null);
        super.onDestroy();
    }

    /**
     * Parses the "rates" object, expands it with decompressHead and stores each number's rate.
     * Entries missing a field are skipped one by one. Any wider parse error leaves the stored
     * prices unchanged and skips the header refresh.
     */
    public void onDataReceived(HTTPDataEvent event) {
        switch (event.getRequestCode()) {
            case NUMBER_CALL_PRICE:
                if (!event.hasError()) {
                    try {
                        JSONObject ratesJSONObject = new JSONObject((String) event.getData()).getJSONObject("rates");
                        JSONArray jsonArray = HTTPController.decompressHead(ratesJSONObject);
                        int length = jsonArray.length();
                        for (int i = 0; i < length; i++) {
                            JSONObject rate = jsonArray.getJSONObject(i);
                            try {
                                NumberUtils.setNumberPrice(rate.getString("number"), rate.getInt("rate"));
                            } catch (Exception ignored) {

                            }
                        }
                        // Leads on to updateHeaderStatus, which redraws both headers with the
                        // prices just stored.
                        updateR2RNumbers();
                    } catch (Exception e) {

                    }
                }
                break;
        }
    }

    /**
     * Reacts only to bundles whose "reason" is "contacts_synced" or "contacts_updated" by
     * re-reading the contact. Other data, including a bundle without a reason (the switch then
     * throws on null), falls into the ignored catch.
     */
    public void update(Observable observable, Object data) {
        super.update(observable, data);

        try {
            Bundle dataBundle = (Bundle) data;
            switch (dataBundle.getString("reason")) {
                case "contacts_synced":
                case "contacts_updated": {
                    updateContactInfo();
                    break;
                }
            }
        } catch (Exception ignored) {
            //not our bundle
        }
    }

    /**
     * Holds each header's views, looked up once in createHeader, so both copies can be updated
     * through the same fields.
     */
    public static class HeaderViewHolder {
        public ImageView mCallGSMIcon;
        public View mCallWiFiIcon;
        public RoamerLinearLayout mCallGSMButton;
        public View mCallWiFiButton;
        public TextView mContactName;
        public TextView mPhoneNumberText;
        public TextView date;
        public TextView mCountryName;
        public View number_container;
        public View mPhotoButton;
        public ImageView mContactActionImg;
        public ImageView mCountryImg;
        public ImageView mPhoto;
        public TextView mWiFIPrice;
        public TextView mRegularPrice;
        public View mFreeCallBlock;
        public Button mButtonFreeCall;
    }

}
