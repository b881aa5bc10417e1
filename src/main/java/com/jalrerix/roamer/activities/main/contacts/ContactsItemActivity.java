/*
 * Shows one device contact's phone numbers, each with its GSM and internet call prices, below a
 * header holding the contact's name, photo and a free-call or invite button. onCreate builds two
 * copies of the header. One scrolls inside the list as a header view, and the other sits over the
 * page and is swapped in once the list has scrolled past a fixed distance. onResume asks for the
 * contact to be synced, reads whether it is a Roamer user, reloads its numbers and requests their
 * prices, then reloads its name and photo. Prices come back through onDataReceived, which stores
 * them and refreshes the list and both headers. The numberArray field is shared by the adapter,
 * the header button and the price request, and each reload replaces it.
 */
package com.jalrerix.roamer.activities.main.contacts;

import android.content.ContentUris;
import android.content.Context;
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
import android.widget.ArrayAdapter;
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
import com.jalrerix.roamer.api.http.HTTPController;
import com.jalrerix.roamer.api.http.HTTPDataEvent;
import com.jalrerix.roamer.api.http.HTTPDataReceiver;
import com.jalrerix.roamer.controllers.DialogController;
import com.jalrerix.roamer.countries.CountryUtils;
import com.jalrerix.roamer.utils.ErrorUtils;
import com.jalrerix.roamer.utils.NumberUtils;
import com.jalrerix.roamer.utils.Utils;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Observable;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContactsItemActivity extends RoamerMenuActivity implements HTTPDataReceiver {
    /**
     * Read from the "contact_id" intent extra, so it is 0 when the extra is missing; the photo
     * button ignores taps while it is 0.
     */
    long contact_id = 0;
    /**
     * Stays null until onResume first loads it; the adapter's getCount treats null as an empty
     * list.
     */
    ContactUtils.ContactNumber[] numberArray;
    String mContactName;
    Bitmap mContactPhoto;
    ListView mList;
    RoamerDatabase mDatabase;
    View mEmpty;
    TextView mEmptyText;
    ArrayAdapter<ContactUtils.ContactNumber> mAdapter;
    /**
     * Scroll distance in pixels at which the overlay header takes over from the in-list header.
     */
    int headerScrollSize;
    /**
     * Row heights keyed by adapter position, with the list header at position 0; a row is recorded
     * whenever it is the first visible row, and getScroll adds these heights for rows scrolled out
     * of view.
     */
    private Dictionary<Integer, Integer> listViewItemHeights = new Hashtable<>();
    /**
     * Header to handle.
     */
    View mainHeader, overHeader;
    LinearLayout pageContainer;
    /**
     * True while the overlay header is shown; visibility is only changed when the scroll crosses
     * the threshold, not on every scroll event.
     */
    boolean stickHeader = false;
    int mHeaderRes = R.layout.fragment_contact_activity_list_header;
    /**
     * True when the contact is a Roamer user; it selects both the header button's label and what
     * the button does.
     */
    boolean mAllowFreeCall = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_contact_item_activity);

        mDatabase = RoamerDatabase.getInstance(mRoamerActivity);

        // 141 dp converted to pixels, e.g. 282 px on a screen where 1 dp equals 2 px.
        headerScrollSize = Math.round(Utils.convertDpToPixel(141));
        contact_id = getIntent().getLongExtra("contact_id", 0);
        mContactName = getIntent().getStringExtra("contact_name");

        // Both headers come from the same layout and are kept in step by updateHeaderStatus.
        mainHeader = createHeader();
        overHeader = createHeader();

        initArrayAdapter();

        mEmpty = findViewById(R.id.empty_list_item);
        mEmptyText = (TextView) mEmpty.findViewById(R.id.empty);
        mEmptyText.setText(R.string.contacts_number_list_empty);

        mList = (ListView) findViewById(R.id.number_list);
        mList.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // The header view is added before setAdapter, as older ListView versions require.
        mList.addHeaderView(mainHeader);

        mList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Every scroll event re-checks which of the two headers should be visible.
                checkHeaderVisibility();
            }
        });

        mList.setAdapter(mAdapter);

        pageContainer = (LinearLayout) findViewById(R.id.scroll_container);
        // The overlay copy lives outside the ListView, so it stays put while the list scrolls.
        pageContainer.addView(overHeader);
    }

    /**
     * Updates the Contact Info.
     */
    private void updateContactInfo() {
        // A contact that can no longer be found closes the screen instead of showing stale data.
        if (ContactUtils.getContactById(contact_id, this) != null) {
            mContactName = ContactUtils.getContactById(contact_id, this).get("name");
            Uri photo = null;

            try {
                // Asks the contacts provider for the contact's full-size display photo.
                photo = Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact_id), ContactsContract.Contacts.Photo.DISPLAY_PHOTO);
                mContactPhoto = MediaStore.Images.Media.getBitmap(mRoamerActivity.getContentResolver(), photo);
            } catch (Exception ignored) {
                // When the photo can't be loaded, any earlier bitmap is recycled and cleared so
                // the headers hide the photo instead of showing an old one.
                if (mContactPhoto != null) {
                    mContactPhoto.recycle();
                    mContactPhoto = null;
                }
            }

            // The number list is reloaded here as well, replacing the array the adapter reads,
            // before the headers are refreshed.
            numberArray = ContactUtils.getContactNumbers(contact_id, this);
            updateHeaderStatus();
        } else {
            finish();
        }
    }

    /**
     * Reloads the numbers and sends every one of them, in prefixed form, in a single price
     * request. The reply comes later through onDataReceived under NUMBER_CALL_PRICE.
     */
    private void getUserPhoneNumbers() {
        numberArray = ContactUtils.getContactNumbers(contact_id, this);
        int numbersArrayLength = numberArray.length;
        if (numbersArrayLength > 0) {
            String[] numbersForRequest = new String[numbersArrayLength];
            for (int i = 0; i < numbersArrayLength; i++) {
                String number = NumberUtils.prefixNumber(numberArray[i].number);
                numbersForRequest[i] = number;
            }

            NumberUtils.requestNumberPrice(numbersForRequest, this);
        }

        // The empty-list view is shown only when the contact has no numbers.
        if (numberArray.length <= 0) {
            mEmpty.setVisibility(View.VISIBLE);
        } else {
            mEmpty.setVisibility(View.GONE);
        }

        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    private void updateR2RNumbers() {
        // Reads the Roamer-user flag from the local database, then refreshes the header labels to
        // match.
        mAllowFreeCall = mDatabase.ContactsDB.isRoamerUserByContactId(contact_id);
        updateHeaderStatus();
    }

    private void updateHeaderStatus() {
        // Posted to the UI thread because observer and network callbacks also reach this method;
        // when the caller is already on the UI thread it runs at once.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                HeaderViewHolder holderMain = (HeaderViewHolder) mainHeader.getTag();
                HeaderViewHolder holderOver = (HeaderViewHolder) overHeader.getTag();

                // The label matches the branch taken by the button's click handler in
                // createHeader.
                if (mAllowFreeCall) {
                    holderMain.mButtonFreeCall.setText(R.string.free_call);
                    holderOver.mButtonFreeCall.setText(R.string.free_call);
                } else {
                    holderMain.mButtonFreeCall.setText(R.string.free_invite);
                    holderOver.mButtonFreeCall.setText(R.string.free_invite);
                }

                // GONE rather than INVISIBLE, so a contact without a photo leaves no empty space
                // in the header.
                if (mContactPhoto == null) {
                    holderMain.mPhoto.setVisibility(View.GONE);
                    holderOver.mPhoto.setVisibility(View.GONE);
                } else {
                    holderMain.mPhoto.setImageBitmap(mContactPhoto);
                    holderMain.mPhoto.setVisibility(View.VISIBLE);

                    holderOver.mPhoto.setImageBitmap(mContactPhoto);
                    holderOver.mPhoto.setVisibility(View.VISIBLE);
                }

                holderMain.mContactName.setText(mContactName);
                holderOver.mContactName.setText(mContactName);
            }
        });
    }

    /**
     * Estimates how far the list has scrolled: the hidden part of the first visible row plus the
     * cached heights of all positions above it. Example: first visible position 2 with top at -30,
     * cached heights 400 and 80 for positions 0 and 1, gives 30 + 400 + 80 = 510. A position that
     * was never first visible adds nothing, so the estimate can come out low.
     */
    private int getScroll() {
        View firstVisibleRow = mList.getChildAt(0); //this is the first visible row
        // getChildAt(0) is null before the list has laid out any rows; the exception that follows
        // is caught by checkHeaderVisibility.
        int scrollY = -firstVisibleRow.getTop();
        listViewItemHeights.put(mList.getFirstVisiblePosition(), firstVisibleRow.getHeight());
        for (int i = 0; i < mList.getFirstVisiblePosition(); ++i) {
            if (listViewItemHeights.get(i) != null) {
                scrollY += listViewItemHeights.get(i);
            }
        }
        return scrollY;
    }

    private void checkHeaderVisibility() {
        try {
            float scroll = getScroll();
            // The in-list header becomes INVISIBLE rather than GONE, so it keeps its height and
            // the rows below don't jump when the overlay appears.
            if ((scroll >= headerScrollSize) && !stickHeader) {
                stickHeader = true;
                mainHeader.setVisibility(View.INVISIBLE);
                overHeader.setVisibility(View.VISIBLE);
            }

            if (scroll < headerScrollSize && stickHeader) {
                stickHeader = false;
                mainHeader.setVisibility(View.VISIBLE);
                overHeader.setVisibility(View.INVISIBLE);
            }
        } catch (Exception ignored) {
            // If the scroll can't be measured, the overlay is hidden and the in-list header is
            // left as it was.
            overHeader.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Inflates one header, collects its views into a HeaderViewHolder and stores that holder as
     * the view's tag, which updateHeaderStatus reads back later. It also wires up the
     * free-call/invite button and the photo button.
     */
    public ViewGroup createHeader() {
        HeaderViewHolder holder = new HeaderViewHolder();
        ViewGroup header = (ViewGroup) getLayoutInflater().inflate(mHeaderRes, mList, false);

        holder.mContactName = (TextView) header.findViewById(R.id.name);
        holder.mPhoneNumberText = (TextView) header.findViewById(R.id.phone_number);
        holder.mCountryName = (TextView) header.findViewById(R.id.country_name);
        holder.mPhotoButton = header.findViewById(R.id.photo_button);
        holder.mContactActionImg = (ImageView) header.findViewById(R.id.contact_action_img);
        holder.mPhoto = (ImageView) header.findViewById(R.id.photo);
        holder.mButtonFreeCall = (Button) header.findViewById(R.id.button_free_call);

        holder.mContactName.setText(mContactName);
        holder.mContactActionImg.setImageResource(R.drawable.ic_action_person_white);

        holder.mButtonFreeCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A Roamer user gets a free call by contact id. Otherwise the contact is invited
                // by SMS: with several numbers a dialog lets the user pick one, with one number it
                // is used directly, and with none nothing happens.
                if (mAllowFreeCall) {
                    mCallController.makeFreeCall(contact_id);
                } else {
                    if (numberArray.length > 1) {
                        ArrayList<String> actions = new ArrayList<>();
                        for (ContactUtils.ContactNumber number : numberArray) {
                            actions.add(number.number);
                        }

                        new MaterialDialog.Builder(mRoamerActivity)
                                .title(mContactName)
                                .positiveText(R.string.dialog_button_cancel)
                                .items(actions.toArray(new String[actions.size()]))
                                .positiveText(R.string.dialog_button_cancel)
                                .itemsCallback(new MaterialDialog.ListCallback() {
                                    @Override
                                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                        try {
                                            // The tapped dialog row's text is the phone number
                                            // itself, because the rows were built from
                                            // numberArray.
                                            Utils.shareRoamerSMS(mRoamerActivity, text.toString());
                                        } catch (Exception ignored) {
                                        }
                                    }
                                })
                                .show();
                    } else {
                        if (numberArray.length > 0) {
                            Utils.shareRoamerSMS(mRoamerActivity, numberArray[0].number);
                        }
                    }
                }
            }
        });

        holder.mPhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (contact_id != 0) {
                    // Opens this contact's entry in the system contacts app.
                    ContactUtils.openContact(String.valueOf(contact_id), mRoamerActivity);
                }
            }
        });

        header.setTag(holder);

        return header;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The order matters: the sync is requested first, the free-call flag and numbers are
        // refreshed next, and updateContactInfo runs last. It can close the screen, and it reloads
        // numberArray once more.
        ContactsSyncController.getInstance(this).syncContactById(contact_id);
        updateR2RNumbers();
        getUserPhoneNumbers();
        updateContactInfo();

        setTitle(R.string.title_tab_contacts);
    }

    @Override
    public void update(Observable observable, Object data) {
        // Expects data to be a Bundle carrying a "reason" string. A different type or a missing
        // reason throws, which is swallowed, so those notifications are ignored.
        super.update(observable, data);

        try {
            Bundle bundle = (Bundle) data;
            String reason = bundle.getString("reason");

            switch (reason) {
                case "contacts_synced":
                case "contacts_updated":
                    // Both sync events only re-check whether the contact is a Roamer user; the
                    // numbers are reloaded on the next onResume or price reply.
                    updateR2RNumbers();
                    break;
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onDataReceived(HTTPDataEvent data) {
        // Only price replies are handled, and a reply with an error changes nothing, so earlier
        // cached prices stay on screen.
        switch (data.getRequestCode()) {
            case NUMBER_CALL_PRICE:
                if (!data.hasError()) {
                    try {
                        String dataString = (String) data.getData();
                        JSONObject jsonData = new JSONObject(dataString);
                        JSONObject jsonRates = jsonData.getJSONObject("rates");
                        // The "rates" object is unpacked into an array of entries, each with a
                        // "number" and an integer "rate".
                        JSONArray json = HTTPController.decompressHead(jsonRates);
                        int jsonLength = json.length();
                        for (int i = 0; i < jsonLength; i++) {
                            JSONObject jsonResponseData = json.getJSONObject(i);

                            try {
                                String number = jsonResponseData.getString("number");
                                int callPrice = jsonResponseData.getInt("rate");
                                // Each price is stored in NumberUtils, where getView later reads
                                // it. An entry missing either field is skipped on its own without
                                // dropping the rest.
                                NumberUtils.setNumberPrice(number, callPrice);
                            } catch (Exception ignored) {

                            }
                        }

                        // Visible views are updated on the UI thread after every price has been
                        // stored, so each row rebinds with its new price.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mAdapter.notifyDataSetChanged();
                                updateContactInfo();
                            }
                        });
                    } catch (Exception e) {
                    }
                }
                break;
        }
    }

    /**
     * Inits the Array Adapter.
     */
    private void initArrayAdapter() {
        // No backing list is given to ArrayAdapter. getCount reads numberArray directly instead,
        // so after the array is replaced a notifyDataSetChanged call is enough.
        mAdapter = new ArrayAdapter<ContactUtils.ContactNumber>(mRoamerActivity.getApplicationContext(), R.layout.fragment_contact_activity_list_item) {

            class ViewHolder {
                public RoamerLinearLayout mCallGSMButton;
                public View mCallWiFiButton;
                public ImageView mCallGSMIcon;
                public View mCallWiFiIcon;
                public TextView mPhoneNumberText;
                public TextView mCountryName;
                public ImageView mCountryImg;
                public TextView mWiFIPrice;
                public TextView mRegularPrice;
                public View number_container;
            }

            @Override
            public int getCount() {
                // A null array counts as zero rows, which covers the time before onResume has
                // loaded any numbers.
                return ContactsItemActivity.this.numberArray != null ? ContactsItemActivity.this.numberArray.length : 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ViewHolder holder;
                LayoutInflater inflater = (LayoutInflater) mRoamerActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // The position excludes the list header, because ListView shifts adapter positions
                // past its header views.
                final String phoneNumber = ContactsItemActivity.this.numberArray[position].number;

                if (convertView == null) {
                    holder = new ViewHolder();
                    convertView = inflater.inflate(R.layout.fragment_contact_activity_list_item, mList, false);
                    holder.mCallGSMIcon = (ImageView) convertView.findViewById(R.id.call_gsm_icon);
                    holder.mCallWiFiIcon = convertView.findViewById(R.id.call_wifi_icon);
                    holder.mCallGSMButton = (RoamerLinearLayout) convertView.findViewById(R.id.call_gsm_button);
                    holder.mCallWiFiButton = convertView.findViewById(R.id.call_wifi_button);
                    holder.mPhoneNumberText = (TextView) convertView.findViewById(R.id.phone_number);
                    holder.mCountryName = (TextView) convertView.findViewById(R.id.country_name);
                    holder.mWiFIPrice = (TextView) convertView.findViewById(R.id.call_wifi_price);
                    holder.mRegularPrice = (TextView) convertView.findViewById(R.id.call_gsm_price);
                    holder.mCountryImg = (ImageView) convertView.findViewById(R.id.country_img);
                    holder.number_container = convertView.findViewById(R.id.number_container);

                    // The long-click listener is attached only once per inflated row. It reads the
                    // number from the container's tag, set on every bind further down, so a
                    // recycled row acts on the number it currently shows.
                    holder.number_container.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            final String number = (String) view.getTag();

                            String[] actions = new String[]{
                                    mRoamerActivity.getString(R.string.foreign_number_copy_clipboard),
                                    getString(R.string.dialer_use_number)
                            };

                            new MaterialDialog.Builder(mRoamerActivity)
                                    .title(number)
                                    .positiveText(R.string.dialog_button_cancel)
                                    .items(actions)
                                    .itemsCallback(new MaterialDialog.ListCallback() {
                                        @Override
                                        public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {

                                            // The first action copies the number and shows a
                                            // confirmation; the second opens MainActivity with the
                                            // number in the "dial_number" extra.
                                            switch (which) {
                                                case 0:
                                                    ClipboardManager clipboard = (ClipboardManager) mRoamerActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                                                    clipboard.setText(number);

                                                    ErrorUtils.showErrorMessage(mRoamerActivity.getString(R.string.foreign_number_copied_message, number), mRoamerActivity);
                                                    break;
                                                case 1:
                                                    Bundle extras = new Bundle();
                                                    extras.putString("dial_number", number);
                                                    launchActivity(MainActivity.class, extras);
                                                    break;
                                            }
                                        }
                                    })
                                    .show();
                            // Returning false leaves the long press unconsumed.
                            return false;
                        }
                    });

                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                // Recycled rows must call the number they currently show
                holder.mCallGSMButton.setTag(phoneNumber);
                holder.mCallWiFiButton.setTag(phoneNumber);

                // Listeners are set again on every bind, and each reads the number from the
                // button's tag instead of capturing it.
                holder.mCallGSMButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mCallController.makeGSMCall((String) v.getTag());
                    }
                });

                holder.mCallGSMButton.setOnClickDisabledListener(new RoamerLinearLayout.OnClickDisabledListener() {
                    @Override
                    public void onClickDisabled() {
                        DialogController.GSMDisabled(mRoamerActivity);
                    }
                });

                holder.mCallWiFiButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mCallController.makeInternetCall((String) v.getTag());
                    }
                });

                // Prices come from the NumberUtils cache, so before the price reply arrives the
                // row shows whatever that cache already holds.
                NumberUtils.CallPrices callPrices = NumberUtils.getCallPrice(phoneNumber);
                mCurrencyController.displayFinalPrice(callPrices.regular, holder.mRegularPrice);
                mCurrencyController.displayFinalPrice(callPrices.internet, holder.mWiFIPrice);

                holder.mPhoneNumberText.setText(phoneNumber);
                holder.number_container.setTag(phoneNumber);

                // The country's string resource is found by name as "country_name_" plus the ISO
                // code.
                String country_iso = NumberUtils.getCountryISOFromNumber(phoneNumber);

                try {
                    // getIdentifier returns 0 for an unknown code, and setText with id 0 throws.
                    // The catch then hides both the country name and the flag.
                    holder.mCountryName.setText(mRoamerActivity.getResources().getIdentifier("country_name_" + country_iso, "string", mRoamerActivity.getPackageName()));
                    holder.mCountryImg.setImageBitmap(CountryUtils.getCountryFlagByISO(country_iso));
                    holder.mCountryName.setVisibility(View.VISIBLE);
                    holder.mCountryImg.setVisibility(View.VISIBLE);
                } catch (Exception ignored) {
                    holder.mCountryName.setVisibility(View.GONE);
                    holder.mCountryImg.setVisibility(View.GONE);
                }

                // The GSM button's enabled state follows the user's GSM permission on every bind,
                // since recycled rows keep the state of the row they last showed.
                if (mRoamerUser.isGSMAllowed()) {
                    holder.mCallGSMButton.setEnabled(true);
                } else {
                    holder.mCallGSMButton.setEnabled(false);
                }

                return convertView;
            }
        };
    }

    /**
     * Header view holder
     */
    public static class HeaderViewHolder {
        public ImageView mContactActionImg;
        public ImageView mPhoto;
        public TextView mPhoneNumberText;
        public TextView mContactName;
        public TextView mCountryName;
        public View mPhotoButton;
        public Button mButtonFreeCall;
    }
}
