/*
 * Turns a cursor of grouped call-history rows into a list with sticky date headers, where each row
 * shows the calls in one group. calculateSectionHeaders walks the whole cursor and fills maps from
 * row position to section index and from section index to a date label ("today", "yesterday" or a
 * formatted date), which getHeaderId and getHeaderView then read. The maps are rebuilt whenever
 * the cursor reports a change, through the registered observer, and on every swapCursor. newView
 * builds each row once with a fixed number of icon slots, and bindView fills them and starts a
 * background photo load per contact. mStringBuilder and mDateObject are reused across binds, so
 * binding must stay on the UI thread.
 */
package com.jalrerix.roamer.activities.main.history;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrerix.framework.activity.RoamerActivity;
import com.jalrerix.roamer.R;
import com.jalrerix.roamer.activities.main.contacts.ContactUtils;
import com.jalrerix.roamer.activities.main.contacts.ContactsDatabaseHelper;
import com.jalrerix.roamer.countries.CountryUtils;
import com.jalrerix.roamer.user.User;
import com.jalrerix.roamer.utils.NumberUtils;
import com.jalrerix.roamer.utils.Utils;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class HistoryGroupAdapter extends CursorAdapter implements
		StickyListHeadersAdapter {

	/**
	 * Holds the four call-direction icons, keyed by direction plus rejected state; filled in the
	 * constructor and read by bindView.
	 */
	HashMap<String, Drawable> mDrawableCache = new HashMap<String, Drawable>();

	/**
	 * A change recomputes every section map, but invalidation clears only sectionsIndexer, so the
	 * header maps keep their last contents.
	 */
	private DataSetObserver mDataSetObserver = new DataSetObserver() {
		public void onChanged() {
			calculateSectionHeaders();
		};

		public void onInvalidated() {
			sectionsIndexer.clear();
		};
	};

	String sections[];

	/**
	 * Maps section index to its label; calculateSectionHeaders replaces it with a new map on each
	 * pass.
	 */
	LinkedHashMap<Integer, String> sectionList = new LinkedHashMap<Integer, String>();
	/**
	 * Maps each row position to its section index; getHeaderId returns this value.
	 */
	public HashMap<Integer, Integer> sectionPositions = new HashMap<Integer, Integer>();
	/**
	 * Maps each section index to the position of its first row.
	 */
	public HashMap<Integer, Integer> positionsForSection = new HashMap<Integer, Integer>();

	int mHeaderRes = R.layout.fragment_history_list_header;
	/**
	 * Number of icon slots each row gets; groups with more calls also show a total count.
	 */
	int mMaxHistoryTypeImages = 3;

	DateFormat mDateFormat;
	DateFormat mTimeFormat;
	Date mDateObject;
	private final Resources resources;
	StringBuilder mStringBuilder;
	private final LayoutInflater mLayoutInflater;

	RoamerActivity mRoamerActivity;
	User mRoamerUser;

	/**
	 * Keyed by row position plus the number of headers before it, e.g. the first row of the second
	 * section at position 3 gets key 4.
	 */
	private LinkedHashMap<Integer, String> sectionsIndexer;
	Bitmap mNoContactImage;

	public HistoryGroupAdapter(RoamerActivity context, Cursor c) {
		super(context, c, 0);

		sectionsIndexer = new LinkedHashMap<Integer, String>();

		mRoamerActivity = context;
		mRoamerUser = User.getInstance();

		// Falls back to the device's locale formats when the user object has none.
		mDateFormat = mRoamerUser.systemDateFormat;
		if (mDateFormat == null) {
			mDateFormat = android.text.format.DateFormat
					.getDateFormat(mRoamerActivity);
		}

		mTimeFormat = mRoamerUser.systemTimeFormat;
		if (mTimeFormat == null) {
			mTimeFormat = android.text.format.DateFormat
					.getTimeFormat(mRoamerActivity);
		}

		mDateObject = new Date();

		resources = mRoamerActivity.getResources();

		mStringBuilder = new StringBuilder();
		this.mLayoutInflater = LayoutInflater.from(context);

		// Sections are computed before the observer is registered, so headers have data before the
		// first change event.
		if (c != null) {
			calculateSectionHeaders();
			c.registerDataSetObserver(mDataSetObserver);
		}

		mDrawableCache.put("in_rejected",
				resources.getDrawable(R.drawable.call_icon_in_rejected));
		mDrawableCache.put("out_rejected",
				resources.getDrawable(R.drawable.call_icon_out_rejected));
		mDrawableCache.put("in", resources.getDrawable(R.drawable.call_icon_in));
		mDrawableCache.put("out",
				resources.getDrawable(R.drawable.call_icon_out));

		// Placeholder photo shown until a contact photo finishes loading.
		mNoContactImage = Utils
				.createRoundedBitmap(
						mContext.getResources(),
						R.drawable.ic_contact_picture_holo_light);
	}

	/**
	 * Example: rows dated today, today, yesterday give sectionList {0: today label, 1: yesterday
	 * label}, sectionPositions {0:0, 1:0, 2:1} and positionsForSection {0:0, 1:2}; timestamps are
	 * in seconds, hence the multiplication by 1000.
	 */
	private void calculateSectionHeaders() {

		int i = 0;
		int counter = 0;
		String lastDate = "";
		String date, today, yesterday;
		Calendar calendar;
		Cursor c = getCursor();

		sectionsIndexer.clear();

		if (c != null) {
			sectionList = new LinkedHashMap<Integer, String>();
			sectionPositions = new HashMap<Integer, Integer>();
			positionsForSection = new HashMap<Integer, Integer>();

			// Rewinds so moveToNext starts at the first row, whatever position the cursor was left
			// at.
			c.moveToPosition(-1);

			while (c.moveToNext()) {
				// The reference days come from the current clock on each row, so labels follow the
				// time of the recalculation.
				calendar = Calendar.getInstance();

				date = mDateFormat.format(new Date(HistoryDatabaseHelper.getTimestamp(c) * 1000));
				today = mDateFormat.format(Long.valueOf(calendar
						.getTimeInMillis()));
				calendar.add(Calendar.DATE, -1);
				yesterday = mDateFormat.format(Long.valueOf(calendar
						.getTimeInMillis()));

				if (date.equals(today))
					date = mRoamerActivity.getString(R.string.date_today);
				else if (date.equals(yesterday))
					date = mRoamerActivity.getString(R.string.date_yesterday);

				// A section starts only when the label differs from the previous row's, so each
				// day forms one section only if rows are sorted by time.
				if (!lastDate.equals(date)) {
					sectionList.put(counter, date);
					// sectionList.size() - 1 equals counter here, the index of the section just
					// added.
					positionsForSection.put(sectionList.size() - 1, i);
					sectionsIndexer.put((i + counter), date);

					lastDate = date;
					counter++;
				}

				sectionPositions.put(i, sectionList.size() - 1);
				i++;
			}
			// Copies the labels into an array in section order.
			sections = new String[counter];

			for (i = 0; i < counter; i++)
				sections[i] = sectionList.get(i);
		}
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		HeaderViewHolder holder;
		if (convertView == null) {
			holder = new HeaderViewHolder();
			convertView = mLayoutInflater.inflate(mHeaderRes, parent, false);
			holder.textView = (TextView) convertView.findViewById(R.id.text);
			convertView.setTag(holder);
		} else {
			holder = (HeaderViewHolder) convertView.getTag();
		}
		// header text is the date group of this row
		holder.textView.setText(sectionList.get(sectionPositions
				.get(position)));

		return convertView;
	}

	@Override
	public long getHeaderId(int position) {
		// The section index serves as the header id, so all rows of one day share one header.
		return sectionPositions.get(position);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View convertView = mLayoutInflater.inflate(
				R.layout.fragment_history_list_grouped_row, parent, false);

		ViewHolder holder = new ViewHolder();

		holder.title = (TextView) convertView.findViewById(R.id.title);
		holder.type_container = (LinearLayout) convertView
				.findViewById(R.id.type_container);
		holder.type_extra_count = (TextView) convertView
				.findViewById(R.id.type_extra_count);

		holder.country_img = (ImageView) convertView
				.findViewById(R.id.country_img);
		holder.country_name = (TextView) convertView
				.findViewById(R.id.country_name);

		holder.time = (TextView) convertView.findViewById(R.id.date_time);
		holder.photo = (ImageView) convertView.findViewById(R.id.photo);

		holder.photo.setImageBitmap(mNoContactImage);

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// Puts the 5dp gap on the trailing side of each icon for the current text direction.
		if (Utils.isRTL())
			lp.setMargins(Math.round(Utils.convertDpToPixel(5f)), 0, 0, 0);
		else
			lp.setMargins(0, 0, Math.round(Utils.convertDpToPixel(5f)), 0);

		holder.type_container.removeAllViews();

		// Icon views are created once per row view; bindView only sets their images and
		// visibility.
		for (int j = 0; j < mMaxHistoryTypeImages; j++) {

			ImageView typeIcon = new ImageView(mContext);
			typeIcon.setAdjustViewBounds(true);
			typeIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			typeIcon.setLayoutParams(lp);
			typeIcon.setMaxWidth(Math.round(Utils.convertDpToPixel(14f)));
			holder.type_container.addView(typeIcon);
		}

		convertView.setTag(holder);

		return convertView;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder holder = (ViewHolder) view.getTag();

		boolean incoming, accepted;
		String countryISOCode = "";
		String[] incoming_list, accepted_list;
		int count;

		// Each group column is a comma-separated list with one entry per call, "1" meaning true;
		// entries at the same index describe the same call.
		incoming_list = HistoryDatabaseHelper.getGroupIncoming(cursor).split(",");
		accepted_list = HistoryDatabaseHelper.getGroupAccepted(cursor).split(
				",");

		count = incoming_list.length;

		// Example: with 3 slots and 2 calls, slots 0 and 1 show icons and slot 2 is GONE; with 5
		// calls only the first three show.
		for (int j = 0; j < mMaxHistoryTypeImages; j++) {
			if (j < count) {
				incoming = incoming_list[j].equals("1");
				accepted = accepted_list[j].equals("1");

				if (!accepted) {
					if (incoming) {
						((ImageView) (holder.type_container.getChildAt(j)))
								.setImageDrawable(mDrawableCache
										.get("in_rejected"));
					} else {
						((ImageView) (holder.type_container.getChildAt(j)))
								.setImageDrawable(mDrawableCache
										.get("out_rejected"));
					}
				} else if (incoming)
					((ImageView) (holder.type_container.getChildAt(j)))
							.setImageDrawable(mDrawableCache.get("in"));
				else
					((ImageView) (holder.type_container.getChildAt(j)))
							.setImageDrawable(mDrawableCache.get("out"));

				holder.type_container.getChildAt(j).setVisibility(View.VISIBLE);
			} else
				holder.type_container.getChildAt(j).setVisibility(View.GONE);
		}

		// Shows the total number of calls, e.g. "(5)", only when it exceeds the slots; INVISIBLE
		// keeps the space reserved.
		if (mMaxHistoryTypeImages < count) {
			holder.type_extra_count.setVisibility(View.VISIBLE);
			mStringBuilder.setLength(0);
			mStringBuilder.append("(");
			mStringBuilder.append(count);
			mStringBuilder.append(")");
			holder.type_extra_count.setText(mStringBuilder.toString());
		} else {
			holder.type_extra_count.setVisibility(View.INVISIBLE);
		}

		holder.title.setText(getTitle(ContactsDatabaseHelper
				.getName(cursor)));
		NumberUtils.setDirectionByContent(holder.title);

		long contact_id = ContactsDatabaseHelper
				.getContactId(cursor);
		// The photo reloads only when the contact changes; the placeholder is set first so a
		// recycled row never shows the previous person, and id 0 keeps the placeholder.
		if (holder.contact_id != contact_id) {
			holder.contact_id = contact_id;
			holder.photo.setImageBitmap(mNoContactImage);
			if (contact_id != 0)
				new ContactInfoLoaderTask().execute(holder);
		}

		countryISOCode = HistoryDatabaseHelper
				.getCountryISOCode(cursor);

		// Looks up a string resource named "country_name_" plus the ISO code; a lookup that
		// returns 0 makes setText throw, which hides both country views.
		try {
			mStringBuilder.setLength(0);
			mStringBuilder.append("country_name_");
			mStringBuilder.append(countryISOCode);
			holder.country_name.setText(resources.getIdentifier(
					mStringBuilder.toString(), "string", context
							.getPackageName()));

			holder.country_img.setImageBitmap(CountryUtils
					.getCountryFlagByISO(countryISOCode));

			// recycled rows may have been hidden by an earlier failure
			holder.country_name.setVisibility(View.VISIBLE);
			holder.country_img.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			holder.country_name.setVisibility(View.GONE);
			holder.country_img.setVisibility(View.GONE);
		}

		holder.phone_number = HistoryDatabaseHelper
				.getNumber(cursor);
		holder.group_id = String
				.valueOf(HistoryDatabaseHelper
						.getGroupId(cursor));

		// Reuses one Date object; the stored timestamp is in seconds.
		mDateObject
				.setTime(HistoryDatabaseHelper.getTimestamp(cursor) * 1000);
		holder.time.setText(mTimeFormat.format(mDateObject));
	}

	/**
	 * Swaps in the new cursor and closes the old one.
	 */
	@Override
	public void changeCursor(Cursor cursor) {
		// Unlike swapCursor, this closes the replaced cursor, so callers must not use it
		// afterwards.
		Cursor old = swapCursor(cursor);
		if (old != null) {
			old.close();
		}
	}

	@Override
	public Cursor swapCursor(Cursor newCursor) {

		// first unregister
		if (getCursor() != null) {
			// Unregisters from the old cursor first so its later changes no longer rebuild
			// sections for data the adapter no longer shows.
			getCursor().unregisterDataSetObserver(mDataSetObserver);
		}

		// now invoke the super behaviour
		Cursor oldCursor = super.swapCursor(newCursor);

		// Recalculate the contents
		calculateSectionHeaders();

		// lastly register an observer again
		if (newCursor != null)
			newCursor.registerDataSetObserver(mDataSetObserver);

		return oldCursor;
	}

	public static class HeaderViewHolder {
		public TextView textView;
	}

	/**
	 * Attached to each row as its tag; contact_id starts at 0, so the first bind of a row with a
	 * contact always starts a photo load.
	 */
	public class ViewHolder {

		ImageView photo, country_img;
		TextView title, country_name, time, type_extra_count;
		LinearLayout type_container;

		public String phone_number;
		public String group_id;
		long contact_id = 0;
	}

	/**
	 * Looks up the contact matching the phone number of the given cursor row.
	 */
	public HashMap<String, String> getContact(Cursor cursor) {
		return ContactUtils.getContactByNumber(
				HistoryDatabaseHelper.getNumber(cursor),
				mRoamerActivity, false);

	}

	/**
	 * Defines how contact names should be displayed
	 */
	public String getTitle(String name) {
		// The fallback reads the number from the adapter's cursor at its current position, which
		// matches the row only while bindView is running; a lone "+" counts as unknown.
		if (name == null || name.isEmpty()) {
			name = HistoryDatabaseHelper.getNumber(getCursor());

			if (Utils.isStringEmpty(name) || "+".equals(name))
				name = mContext.getString(R.string.missed_call_unknown);
		}

		return name;
	}

	private class ContactInfoLoaderTask extends
			AsyncTask<ViewHolder, Boolean, Bitmap> {

		/**
		 * Captured when loading starts so onPostExecute can tell whether the holder has since been
		 * rebound.
		 */
		long contact_id;
		ViewHolder holder;

		@Override
		protected Bitmap doInBackground(ViewHolder... params) {
			holder = params[0];
			contact_id = holder.contact_id;

			// Runs off the UI thread; the result is applied in onPostExecute.
			return ContactUtils.getContactPhoto(
					contact_id, mContext, true);
		}

		@Override
		protected void onPostExecute(Bitmap photo) {

			// only apply if the holder was not rebound to another contact
			if (holder.contact_id == contact_id) {
				if (photo != null) {
					try {
						holder.photo.setImageBitmap(photo);
					} catch (Exception e) {
					}
				}
			}
		}
	}
}
