/*
 * Binds history rows from a cursor to list row views, one call per row. Each row shows the call's
 * direction and whether it connected, its price, a Wi-Fi or regular call icon, its duration, and
 * its date and time. newView inflates each view and caches its children in a ViewHolder tag, and
 * bindView then fills them through HistoryDatabaseHelper's column getters. A DataSetObserver stays
 * registered on whichever cursor is current, is moved on each swapCursor, and clears the section
 * map when that cursor is invalidated.
 */
package com.jalrerix.roamer.activities.main.history;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrerix.framework.activity.RoamerActivity;
import com.jalrerix.roamer.R;
import com.jalrerix.roamer.currencies.CurrencyController;
import com.jalrerix.roamer.user.User;
import com.jalrerix.roamer.utils.DateTimeUtils;

import java.text.DateFormat;
import java.util.Date;
import java.util.LinkedHashMap;

public class HistoryDetailAdapter extends CursorAdapter
{
	User mRoamerUser;
	RoamerActivity mActivityContext;

	DateFormat mDateFormat;
	DateFormat mTimeFormat;

	CurrencyController mCurrencyController;

	/**
	 * Created once per inflated row in newView and stored as the view's tag, so bindView can skip
	 * findViewById on recycled rows.
	 */
	public class ViewHolder {
		TextView				duration;
		ImageView 			call_type_img;
		ImageView				type;
		TextView 				type_text;
		TextView				price;
		TextView				date;
		TextView				time;
	}

	private final Resources resources;
	private final LayoutInflater mLayoutInflater;

	private LinkedHashMap<Integer, String> sectionsIndexer;

	/**
	 * Flags 0x00 turn off CursorAdapter's auto requery and content observer. Date and time formats
	 * come from the User singleton and fall back to the device's locale formats when those are
	 * null.
	 */
	public HistoryDetailAdapter(RoamerActivity context, Cursor c, String phone_number)
	{
		super(context, c, 0x00);

		mActivityContext = context;
		mRoamerUser = User.getInstance();
		mDateFormat = User.getInstance().systemDateFormat;
		if (mDateFormat == null) mDateFormat = android.text.format.DateFormat.getDateFormat(mActivityContext);
		mTimeFormat = User.getInstance().systemTimeFormat;
		if (mTimeFormat == null) mTimeFormat = android.text.format.DateFormat.getTimeFormat(mActivityContext);

		mCurrencyController = CurrencyController.getInstance();

		resources = mActivityContext.getResources();
		mLayoutInflater = LayoutInflater.from(context);

		sectionsIndexer = new LinkedHashMap<>();

		// swapCursor only unregisters from the cursor it replaces, so the first cursor has to be
		// registered here.
		if (c != null) c.registerDataSetObserver(mDataSetObserver);
	}

	@Override
	public View newView(final Context context, final Cursor cursor, final ViewGroup parent)
	{
		View view = mLayoutInflater.inflate(R.layout.fragment_history_list_row, parent, false);

		ViewHolder tag = new ViewHolder();

		tag.duration = (TextView) view.findViewById(R.id.duration);
		tag.call_type_img = (ImageView) view.findViewById(R.id.call_type_img);
		tag.type = (ImageView) view.findViewById(R.id.type);
		tag.type_text = (TextView) view.findViewById(R.id.type_text);
		tag.price = (TextView) view.findViewById(R.id.price);
		tag.date = (TextView) view.findViewById(R.id.date);
		tag.time = (TextView) view.findViewById(R.id.time);

		view.setTag(tag);

		return view;
	}

	@Override
	public void bindView(final View view, final Context context, final Cursor cursor)
	{
		ViewHolder tag = (ViewHolder) view.getTag();

		// accepted 0 marks a missed call and incoming 1 an incoming one, which gives four icon and
		// text pairs. Missed calls show their price in the EMPTY format and connected calls in
		// EMPTY_FREE.
		if (HistoryDatabaseHelper.getAccepted(cursor) == 0)
		{
			if (HistoryDatabaseHelper.getIncoming(cursor) == 1)
			{
				tag.type.setImageResource(R.drawable.call_icon_in_rejected);
				tag.type_text.setText(R.string.history_item_call_in_missed);
			}
			else
			{
				tag.type.setImageResource(R.drawable.call_icon_out_rejected);
				tag.type_text.setText(R.string.history_item_call_out_missed);
			}

			mCurrencyController.displayFinalPrice(HistoryDatabaseHelper.getCost(cursor), tag.price, CurrencyController.DisplayPriceFormat.EMPTY, false);
		}
		else
		{
			if (HistoryDatabaseHelper.getIncoming(cursor) == 1)
			{
				tag.type.setImageResource(R.drawable.call_icon_in);
				tag.type_text.setText(R.string.history_item_call_in);

				mCurrencyController.displayFinalPrice(HistoryDatabaseHelper.getCost(cursor), tag.price, CurrencyController.DisplayPriceFormat.EMPTY_FREE, false);
			}
			else
			{
				tag.type.setImageResource(R.drawable.call_icon_out);
				tag.type_text.setText(R.string.history_item_call_out);

				mCurrencyController.displayFinalPrice(HistoryDatabaseHelper.getCost(cursor), tag.price, CurrencyController.DisplayPriceFormat.EMPTY_FREE, false);
			}
		}

		if (HistoryDatabaseHelper.getWiFi(cursor) == 1)
		{
			tag.call_type_img.setImageResource(R.drawable.ic_action_wifi_dark_25);
		}
		else
		{
			tag.call_type_img.setImageResource(R.drawable.ic_action_call_dark_25);
		}

		String duration = DateTimeUtils.splitToComponentTimes(HistoryDatabaseHelper.getDuration(cursor));
		tag.duration.setText(duration);

		// Timestamps are stored in seconds, so 1,500,000,000 becomes 1,500,000,000,000 ms for
		// Date.
		Date callDate = new Date(HistoryDatabaseHelper.getTimestamp(cursor) * 1000L);
		String dateText = mDateFormat.format(callDate);
		String timeText = mTimeFormat.format(callDate);

		tag.date.setText(dateText);
		tag.time.setText(timeText);
	}

	@Override
	public void changeCursor(Cursor cursor)
	{
		// Unlike swapCursor, this closes the cursor it replaces. Because it goes through the
		// overridden swapCursor, the observer moves as well.
		final Cursor old = swapCursor(cursor);
		if (old != null)
		{
			old.close();
		}
	}

	@Override
	public Cursor swapCursor(Cursor newCursor)
	{
		// Unregistering before the swap stops the outgoing cursor from notifying this adapter, and
		// the observer is then registered on the new cursor. A null newCursor leaves no observer
		// attached.
		if (getCursor() != null) getCursor().unregisterDataSetObserver(mDataSetObserver);
		Cursor oldCursor = super.swapCursor(newCursor);
		if (newCursor != null) newCursor.registerDataSetObserver(mDataSetObserver);
		return oldCursor;
	}

	private DataSetObserver mDataSetObserver = new DataSetObserver()
	{
		@Override
		public void onChanged()
		{
		}

		@Override
		public void onInvalidated()
		{
			// Clears the section map once the cursor can no longer be used, e.g. after it is
			// closed or deactivated.
			sectionsIndexer.clear();
		}
	};
}
