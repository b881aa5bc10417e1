/*
 * Backs a contacts list with a cursor, grouping rows under sticky letter headers and supporting
 * fast-scroll section lookup. Whenever the cursor is set, swapped or reports a change,
 * calculateSectionHeaders walks every row once and rebuilds the maps between row positions,
 * section indexes and labels that the SectionIndexer methods read. Row views are built in newView
 * and filled in bindView, which starts a background task for each newly bound contact to look up
 * its roamer-user flag and photo. The task's callbacks only touch the holder if it still shows the
 * same contact, and header ids and texts come from the first character of the group column at a
 * position.
 */
package com.jalrerix.roamer.activities.main.contacts;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.jalrerix.roamer.R;
import com.jalrerix.roamer.RoamerDatabase;
import com.jalrerix.roamer.user.User;
import com.jalrerix.roamer.utils.NumberUtils;
import com.jalrerix.roamer.utils.Utils;

import java.util.HashMap;
import java.util.LinkedHashMap;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class ContactsAdapter extends CursorAdapter 
	implements StickyListHeadersAdapter, SectionIndexer 
{
	private static final String TAG = "SectionCursorAdapter";

	/**
	 * Columns a contacts query should return for this adapter; getContact looks up _id and
	 * photo_id by name, and the group column passed to the constructor supplies both the shown
	 * name and the section letter.
	 */
	public static final String[] CONTACT_PROJECTION = new String[] {
		"_id",
		"photo_id",
		"display_name",
	};

	public static final String[] CONTACT_NUMBERS_PROJECTION = new String[] {
		"_id",
		"data1",
		"data_version",
	};
	
	/**
	 * Row data read from the cursor by getContact; name is trimmed and never null.
	 */
	public class Contact {
		public long id;
		public String name;
		public long photo_id;
	}
	
	/**
	 * A class that represents one row in the list adapter view.
	 * This class is a performance optimization, and it is used to improve the scrolling speed
	 * of the list by eliminating the need to findViewById in each call to {@link getView(int, View, ViewGroup)}
	 */
	public static class ViewHolder {
		public TextView name;	
		public ImageView photo;
		/**
		 * The contact currently bound; bindView compares its id to skip reloading, and the loader
		 * task compares it to drop results meant for a row that has since been recycled.
		 */
		public Contact contact;
		public View r2r_logo; // the r2r logo in case this contact is also a roamer user
	}

    /**
     * A class that represents a section header in the list adapter
     */
    public static class HeaderViewHolder {
        public TextView textView;
    }

	User mUser;
	
    private Bitmap mNoContactImage;
    private final LayoutInflater mLayoutInflater;
    private final int mHeaderRes;
    private final String mGroupColumnName;
    
    /**
     * Maps a position in a list that would interleave header rows with data rows to the section
     * label: the key is the row position plus the number of earlier sections.
     */
    private LinkedHashMap<Integer, String> sectionsIndexer;
    /**
     * Section index to label, in the order that runs of equal first letters appear in the cursor.
     */
    LinkedHashMap<Integer, String> sectionList = new LinkedHashMap<Integer, String>();
    /**
     * Row position to the index of the section containing it.
     */
    public HashMap<Integer, Integer> sectionPositions = new HashMap<Integer, Integer>();
    /**
     * Section index to the position of its first row.
     */
    public HashMap<Integer, Integer> positionsForSection = new HashMap<Integer, Integer>();
    String[] sections;
    
    RoamerDatabase mDatabase;
    private Context mContext;

	/**
	 * Keeps section data in step with cursor content changes; on invalidation only the
	 * header-interleaved index is dropped.
	 */
	private DataSetObserver mDataSetObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			calculateSectionHeaders();
		}

		@Override
		public void onInvalidated() {
			sectionsIndexer.clear();
		}
	};
   
	/**
	 * Section indexes not in the last computed map fall back to position 0, the top of the list.
	 */
	@Override
    public int getPositionForSection(int section) {
    	if (positionsForSection.get(section) != null) {
    		return positionsForSection.get(section);
    	}    	 
    	return 0;
    }

    /**
     * Positions not in the last computed map fall back to section 0.
     */
    @Override
    public int getSectionForPosition(int position) {
    	if (sectionPositions.get(position) != null) {
    		return sectionPositions.get(position);
    	}    	 
    	return 0;
    }

    @Override
    public Object[] getSections() {
        return sections;
    }
    
    protected String getCustomGroup(String groupName) {
        return groupName;
    }

	/**
	 * Moves the adapter's cursor to position, then returns the uppercased first character of the
	 * group column, or '#' when the value is empty or starts with a non-letter; for example
	 * 'alice' gives 'A' and '7even' gives '#'. The cursor is left at position.
	 */
	private char getFirstCharacter(int position) {
		Character firstChar = '#'; 

		Cursor cursor = getCursor();
		cursor.moveToPosition(position);
		final int columnNameIndex = cursor.getColumnIndex(mGroupColumnName);
		final String cursorName = cursor.getString(columnNameIndex);
		
		if (!Utils.isStringEmpty(cursorName)) {			
			char firstLetter = cursorName.toUpperCase().trim().charAt(0);						
			if (Character.isLetter(firstLetter)) {
				firstChar = firstLetter;
			}			
		}
		return firstChar;
	}
	
    /**
     * Rebuilds all section data in one pass. A new section starts whenever a row's label differs
     * from the previous row's, so sections follow runs and a letter can recur if the cursor is not
     * ordered by it. Example: Adam, alice, Bob, 7even give sections A, B, # with first rows 0, 2,
     * 3; sectionPositions maps rows 0 to 3 onto sections 0, 0, 1, 2; sectionsIndexer keys are 0, 3
     * and 5.
     */
    private void calculateSectionHeaders() {
    	int sectionCounter = 0;
    	int pos = 0;

    	String previousSection = "";
        final Cursor cursor = getCursor();
        sectionsIndexer.clear(); //before we calculate new sections, clean the old ones.
        
        if (cursor != null) {        	
        	// Reset to before the first row so the loop's moveToNext visits row 0 first.
        	cursor.moveToPosition(-1);
        	sectionList = new LinkedHashMap<Integer, String>();
        	sectionPositions = new HashMap<Integer, Integer>();
        	positionsForSection = new HashMap<Integer, Integer>();
    		
            while (cursor.moveToNext()) {
            	// getFirstCharacter moves to the position the cursor is already on, so the
            	// iteration is not disturbed.
            	Character firstLetter = getFirstCharacter(cursor.getPosition());	            
				String cursorSection = getCustomGroup(""+firstLetter);

				if (!previousSection.equals(cursorSection))
				{        
					sectionList.put(sectionCounter, cursorSection);					

            		// sectionList.size()-1 equals sectionCounter here, since each section adds
            		// exactly one entry under a new key.
            		positionsForSection.put(sectionList.size()-1, pos);

            		sectionsIndexer.put(pos + sectionCounter, cursorSection);
	    			
					previousSection = cursorSection;
					sectionCounter++;
				}	            	
				
				sectionPositions.put(pos, sectionList.size()-1);	
				pos++;
            }
        	
            // Copied into an array in index order because getSections must return Object[].
            sections = new String[sectionCounter];
            for (int i = 0; i < sectionCounter; i++) {
            	sections[i] = sectionList.get(i);
            }
        }
    }

    /**
     * Reads the current cursor row; a null group value becomes an empty name.
     */
    private Contact getContact(Cursor cursor) {
        Contact contact = new Contact();
        contact.id = cursor.getLong(cursor.getColumnIndex("_id"));
        String name = cursor.getString(cursor.getColumnIndex(mGroupColumnName));
        if (name != null) {
        	name = name.trim();
        }
        else {
        	name = "";
        }
		contact.name = name;
		contact.photo_id = cursor.getLong(cursor.getColumnIndex("photo_id"));
		return contact;
    }
    
    
    /**
     * Loads roamer status and photo off the UI thread for one holder. The status is published
     * first so the logo can update before the slower photo load finishes.
     */
    private class ContactInfoLoaderTask extends AsyncTask <ViewHolder, Boolean, Bitmap> {
    	ViewHolder holder;
		long contact_id;
		@Override
		protected Bitmap doInBackground(ViewHolder... params) {
			holder = params[0];
			contact_id = holder.contact.id;

			publishProgress(mDatabase.ContactsDB.isRoamerUserByContactId(contact_id));
			
			return ContactUtils.getContactPhoto(contact_id, mContext, true);
		}
		
		@Override
		protected void onProgressUpdate(Boolean... isRoamer) {
			// make sure we only set the correct and most updated info
			if (holder.contact.id == contact_id) {
				displayR2RIcon(isRoamer[0], holder);
			}
		}
		
		@Override
		protected void onPostExecute(Bitmap photo) {  
			// The holder may have been rebound to another contact meanwhile; the photo is then
			// discarded.
			if (holder.contact.id == contact_id) {
				if (photo != null) {
					try {
						holder.photo.setImageBitmap(photo);
					} catch (Exception e) {
						return; // failing to set the photo is ignored
					}
				}
			}			
		}
	}
    
    public ContactsAdapter(Context context, Cursor cursor, int headerLayoutRes, String groupColumnName) {
        // Flags of 0 mean CursorAdapter registers no content observer of its own; section data
        // follows the cursor through mDataSetObserver instead.
        super(context, cursor, 0);
        mContext = context;
        mUser = User.getInstance();
        
        // Must exist before calculateSectionHeaders runs, since that method clears it first.
        sectionsIndexer = new LinkedHashMap<Integer, String>();
        mHeaderRes = headerLayoutRes;
        mGroupColumnName = groupColumnName;
        mLayoutInflater = LayoutInflater.from(context);
        mDatabase = RoamerDatabase.getInstance(mContext);
        
        mNoContactImage = Utils.createRoundedBitmap(mContext.getResources(), R.drawable.ic_contact_picture_holo_light);
 
        // Headers are computed here only for a non-null cursor; a later swapCursor covers one
        // given afterwards.
        if (cursor != null) {
            calculateSectionHeaders();
            cursor.registerDataSetObserver(mDataSetObserver);
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
		final View view = mLayoutInflater.inflate(R.layout.fragment_contacts_list_row, null);
 		
		final ViewHolder holder = new ViewHolder();
 		holder.photo = (ImageView)view.findViewById(R.id.photo);
 		// Placeholder shown until the loader task sets the real photo.
 		holder.photo.setImageBitmap(mNoContactImage);
 		holder.name = (TextView)view.findViewById(R.id.text);
 		holder.r2r_logo = view.findViewById(R.id.r2r);
 		view.setTag(holder);

 		return view; 
    }
    
    
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
    	final ViewHolder holder = (ViewHolder)view.getTag();
    	Contact contact = getContact(cursor);
 
    	// handle image if the view is a new one or the view belongs to a different contact
 		if ((holder.contact == null || holder.contact.id != contact.id)) {
			// New or recycled holder: record the contact and reset photo and logo so the previous
			// contact's do not show, then load fresh ones in the background.
			holder.contact = contact;

			holder.photo.setImageBitmap(mNoContactImage);
			displayR2RIcon(false, holder);
			
			new ContactInfoLoaderTask().execute(holder);
		}
 		
 		// always handle the text
		holder.name.setText(contact.name);
		NumberUtils.setDirectionByContent(holder.name);
    }
    
    /**
     * Shows the logo or hides it with INVISIBLE, which keeps its layout space; returns the flag it
     * was given.
     */
    private boolean displayR2RIcon(boolean is_r2r, ViewHolder holder) {
		if (is_r2r) {
			holder.r2r_logo.setVisibility(View.VISIBLE);		
		}
		else {
			holder.r2r_logo.setVisibility(View.INVISIBLE);
		}
		return is_r2r;
    }
    
    @Override
    public boolean isEnabled(int position) {
    	return true;
    }
    
    @Override
    public Object getItem(int position) {
		return super.getItem(position);
    }

    @Override
    public long getItemId(int position) {
    	return super.getItemId(position);
    }

    @Override
    public void changeCursor(Cursor cursor) {
        // Unlike swapCursor, this closes the replaced cursor.
        final Cursor old = swapCursor(cursor);
        if (old != null) {
            old.close();
        }
    }

    @Override
    public Cursor swapCursor(Cursor newCursor) {
        // The observer moves from the old cursor to the new one. It is unregistered before
        // super.swapCursor because getCursor returns the new cursor afterwards, and sections are
        // recalculated after it so they read the new cursor.
        if (getCursor() != null) {
            getCursor().unregisterDataSetObserver(mDataSetObserver);
        }
        final Cursor oldCursor = super.swapCursor(newCursor);
        calculateSectionHeaders();

        if (newCursor != null) {
            newCursor.registerDataSetObserver(mDataSetObserver);
        }
        return oldCursor; 
    }

	@Override
	public long getHeaderId(int position) {
        // Rows sharing a first character share a header; the char widens to its code, for example
        // 'A' gives 65 and '#' gives 35.
        return getFirstCharacter(position);
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
        // Reuses the holder of convertView when one is given; either way the text is the first
        // character at position, matching getHeaderId.
        final HeaderViewHolder holder;
        if (convertView == null) {
            holder = new HeaderViewHolder();
            convertView = mLayoutInflater.inflate(mHeaderRes, parent, false);
            holder.textView = (TextView) convertView.findViewById(R.id.text);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }
        
        String headerText = "" + getFirstCharacter(position);
        holder.textView.setText(headerText);
        
        return convertView;
 	}
}
