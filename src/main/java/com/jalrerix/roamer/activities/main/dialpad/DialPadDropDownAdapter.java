/*
 * Backs the dial pad's drop-down of matching contacts with a cursor and hides the cursor's first
 * row. getCount, getItem and bindView each shift by one, so list position n shows cursor row n+1.
 * bindView fills a ViewHolder built once in newView and highlights where the search string set by
 * setSearchString occurs in the number or the T9 key. It also sets the contact photo and a country
 * flag taken from the number.
 */
package com.jalrerix.roamer.activities.main.dialpad;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrerix.roamer.R;
import com.jalrerix.roamer.activities.main.contacts.ContactUtils;
import com.jalrerix.roamer.activities.main.contacts.ContactsDatabaseHelper;
import com.jalrerix.roamer.countries.CountryUtils;
import com.jalrerix.roamer.utils.NumberUtils;
import com.jalrerix.roamer.utils.ResourceUtils;
import com.jalrerix.roamer.utils.Utils;

public class DialPadDropDownAdapter extends CursorAdapter
{
    /**
     * Holds the row's views so bindView need not look them up again; phone keeps the bound number
     * with the view.
     */
    public class ViewHolder
    {
        public TextView mContactName;
        public TextView mContactPhone;
        public ImageView mContactPhoto;
        public ImageView mCountryFlag;
        public String phone;
    }
    Context mContext;
    LayoutInflater mLayoutInflater;
    String mSearchString = "";
    /**
     * Rounded placeholder built once in the constructor and reused for every row without a photo.
     */
    private Bitmap mNoContactImage;

    public DialPadDropDownAdapter(Context context, Cursor c) {
        super(context, c);
        mContext = context;
        mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mNoContactImage = Utils.createRoundedBitmap(mContext.getResources(), R.drawable.ic_contact_picture_holo_light);
    }

    @Override
    public Object getItem(int position) {
        // Shifts by one to match bindView, e.g. list position 0 returns cursor row 1.
        return super.getItem(position + 1);
    }

    public void setSearchString(String searchString)
    {
        mSearchString = searchString;
    }

    // The first cursor row is not shown, so it is left out of the count
    @Override
    public int getCount()
    {
        int count;
        if(getCursor() != null)
            count = getCursor().getCount();
        else
            count = 0;
        // For example, a cursor of 5 rows gives 4 list items, and an empty cursor gives 0 rather
        // than -1.
        if(count > 0)
            count -= 1;
        else
            count = 0;
        return count;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View convertView = mLayoutInflater.inflate(R.layout.fragment_dial_pad_list_item, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.mContactName = (TextView) convertView.findViewById(R.id.number_contact_name);
        holder.mContactPhone = (TextView) convertView.findViewById(R.id.contact_number);
        holder.mContactPhoto = (ImageView) convertView.findViewById(R.id.photo);
        holder.mCountryFlag = (ImageView) convertView.findViewById(R.id.number_country_image);
        // The holder rides on the view's tag, so a recycled view reuses it in bindView.
        convertView.setTag(holder);
        return convertView;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Skip past the first cursor row
        cursor.moveToPosition(cursor.getPosition() + 1);
        ViewHolder holder = (ViewHolder) view.getTag();
        String phone_number = ContactsDatabaseHelper.getPhoneNumber(cursor);
        if (!Utils.isStringEmpty(phone_number)) {
            String name = ContactsDatabaseHelper.getName(cursor);
            String t9Key = ContactsDatabaseHelper.getT9Key(cursor);

            // With an empty search string both indexOf calls return 0 and the highlighted span is
            // empty.
            int phoneStart, nameStart, searchLength = mSearchString.length();
            phoneStart = phone_number.indexOf(mSearchString);
            // The match is found in the T9 key but its offsets are applied to the name, so the
            // highlight lines up with the name only when each name character has one key
            // character.
            nameStart = t9Key.indexOf(mSearchString);
            if (nameStart >= 0)
            {
                Spannable spanText = ResourceUtils.getHighlightTextByColorAttr(name, R.attr.main_color, nameStart, nameStart + searchLength);
                holder.mContactName.setText(spanText);
            }
            else
            {
                holder.mContactName.setText(ContactsDatabaseHelper.getName(cursor));
            }
            // Runs after either branch, so the text direction follows the name's content.
            NumberUtils.setDirectionByContent(holder.mContactName);

            if (phoneStart >= 0)
            {
                Spannable spanText = ResourceUtils.getHighlightTextByColorAttr(phone_number, R.attr.main_color, phoneStart, phoneStart + searchLength);
                holder.mContactPhone.setText(spanText);
            }
            else
            {
                holder.mContactPhone.setText(phone_number);
            }

            holder.phone = phone_number;
            // A missing photo and a failed lookup both fall back to the placeholder, so a recycled
            // view never keeps another contact's photo.
            try {
                Bitmap contactPhoto = ContactUtils.getContactPhoto(ContactsDatabaseHelper.getContactId(cursor), mContext, true);
                if (contactPhoto != null) {
                    holder.mContactPhoto.setImageBitmap(contactPhoto);
                } else {
                    holder.mContactPhoto.setImageBitmap(mNoContactImage);
                }
            } catch (Exception e) {
                holder.mContactPhoto.setImageBitmap(mNoContactImage);
            }

            // Visibility is set back to VISIBLE on success because a recycled view may have been
            // hidden by an earlier failure or by an empty number.
            try {
                holder.mCountryFlag.setImageBitmap(CountryUtils.getCountryFlagByISO(NumberUtils.getCountryISOFromNumber(phone_number)));
                holder.mCountryFlag.setVisibility(View.VISIBLE);
            } catch (Exception e)
            {
                holder.mCountryFlag.setVisibility(View.GONE);
            }
        } else {
            // A row with no number keeps nothing of the contact its view showed before.
            holder.mContactName.setText(ContactsDatabaseHelper.getName(cursor));
            holder.mContactPhone.setText("");
            holder.mContactPhoto.setImageBitmap(mNoContactImage);
            holder.mCountryFlag.setVisibility(View.GONE);
            holder.phone = phone_number;
        }
    }
}
