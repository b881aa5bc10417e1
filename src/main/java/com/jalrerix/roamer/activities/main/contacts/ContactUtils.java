/*
 * Static helpers over the Android contacts provider: they look up contacts by number or id, list a
 * contact's phone numbers, load contact photos through a shared in-memory cache, open the system
 * contact screens, and insert one fixed contact when none with its display name exists. Lookups by
 * number go through PhoneLookup's filter URI and read only the first matching row, except
 * getContactIdsByNumber, which reads them all. Cursors are closed in the methods that open them,
 * except in createRoamerContact, which hands its cursor to the activity through
 * startManagingCursor.
 */
package com.jalrerix.roamer.activities.main.contacts;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.util.LruCache;

import com.jalrerix.roamer.utils.NumberUtils;
import com.jalrerix.roamer.utils.Utils;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ContactUtils {

    /**
     * The heap limit is converted to kilobytes, the unit sizeOf reports in; for a 256 MB heap this
     * is 262144.
     */
    final static int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

    // Use 1/8th of the available memory for this memory cache.
    final static int cacheSize = maxMemory / 8;

    /**
     * Shared by every caller in the process; in the 256 MB example the cache holds up to 32768 KB
     * of bitmaps and evicts the least recently used photos first.
     */
    private static LruCache<String, Bitmap> mContactPhotoCache = new LruCache<String, Bitmap>(cacheSize) {
        // A 96x96 ARGB_8888 bitmap has 384 row bytes, so it counts as 384*96/1024 = 36 KB; integer
        // division makes a bitmap under 1 KB count as 0.
        protected int sizeOf(String key, Bitmap bitmap) {
            // The cache size will be measured in kilobytes rather than
            // number of items.
            return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
        }
    };

    /**
     * One phone row of a contact: _id is the data row id, version is its DATA_VERSION and number
     * is the filtered number; countryFlag and country stay null when getContactNumbers is asked
     * for numbers only.
     */
    public static class ContactNumber {

        public long _id;
        public String number;
        public int version;
        public Bitmap countryFlag;
        public String country;
    }

    public static HashMap<String, String> getContactDisplayNameByNumber(String number, Context context) {
        // Passes false, so when no contact matches, the returned map's name is the number itself
        // rather than empty.
        return getContactByNumber(number, context, false);
    }

    public static void addContact(String phone_number, Context context) {

        // An empty number does nothing; otherwise the system insert-or-edit screen opens with the
        // number prefilled, so the user can add it to a new or an existing contact.
        if (!Utils.isStringEmpty(phone_number)) {
            Intent intentInsertEdit = new Intent(Intent.ACTION_INSERT_OR_EDIT);
            // Sets the MIME type to match the Contacts Provider
            intentInsertEdit.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
            // Add the phone number to the intent
            intentInsertEdit.putExtra(ContactsContract.Intents.Insert.PHONE, phone_number);
            context.startActivity(intentInsertEdit);
        }
    }

    public static void openContact(String id, Context context) {

        if (!Utils.isStringEmpty(id)) {
            Intent viewIntent = new Intent(Intent.ACTION_VIEW);

            // The id is appended as a path segment to the contacts URI, which gives the content
            // URI that ACTION_VIEW opens; an empty id opens nothing.
            Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, id);
            viewIntent.setData(uri);

            context.startActivity(viewIntent);
        }
    }

    public static String getContactIdByNumber(String number, Context context) {
        Uri uri = null;
        String  contact_id = null;
        Cursor cursor = null;

        uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));

        // Only the first matching row is read, so when several contacts share the number, the id
        // of whichever one the provider lists first is returned; an empty number or no match gives
        // null.
        if (!Utils.isStringEmpty(number)) {

            ContentResolver contentResolver = context.getApplicationContext().getContentResolver();
            try {
                cursor = contentResolver.query(uri, new String[]{ContactsContract.PhoneLookup._ID}, null, null, null);

                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToNext();
                    contact_id = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup._ID));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return contact_id;
    }

    public static String[] getContactIdsByNumber(String number, Context context) {
        Uri uri = null;
        Cursor cursor = null;

        uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        String[] ids = null;

        if (!Utils.isStringEmpty(number)) {

            ContentResolver contentResolver = context.getApplicationContext().getContentResolver();
            try {
                cursor = contentResolver.query(uri, new String[]{ContactsContract.PhoneLookup._ID}, null, null, null);

                if (cursor != null && cursor.getCount() > 0) {
                    int i = 0;
                    // One slot per matched row, filled in cursor order; the result is null, not an
                    // empty array, when the number is empty or nothing matches.
                    ids = new String[cursor.getCount()];
                    while (cursor.moveToNext()) {
                        ids[i++] = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup._ID));
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return ids;
    }

    public static ContactNumber[] getContactNumbers(long contact_id, Context context) {
        return getContactNumbers(contact_id, context, false);
    }

    public static ContactNumber[] getContactNumbers(long contact_id, Context context, boolean get_only_numbers) {

        ContentResolver contentResolver = context.getContentResolver();

        // Looks for phone associated to given contact id
        Cursor contactNumbers = contentResolver.query(
                ContactsContract.Data.CONTENT_URI,
                ContactsAdapter.CONTACT_NUMBERS_PROJECTION,
                ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
                new String[]{String.valueOf(contact_id),
                        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE},
                null);
        // Starts as an empty array, which is what callers get when the query returns null or no
        // rows, so the result is never null.
        ContactNumber[] numbersArray = new ContactNumber[0];

        if (contactNumbers != null) {

            if (contactNumbers.getCount() > 0) {

                List<String> filteredNumbers = new ArrayList<String>();
                List<Long> numberIds = new ArrayList<Long>();
                List<Integer> numberVersions = new ArrayList<Integer>();

                while (contactNumbers.moveToNext()) {

                    String gotNumber = NumberUtils.filterPhoneNumber(contactNumbers.getString(contactNumbers.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));

                    // Rows are deduplicated by the filtered number: the first row with a given
                    // number supplies _id and version, and later rows whose number filters to the
                    // same string are dropped. The three lists grow together, so index i in each
                    // describes the same number.
                    if (!filteredNumbers.contains(gotNumber)) {

                        filteredNumbers.add(gotNumber);
                        numberIds.add(contactNumbers.getLong(contactNumbers.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID)));
                        numberVersions.add(contactNumbers.getInt(contactNumbers.getColumnIndex(ContactsContract.Data.DATA_VERSION)));
                    }
                }

                int counter = 0;

                numbersArray = new ContactNumber[filteredNumbers.size()];

                // counter walks the parallel lists in step with filteredNumbers and builds each
                // entry from the same index.
                for (String filteredNumber : filteredNumbers) {

                    numbersArray[counter] = new ContactNumber();
                    numbersArray[counter]._id = numberIds.get(counter);
                    numbersArray[counter].version = numberVersions.get(counter);
                    numbersArray[counter].number = filteredNumber;

                    // Country flag and ISO code are derived from the number only when full details
                    // are requested, which skips that work for numbers-only callers.
                    if (!get_only_numbers) {
                        numbersArray[counter].countryFlag = NumberUtils.getCountryFlagByPhoneNumber(numbersArray[counter].number);
                        numbersArray[counter].country = NumberUtils.getCountryISOFromNumber(numbersArray[counter].number);
                    }

                    counter++;
                }
            }

            contactNumbers.close();
        }

        return numbersArray;
    }

    public static Bitmap getContactPhoto(long contact_id, Context context) {
        return getContactPhoto(contact_id, context, false);
    }

    public static Bitmap getContactPhoto(long contact_id, Context context, boolean circle) {

        String contact_string_id = String.valueOf(contact_id);
        // Square and circular photos are cached under different keys, the id and the id plus
        // "_circle", so one contact can have both cached at once.
        Bitmap photoBitmap = mContactPhotoCache.get(circle ? (contact_string_id + "_circle") : contact_string_id);

        if (photoBitmap == null) {
            Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact_id);
            Uri photoUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);

            try {
                // On a miss the photo is read from the contact's photo directory URI. Any
                // exception here, including the cache's put rejecting a null bitmap, yields null
                // and leaves nothing cached, so the next call queries again.
                photoBitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), photoUri);

                if (circle && photoBitmap != null) {
                    // Rounding happens before caching, so the circular key stores the already
                    // rounded bitmap.
                    photoBitmap = Utils.createRoundedBitmap(context.getResources(), photoBitmap);
                }

                mContactPhotoCache.put(circle ? (contact_string_id + "_circle") : contact_string_id, photoBitmap);
            } catch (Exception e) {
                photoBitmap = null;
            }
        }

        return photoBitmap;
    }

    public static HashMap<String, String> getContactById(long contact_id, Context context) {

        HashMap<String, String> resultContact = new HashMap<String, String>();
        Uri uri = null;
        Cursor cursor = null;

        // The keys are preset to empty strings, but the map only reaches the caller after a row is
        // found, because every other path returns null.
        resultContact.put("id", "");
        resultContact.put("name", "");
        resultContact.put("photo_id", "");

        uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, Uri.encode(String.valueOf(contact_id)));

        resultContact.put("name", "");

        ContentResolver contentResolver = context.getApplicationContext().getContentResolver();
        try {
            cursor = contentResolver.query(uri,
                    new String[]{ContactsContract.Contacts._ID,
                            ContactsContract.Contacts.DISPLAY_NAME,
                            ContactsContract.Contacts.PHOTO_ID}, null, null, "1");

            // No row or any query exception returns null; a found contact can still carry a null
            // photo_id when that column is null.
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    resultContact.put("id", cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID)));
                    resultContact.put("name", cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)));
                    resultContact.put("photo_id", cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_ID)));
                } else {
                    return null;
                }
            } else {
                return null;
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return resultContact;
    }

    public static HashMap<String, String> getContactByNumber(String number, Context context, Boolean do_not_return_number) {

        HashMap<String, String> resultContact = new HashMap<String, String>();
        Uri uri = null;
        Cursor cursor = null;

        resultContact.put("id", "");
        resultContact.put("name", "");
        resultContact.put("photo_id", "");

        uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));

        // The name is prefilled with the number unless do_not_return_number is true. Without a
        // match the caller still gets a map with empty id and photo_id, and either the number or
        // an empty string as name.
        resultContact.put("name", (do_not_return_number ? "" : number));

        ContentResolver contentResolver = context.getApplicationContext().getContentResolver();
        try {
            cursor = contentResolver.query(uri,
                    new String[]{ContactsContract.PhoneLookup._ID,
                            ContactsContract.PhoneLookup.DISPLAY_NAME,
                            ContactsContract.PhoneLookup.PHOTO_ID},
                    null, null, null);

            if (cursor != null && cursor.getCount() > 0) {
                // A match overwrites all three keys from the first row only.
                cursor.moveToNext();
                resultContact.put("id", cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup._ID)));
                resultContact.put("name", cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME)));
                resultContact.put("photo_id", cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.PHOTO_ID)));
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return resultContact;
    }

    public static int getPhoneCodeFromCountry(String country) {

        int countryCodeForRegion = -1;

        // A null or empty country gives -1; otherwise libphonenumber maps a region code to its
        // calling code, for example "GB" to 44, and returns 0 for a region it does not know.
        if (country != null && !country.isEmpty()) {
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            countryCodeForRegion = phoneUtil.getCountryCodeForRegion(country);
        }

        return countryCodeForRegion;
    }

    public static void createRoamerContact(Activity context) {

        try {
            Uri contactsUri = ContactsContract.Contacts.CONTENT_URI;
            String display_name = "Roamer Callback";
            String email = "support@callback.example";
            String phone_number = "+44 20 7946 0000";

            String[] CONTACTS_SUMMARY_PROJECTION = new String[]{
                    ContactsContract.Contacts._ID,
                    ContactsContract.Contacts.DISPLAY_NAME,
                    ContactsContract.Contacts.STARRED,
                    ContactsContract.Contacts.TIMES_CONTACTED,
                    ContactsContract.Contacts.CONTACT_PRESENCE,
                    ContactsContract.Contacts.PHOTO_ID,
                    ContactsContract.Contacts.LOOKUP_KEY,
                    ContactsContract.Contacts.HAS_PHONE_NUMBER,
            };

            // The contact is looked up by exact display name, and the batch below runs only when
            // no row comes back, so repeated calls add it at most once while a contact with that
            // name exists.
            final String select = ContactsContract.Contacts.DISPLAY_NAME + " = ?";
            String[] selectArgs = new String[]{display_name};
            String sortOrder = ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC";

            Cursor c = context.getContentResolver().query(contactsUri, CONTACTS_SUMMARY_PROJECTION, select, selectArgs, sortOrder);

            // Hands the cursor's lifecycle to the activity instead of closing it here.
            context.startManagingCursor(c);

            if (!c.moveToNext()) {
                ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

                // Add an insert operation to the buffer.
                int rawContactInsertIndex = ops.size();
                ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI);
                // A null account type and a null account name make this a raw contact that is not
                // tied to any sync account.
                builder.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null);
                builder.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null);
                ops.add(builder.build());

                builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
                builder.withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, rawContactInsertIndex);
                builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
                builder.withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, display_name);
                ops.add(builder.build());

                builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
                builder.withValueBackReference(ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID, rawContactInsertIndex);
                builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
                builder.withValue(ContactsContract.CommonDataKinds.Email.DATA, email);
                builder.withValue(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK);
                ops.add(builder.build());

                builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
                builder.withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, rawContactInsertIndex);
                builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
                builder.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phone_number);
                builder.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
                ops.add(builder.build());

                try {
                    // The photo comes from an app resource; if loading or compressing it fails,
                    // the photo row is left out and the contact is still inserted without it.
                    Bitmap largeIcon = MediaStore.Images.Media.getBitmap(context.getContentResolver(),
                            Uri.parse("android.resource://" + context.getPackageName() + "/2131034117"));
                    ByteArrayOutputStream photo = new ByteArrayOutputStream();
                    // PNG ignores the quality argument, so the 100 has no effect on the bytes
                    // stored.
                    largeIcon.compress(Bitmap.CompressFormat.PNG, 100, photo);
                    builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
                    builder.withValueBackReference(ContactsContract.CommonDataKinds.Photo.RAW_CONTACT_ID, rawContactInsertIndex);
                    builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
                    builder.withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, photo.toByteArray());
                    ops.add(builder.build());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // All rows are applied in one batch against the contacts authority. Any failure
                // here or in the query, including a null cursor reaching moveToNext, is caught by
                // the outer handler and only printed.
                context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
