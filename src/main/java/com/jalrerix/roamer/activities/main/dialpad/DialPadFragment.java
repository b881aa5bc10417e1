/*
 * Runs a phone dial pad whose keys feed key events into an edit field that never shows the soft
 * keyboard. Every text change goes through numberChanged to findContact, which runs a T9 contact
 * lookup on a background thread and posts the resulting cursor to displayT9Results on the UI
 * thread. There, the best match fills a contact card and the remaining matches go to a drop-down
 * list that is revealed by sliding the keypad away. The slide state lives in isDialPadDown and
 * isDialPadAnimating plus the button's selected flag, and animateDropDown reconciles them.
 * Observer updates and call-price responses both rerun the same search so the shown results
 * refresh.
 */
package com.jalrerix.roamer.activities.main.dialpad;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrerix.framework.activity.RoamerFragment;
import com.jalrerix.framework.views.RoamerNoKeyboardEditText;
import com.jalrerix.roamer.R;
import com.jalrerix.roamer.RoamerDatabase;
import com.jalrerix.roamer.activities.main.MainActivity;
import com.jalrerix.roamer.activities.main.contacts.ContactUtils;
import com.jalrerix.roamer.activities.main.contacts.ContactsDatabaseHelper;
import com.jalrerix.roamer.api.http.HTTPController;
import com.jalrerix.roamer.api.http.HTTPDataEvent;
import com.jalrerix.roamer.api.http.HTTPDataReceiver;
import com.jalrerix.roamer.countries.CountryUtils;
import com.jalrerix.roamer.utils.ConnectionUtils;
import com.jalrerix.roamer.utils.NumberUtils;
import com.jalrerix.roamer.utils.ResourceUtils;
import com.jalrerix.roamer.utils.Utils;
import com.nineoldandroids.view.ViewHelper;

import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as a fragment, as an Observer whose updates rerun the contact search, and as an HTTP
 * receiver for call-price data.
 */
public class DialPadFragment extends RoamerFragment implements Observer, HTTPDataReceiver
{

    /**
     * Set in onCreate, so any view or click code that uses it assumes onCreate already ran; it is
     * the source of system services and of numberForDialPad.
     */
    private MainActivity mParent;
    RoamerDatabase mDatabase;

    private View mView;
    private View mFirstFoundContact;
    View mDialPadContainer;

    DialPadDropDownAdapter mAdapter;
    ImageView mDropDownArrow;
    ListView mDropDownList;

    ImageView mFirstContactPhoto;
    TextView mDropDownCount;
    View mFirstContactAddContactContainer;

    Animation mDialPadSlideDown;
    Animation mDialPadSlideUp;

    ConnectionUtils mConnectionUtils;

    /**
     * Key-press vibration length, passed to Vibrator.vibrate, which takes milliseconds.
     */
    private final int mVibrationDuration = 35;
    /**
     * True once the slide-down animation has finished and the keypad container is GONE; it becomes
     * false again only after a slide-up ends.
     */
    boolean isDialPadDown = false;
    /**
     * Set when either slide animation starts and cleared when it ends; while it is true,
     * animateDropDown does nothing, and the end listeners then catch up with the button's current
     * state.
     */
    boolean isDialPadAnimating = false;
    /**
     * When true, the next numberChanged call only clears this flag and skips the search; setPhone
     * sets it just before setText, which fires that call.
     */
    boolean delayedSearch = false;
    /**
     * Cursor position at which the most recent 0 key was pressed, read by zeroToPlus when that key
     * is long-pressed.
     */
    int zeroNumberIndex = 0;

    /**
     * The latest search thread; findContact interrupts it before replacing it so that stale
     * results are dropped.
     */
    Thread searchThread;

    public LinearLayout mDropDownButton;

    ImageView mButtonCallImg;
    private TextView mContactName;
    private TextView mContactNumber;
    private ImageView mNumberCountryImage;

    private RoamerNoKeyboardEditText mPhoneNumber;
    private Vibrator mVibrator;
    private View mBackspace;
    private View mCall;

    public static DialPadFragment newInstance()
    {
        return DialPadFragment.newInstance(null);
    }

    public static DialPadFragment newInstance(Bundle args)
    {
        DialPadFragment fragment = new DialPadFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mParent = (MainActivity) getActivity();
        mDatabase = RoamerDatabase.getInstance(mRoamerActivity);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        mConnectionUtils = new ConnectionUtils(getActivity());

        mView = inflater.inflate(R.layout.fragment_dial_pad, container, false);

        mFirstFoundContact = mView.findViewById(R.id.first_found_contact);
        mDialPadContainer = mView.findViewById(R.id.dial_pad_container);
        mDropDownArrow = (ImageView) mView.findViewById(R.id.drop_down_arrow);
        mDropDownList = (ListView) mView.findViewById(R.id.drop_down_list);
        mFirstContactPhoto = (ImageView) mView.findViewById(R.id.photo);
        mFirstContactAddContactContainer = mView.findViewById(R.id.add_contact_container);

        mDropDownButton = (LinearLayout) mView.findViewById(R.id.drop_down_button);

        // The adapter starts with no cursor and only receives one from displayT9Results when there
        // is at least one match.
        mAdapter = new DialPadDropDownAdapter(getActivity(), null);
        mDropDownList.setAdapter(mAdapter);
        mDropDownList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Each list row carries a ViewHolder tag whose phone field is the number to call.
                DialPadDropDownAdapter.ViewHolder holder = (DialPadDropDownAdapter.ViewHolder) view.getTag();
                mCallController.makeChoiceCall(holder.phone);
            }
        });

        mDropDownCount = (TextView) mView.findViewById(R.id.drop_down_count);

        mDropDownButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Toggles the selected flag; selected means the keypad should be slid down to
                // reveal the list, and animateDropDown moves the keypad to match.
                if(mDropDownButton.isSelected()) {
                    mDropDownButton.setSelected(false);
                } else {
                    mDropDownButton.setSelected(true);
                }
                animateDropDown();
            }
        });

        mButtonCallImg = (ImageView) mView.findViewById(R.id.button_call_img);
        mContactName = (TextView) mView.findViewById(R.id.number_contact_name);
        mContactNumber = (TextView) mView.findViewById(R.id.contact_number);
        mNumberCountryImage = (ImageView) mView.findViewById(R.id.number_country_image);
        mBackspace = mView.findViewById(R.id.backspace);

        mPhoneNumber = (RoamerNoKeyboardEditText) mView.findViewById(R.id.dialer_phone_number);
        mPhoneNumber.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Passes the touch on so the field can still move its cursor, then hides the
                // keyboard; returning true stops any further handling that could bring the
                // keyboard back.
                v.onTouchEvent(event);
                hideSoftKeyboard();
                return true; // The listener has consumed the event
            }
        });
        mPhoneNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every edit, including programmatic setText calls from setPhone, so each
                // change normally starts a search.
                numberChanged(s.toString());
            }
        });

        // Half-transparent backspace styling; its enabled state is changed separately in
        // numberChanged.
        ViewHelper.setAlpha(mBackspace, 0.5f);
        mVibrator = (Vibrator) mParent.getSystemService(Context.VIBRATOR_SERVICE);


        setupKeyEvents();
        hideSoftKeyboard();


        mCall = mView.findViewById(R.id.button_call);

        mCall.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // With an empty field, the first tap only fills in the last number from history; a
                // second tap is what places the call.
                String phone = getPhone();
                if (Utils.isStringEmpty(phone))
                    setPhone(mDatabase.HistoryDB.getLastNumber());
                else
                    mCallController.makeChoiceCall(getPhone());
            }
        });

        return mView;
    }

    /**
     * Starts at most one slide animation, chosen by comparing the button's selected flag with
     * isDialPadDown; when the two already agree, nothing happens. Both animations are created on
     * first use with a 150 ms duration and are reused afterwards. If the button is toggled during
     * an animation, the call is ignored, and the end listener calls back here to reverse the
     * slide. For example, selecting and then quickly deselecting starts a slide-down whose end
     * sees the button deselected and starts a slide-up.
     */
    public void animateDropDown()
    {
        if (!isDialPadAnimating)
        {
            if (mDialPadSlideDown == null)
            {
                mDialPadSlideDown = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down_to_bottom);
                mDialPadSlideDown.setDuration(150);
                mDialPadSlideDown.setAnimationListener(new Animation.AnimationListener()
                {
                    @Override
                    public void onAnimationStart(Animation animation)
                    {
                        isDialPadAnimating = true;
                        mDialPadContainer.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation)
                    {
                        // Hides the keypad only when the slide finishes, so it stays drawn
                        // throughout the animation.
                        mDialPadContainer.setVisibility(View.GONE);
                        isDialPadDown = true;
                        isDialPadAnimating = false;
                        if (!mDropDownButton.isSelected())
                            animateDropDown();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation)
                    {

                    }
                });
            }
            if (mDialPadSlideUp == null)
            {
                mDialPadSlideUp = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_up_from_bottom);
                mDialPadSlideUp.setDuration(150);
                mDialPadSlideUp.setAnimationListener(new Animation.AnimationListener()
                {
                    @Override
                    public void onAnimationStart(Animation animation)
                    {
                        isDialPadAnimating = true;
                        mDialPadContainer.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation)
                    {
                        // The container remains VISIBLE after sliding up; only the down path hides
                        // it.
                        isDialPadDown = false;
                        isDialPadAnimating = false;
                        if (mDropDownButton.isSelected())
                            animateDropDown();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation)
                    {

                    }
                });
            }

            if (mDropDownButton.isSelected() && !isDialPadDown)
            {
                mDialPadContainer.startAnimation(mDialPadSlideDown);
            }
            else if (!mDropDownButton.isSelected() && isDialPadDown)
            {
                mDialPadContainer.startAnimation(mDialPadSlideUp);
            }
        }
    }

    /**
     * Used when there are zero or one matches: hides the button, clears its selection, and makes
     * the keypad visible. The animateDropDown call then slides the keypad back up if it was down,
     * which resets isDialPadDown.
     */
    private void hideDropDownButton()
    {
        mDropDownButton.setVisibility(View.INVISIBLE);
        mDropDownButton.setSelected(false);
        mDialPadContainer.setVisibility(View.VISIBLE);
        animateDropDown();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // A main screen opened with a number resumes this page after its tab was selected.
        checkForNumber();
        // Reruns the search on resume even when checkForNumber set no new number, so the results
        // reflect any contact changes.
        numberChanged(getPhone());
    }

    public String getPhone()
    {
        return mPhoneNumber.getText().toString();
    }

    public void setPhone(String phone) {
        setPhone(phone, false);
    }
    /**
     * Collapses an open drop-down before replacing the text, then puts the cursor at the end. A
     * null phone fails at length(). Because setText runs numberChanged synchronously, passing true
     * skips exactly that one search.
     */
    public void setPhone(String phone, boolean delayedSearch)
    {
        this.delayedSearch = delayedSearch;
        if (mDropDownButton.isSelected())
        {
            mDropDownButton.setSelected(false);
            animateDropDown();
        }
        mPhoneNumber.setText(phone);
        mPhoneNumber.setSelection(phone.length());
    }

    /**
     * Maps the string tags of dial views, plus "del" for backspace, to the key codes that dialKey
     * sends; a key missing from this map makes the get return null, which fails when unboxed in
     * dialKey.
     */
    private final HashMap<String, Integer> dialPadKeyCodes = new HashMap<String, Integer>() {{
            put("0", KeyEvent.KEYCODE_0);
            put("1", KeyEvent.KEYCODE_1);
            put("2", KeyEvent.KEYCODE_2);
            put("3", KeyEvent.KEYCODE_3);
            put("4", KeyEvent.KEYCODE_4);
            put("5", KeyEvent.KEYCODE_5);
            put("6", KeyEvent.KEYCODE_6);
            put("7", KeyEvent.KEYCODE_7);
            put("8", KeyEvent.KEYCODE_8);
            put("9", KeyEvent.KEYCODE_9);
            put("del", KeyEvent.KEYCODE_DEL);
        }
    };
    private void setupKeyEvents()
    {
        mBackspace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skips the delete and its vibration when the field is already empty.
                if (getPhone().length() > 0)
                    dialKey("del");
            }
        });

        mBackspace.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View view)
            {
                // A long press clears the whole number; setPhone("") still runs numberChanged,
                // which disables backspace and hides the contact card.
                setPhone("");
                return true;
            }
        });

        View zero = mView.findViewById(R.id.dial_0);
        // The 0 key uses a touch listener instead of a click listener, so the digit is entered on
        // finger-down, before the long press that can turn it into a plus sign.
        zero.setOnTouchListener(dialKeyTouchListener);

        zero.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View view)
            {
                zeroToPlus();
                return true;
            }
        });

        mView.findViewById(R.id.dial_1).setOnClickListener(dialKeyListener);
        mView.findViewById(R.id.dial_2).setOnClickListener(dialKeyListener);
        mView.findViewById(R.id.dial_3).setOnClickListener(dialKeyListener);
        mView.findViewById(R.id.dial_4).setOnClickListener(dialKeyListener);
        mView.findViewById(R.id.dial_5).setOnClickListener(dialKeyListener);
        mView.findViewById(R.id.dial_6).setOnClickListener(dialKeyListener);
        mView.findViewById(R.id.dial_7).setOnClickListener(dialKeyListener);
        mView.findViewById(R.id.dial_8).setOnClickListener(dialKeyListener);
        mView.findViewById(R.id.dial_9).setOnClickListener(dialKeyListener);
    }

    View.OnClickListener dialKeyListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // The digit comes from the view's tag, which must be one of the keys in
            // dialPadKeyCodes.
            String number = view.getTag().toString();
            if (number.equals("0"))
                zeroNumberIndex = mPhoneNumber.getSelectionStart();
            dialKey(number);
        }
    };

    View.OnTouchListener dialKeyTouchListener = new View.OnTouchListener()
    {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    String number = v.getTag().toString();
                    if (number.equals("0"))
                        zeroNumberIndex = mPhoneNumber.getSelectionStart();
                    dialKey(number);
                    break;
                }
            }
            // Returning false leaves the event unconsumed, so the long-click listener on the 0 key
            // still fires.
            return false;
        }
    };

    /**
     * Held by each search thread for its whole run, so only one lookup and result post happens at
     * a time, in the order threads obtain the lock.
     */
    Object syncLock = new Object();
    /**
     * Replaces the current search with a new one. The interrupt only marks the older thread, which
     * notices it after its query and throws its result away. The cursor is handed to the UI thread
     * only if this thread was not interrupted and the field still holds the text that was
     * searched; in every other case, the cursor is closed here. An empty field yields a null
     * cursor, which hides the card and the drop-down button.
     */
    public synchronized void findContact()
    {
        if (searchThread != null && !searchThread.isInterrupted())
        {
            searchThread.interrupt();
        }
        searchThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                synchronized (syncLock) {
                    final String phone = getPhone();
                    final Cursor foundContacts;
                    if (Utils.isStringEmpty(phone))
                        foundContacts = null;
                    else
                        foundContacts = mDatabase.ContactsDB.findByT9(getPhone());

                    // Thread.interrupted() also clears the interrupt flag. The text comparison
                    // drops the result if the user typed again after the query began.
                    if (!Thread.interrupted() && phone.equals(getPhone())) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // If the fragment has been detached by the time this runs, no view
                                // is touched and the cursor is closed so it is not leaked.
                                if (!isAdded()) {
                                    if (foundContacts != null && !foundContacts.isClosed()){
                                        foundContacts.close();
                                    }
                                    return;
                                }

                                if (foundContacts != null) {
                                    displayT9Results(foundContacts);
                                } else {
                                    mFirstFoundContact.setVisibility(View.INVISIBLE);
                                    hideDropDownButton();
                                }
                            }
                        });
                    } else {
                        if (foundContacts != null) {
                            foundContacts.close();
                        }
                    }

                }
            }
        });
        searchThread.start();
    }

    /**
     * Fills the card from the cursor's first row and hands the cursor to the adapter for the
     * drop-down. An empty cursor is treated the same as no cursor. foundCount is assigned inside
     * the condition, so it is defined only in the match branch.
     */
    private void displayT9Results(final Cursor foundContacts)
    {
        if (!isAdded())
        {
            if (foundContacts != null && !foundContacts.isClosed()){
                foundContacts.close();
            }
            return;
        }

        final String searchString = getPhone();

        final int foundCount;

        if (foundContacts != null && (foundCount = foundContacts.getCount()) > 0 && foundContacts.moveToFirst())
        {
            String phone_number = ContactsDatabaseHelper.getPhoneNumber(foundContacts);
            String name = ContactsDatabaseHelper.getName(foundContacts);
            String t9Key = ContactsDatabaseHelper.getT9Key(foundContacts);

            if (!Utils.isStringEmpty(phone_number))
            {
                // Highlight offsets come from indexOf: a phone of "0521234" searched with "123"
                // gives phoneStart 3 and highlights characters 3 to 6. The name highlight uses the
                // position in the T9 key but applies it to the name text.
                int phoneStart = phone_number.indexOf(searchString);
                int nameStart = t9Key.indexOf(searchString);
                int searchLength = searchString.length();

                if (nameStart >= 0)
                {
                    Spannable spanText = ResourceUtils.getHighlightTextByColorAttr(name, R.attr.main_color, nameStart, nameStart + searchLength);
                    mContactName.setText(spanText);
                }
                else
                {
                    // Without a T9 hit, the name is shown plain; the match then came from
                    // somewhere other than the key, such as the number.
                    mContactName.setText(ContactsDatabaseHelper.getName(foundContacts));
                }
                NumberUtils.setDirectionByContent(mContactName);

                if (phoneStart >= 0)
                {
                    Spannable spanText = ResourceUtils.getHighlightTextByColorAttr(phone_number, R.attr.main_color, phoneStart, phoneStart + searchLength);
                    mContactNumber.setText(spanText);
                }
                else
                {
                    mContactNumber.setText(phone_number);
                }

                // The number is stored in the tag so the click listener reads the value of the
                // latest result shown.
                mFirstFoundContact.setTag(phone_number);
                mFirstFoundContact.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        mCallController.makeChoiceCall((String) mFirstFoundContact.getTag());
                    }
                });

                mFirstContactPhoto.setVisibility(View.VISIBLE);
                mFirstContactAddContactContainer.setVisibility(View.GONE);

                try
                {
                    // Any failure loading the photo falls back to the rounded placeholder, the
                    // same one used when the photo is null.
                    Bitmap contactPhoto = ContactUtils.getContactPhoto(ContactsDatabaseHelper.getContactId(foundContacts), mRoamerActivity, true);
                    if (contactPhoto != null)
                    {
                        mFirstContactPhoto.setImageBitmap(contactPhoto);
                    }
                    else
                    {
                        mFirstContactPhoto.setImageBitmap(Utils.createRoundedBitmap(mRoamerActivity.getResources(), R.drawable.ic_contact_picture_holo_light));
                    }
                }
                catch (Exception e)
                {
                    mFirstContactPhoto.setImageBitmap(Utils.createRoundedBitmap(mRoamerActivity.getResources(), R.drawable.ic_contact_picture_holo_light));
                }

                try
                {
                    // The flag is looked up from the country ISO derived from the number; if any
                    // step throws, the flag is hidden.
                    mNumberCountryImage.setImageBitmap(CountryUtils.getCountryFlagByISO(NumberUtils.getCountryISOFromNumber(phone_number)));
                    mNumberCountryImage.setVisibility(View.VISIBLE);
                }
                catch (Exception e)
                {
                    mNumberCountryImage.setVisibility(View.GONE);
                }
            }

            // The card already shows the first match, so the count covers only the rest: 4 matches
            // show "3". With a single match, the button is hidden.
            if (foundCount > 1)
            {
                mDropDownCount.setText("" + (foundCount - 1));
                mDropDownButton.setVisibility(View.VISIBLE);
            }
            else
            {
                hideDropDownButton();
            }

            // The adapter receives the whole cursor along with the search string.
            mAdapter.setSearchString(searchString);
            mAdapter.changeCursor(foundContacts);
            mAdapter.notifyDataSetChanged();
        }
        else
        {
            // With no match, the typed digits are shown with an add-contact action that saves
            // exactly those digits. An empty cursor is not kept, so it is closed here.
            if (foundContacts != null) {
                foundContacts.close();
            }
            // The card shows the raw typed digits, and the plain placeholder text here replaces
            // any earlier highlighted spans.
            mContactNumber.setText(searchString);
            mContactName.setText(getString(R.string.action_add_contact));
            mFirstContactPhoto.setVisibility(View.GONE);
            mFirstContactAddContactContainer.setVisibility(View.VISIBLE);
            mFirstFoundContact.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    ContactUtils.addContact(searchString, mParent);
                }
            });

            try
            {
                mNumberCountryImage.setImageBitmap(CountryUtils.getCountryFlagByISO(NumberUtils.getCountryISOFromNumber(searchString)));
                mNumberCountryImage.setVisibility(View.VISIBLE);
            }
            catch (Exception e)
            {
                mNumberCountryImage.setVisibility(View.GONE);
            }

            hideDropDownButton();
        }

        // Reached on both paths, so the card is shown even when there are no matches, in
        // add-contact form.
        mFirstFoundContact.setVisibility(View.VISIBLE);
    }

    /**
     * Replaces the 0 at zeroNumberIndex with '+' and keeps the rest of the text. Example: the text
     * is "44" with the cursor at 0; pressing 0 records index 0 and makes "044"; a long press then
     * gives "+" + "44" = "+44", and the cursor goes back to where it was before the rewrite. If
     * the character there is not '0', the text is set unchanged. An index outside the text throws
     * in charAt, the exception is caught and printed, and the text is not changed.
     */
    private void zeroToPlus()
    {
        try
        {
            int currentSelection = mPhoneNumber.getSelectionStart();
            String currentText = getPhone();
            String otherTextPart = "";
            int length = currentText.length();
            if (currentText.charAt(zeroNumberIndex) == '0')
            {
                // Only when characters follow the zero is the tail copied; for "40" with the zero
                // at index 1, the result is just "4+".
                if (length - 1 > zeroNumberIndex)
                    otherTextPart = currentText.substring(zeroNumberIndex + 1, length);
                currentText = currentText.substring(0, zeroNumberIndex) + "+";
            }
            // setPhone clears delayedSearch, so the rewritten number is searched again.
            setPhone(currentText + otherTextPart);
            mPhoneNumber.setSelection(currentSelection);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void dialKey(String key)
    {
        // Dispatching a key-down event to the field lets the field insert the digit at the cursor,
        // or delete before it, instead of this code editing the text itself.
        mVibrator.vibrate(mVibrationDuration);
        mPhoneNumber.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, dialPadKeyCodes.get(key)));
    }


    /**
     * Decides whether a text change should search. When delayedSearch is set, only the flag is
     * cleared and the backspace and card state are left as they are. Otherwise, an empty field
     * disables backspace and hides the card before the search, which returns a null cursor.
     */
    private void numberChanged(String s)
    {
        if (delayedSearch) {
            delayedSearch = false;
        }
        else
        {
            int textLength = s.length();
            if (textLength > 0)
            {
                mBackspace.setEnabled(true);
            }
            else
            {
                mBackspace.setEnabled(false);
                mFirstFoundContact.setVisibility(View.INVISIBLE);
            }
            findContact();
        }
    }

    private void checkForNumber()
    {
        // The number is passed from the parent activity once: it is applied and then cleared, so
        // later resumes or visibility changes do not apply it again.
        String phoneNumber = mParent.numberForDialPad;
        if (phoneNumber != null && !phoneNumber.isEmpty())
        {
            setPhone(phoneNumber);
            mParent.numberForDialPad = null;
        }
    }

    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) mParent.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mPhoneNumber.getWindowToken(), 0);
        // The window is also set to keep the soft keyboard hidden and to pan rather than resize,
        // so focusing the field does not open the keyboard.
        mParent.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    /**
     * Focuses the field, hides the keyboard, and applies any pending number when the page is
     * shown; any exception in these steps is ignored.
     */
    @Override
    public void onVisible()
    {
        super.onVisible();
        try {
            mPhoneNumber.requestFocus();
            hideSoftKeyboard();
            checkForNumber();
        } catch (Exception ignored) {}
    }

    /**
     * Posts a fresh search to the activity's UI thread, so it is safe to call from any thread,
     * such as the Observer callback below.
     */
    public void updateDialTypeStatus()
    {
        mRoamerActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                findContact();
            }
        });
    }

    /**
     * Any notification from an observed object, whatever its data, reruns the search.
     */
    @Override
    public void update(Observable observable, Object data)
    {
        updateDialTypeStatus();
    }

    @Override
    public void onDataReceived(HTTPDataEvent data) {
        switch (data.getRequestCode())
        {
            case NUMBER_CALL_PRICE:
                if (!data.hasError())
                {
                    try {
                        JSONObject response = new JSONObject((String)data.getData());
                        JSONArray json = HTTPController.decompressHead(response.getJSONObject("rates"));
                        int jsonLength = json.length();
                        for (int i = 0; i < jsonLength; i++)
                        {
                            JSONObject jsonResponseData = json.getJSONObject(i);
                            try {
                                NumberUtils.setNumberPrice(jsonResponseData.getString("number"), jsonResponseData.getInt("rate"));
                            } catch (Exception e) {}
                        }

                        findContact();
                    } catch (Exception e) {}
                }
                break;
        }
    }
}
