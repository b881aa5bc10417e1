/*
 * Shows support-chat messages from a Cursor as chat bubbles, choosing one of eight row types per
 * message by comparing its isAnswer flag with those of the rows just before and after it, so that
 * consecutive messages from the same side form a visual run. newView inflates the layout and sets
 * the background and icon for that type once, caching the views in a ViewHolder tag. bindView
 * copies the row's columns into the holder's Message and sets text, opacity, error icon and
 * padding. A single selection listener, shared by all rows, cancels the selection in the
 * previously selected row when another row gets one.
 */
package com.jalrerix.roamer.activities.chat.support;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jalrerix.framework.views.RoamerTextView;
import com.jalrerix.roamer.R;
import com.jalrerix.roamer.activities.chat.support.models.Message;
import com.jalrerix.roamer.utils.Utils;
import com.nineoldandroids.view.ViewHelper;

@SuppressWarnings("deprecation")
public class SupportChatAdapter extends CursorAdapter {

    /**
     * Stored as the row view's tag. message is one reused object that is overwritten on every
     * bind. isFollow is fixed at inflation and decides in bindView whether the row gets top
     * padding.
     */
    public static class ViewHolder {
        public LinearLayout parent;
        public ImageView send_error;
        public RoamerTextView body;

        public ImageView roamer_icon;

        public Message message = new Message();
        boolean isFollow;
    }

    /**
     * Values 0 to 3 are used when isAnswer is 0 and values 4 to 7 for any other value. All eight
     * must stay in the range 0 to getViewTypeCount() - 1, because ListView uses them as indices
     * when recycling views.
     */
    private final int
            TYPE_OUT = 0,
            TYPE_OUT_FOLLOWED = 1,
            TYPE_OUT_FOLLOW = 2,
            TYPE_OUT_FOLLOW_LAST = 3;
    private final int
            TYPE_IN = 4,
            TYPE_IN_FOLLOWED = 5,
            TYPE_IN_FOLLOW = 6,
            TYPE_IN_FOLLOW_LAST = 7;

    // managers
    private final Context context;
    /**
     * In bindView this is cast to View.OnClickListener for rows with a send error, so the Activity
     * passed in must implement that interface.
     */
    private final Activity activity;
    private final Resources resources;
    LayoutInflater mLayoutInflater;

    // listeners
    RoamerTextView.SelectionChangeListener selectionChangeListener;

    // data
    Bitmap mRoamerChatIcon;
    /**
     * Pixel values computed from dp in the constructor. lastBottomPadding plus
     * lastItemPaddingExtra is applied only below the final row.
     */
    public int topPadding, lastBottomPadding;
    int bottomPadding, lastItemPaddingExtra = 0;
    /**
     * Set only by selectionChangeListener, so it stays null on API levels below HONEYCOMB.
     */
    RoamerTextView lastSelectedView;

    public RoamerTextView getLastSelectedView(){
        return lastSelectedView;
    }

    public SupportChatAdapter(final Activity context, Cursor c) {
        super(context, c, 0);
        this.context = context;
        this.activity = context;
        this.resources = context.getResources();

        mLayoutInflater = LayoutInflater.from(context);

        // 10dp above a row that starts a run, 1dp below ordinary rows, and 12dp below the last
        // row.
        topPadding = Math.round(Utils.convertDpToPixel(10));
        bottomPadding = Math.round(Utils.convertDpToPixel(1));
        lastBottomPadding = Math.round(Utils.convertDpToPixel(12));

        mRoamerChatIcon = Utils.createRoundedBitmap(mContext.getResources(), R.drawable.ic_launcher);

        // The listener is created only here and attached only under the same check in newView. On
        // older API levels it stays null and is never set on any view.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            selectionChangeListener = new RoamerTextView.SelectionChangeListener() {

                @Override
                public void onSelectionChanged(RoamerTextView view, int selStart, int selEnd) {
                    // A selEnd of 0 leaves lastSelectedView unchanged. Any selEnd above 0 cancels
                    // the other view's selection and records this view.
                    if (selEnd > 0){
                        if (lastSelectedView != null && lastSelectedView != view){
                            lastSelectedView.cancelSelection();
                        }
                        lastSelectedView = view;
                    }
                }
            };

        }
    }

    /**
     * Moves the shared cursor to the previous and next rows to read their isAnswer values, then
     * moves it back; before and next stay -1 at the ends. For isAnswer rows [0,0,1], row 0 has
     * before -1 and next 0, giving TYPE_OUT_FOLLOWED. Row 1 has before 0 and next 1, giving
     * TYPE_OUT_FOLLOW_LAST. Row 2 has isAnswer 1, before 0 and next -1, giving TYPE_IN.
     */
    private int getItemViewType(Cursor cursor){

        int current = cursor.getPosition();
        int type;

        int before = -1;
        int next = -1;
        if (current > 0){
            cursor.moveToPosition(current - 1);
            before = SupportChatDatabase.isAnswer(cursor);
        }
        if (current < cursor.getCount() - 1) {
            cursor.moveToPosition(current + 1);
            next = SupportChatDatabase.isAnswer(cursor);
        }
        // Required because newView and bindView read columns from this same cursor after calling
        // here; without this they would read a neighbouring row.
        cursor.moveToPosition(current);

        int isAnswer = SupportChatDatabase.isAnswer(cursor);

        if (isAnswer == 0) {
            if (before == 0) {
                type = next == 0 ? TYPE_OUT_FOLLOW : TYPE_OUT_FOLLOW_LAST;
            } else {
                type = next == 0 ? TYPE_OUT_FOLLOWED : TYPE_OUT;
            }
        }
        else {
            // The incoming branch compares neighbours with exactly 1, while the outgoing branch
            // compares them with exactly 0.
            if (before == 1) {
                type = next == 1 ? TYPE_IN_FOLLOW : TYPE_IN_FOLLOW_LAST;
            } else {
                type = next == 1 ? TYPE_IN_FOLLOWED : TYPE_IN;
            }
        }
        return type;
    }

    /**
     * Has no effect on rows already shown; it is applied the next time the last row is bound.
     */
    public void setLastItemPaddingExtra(int padding){
        this.lastItemPaddingExtra = padding;
    }

    // itemViewType
    @Override
    public int getItemViewType(int position) {
        // CursorAdapter.getItem moves the cursor to position and returns the cursor itself, so the
        // helper reads the correct row.
        Cursor cursor = (Cursor) getItem(position);
        return getItemViewType(cursor);
    }

    @Override
    public int getViewTypeCount() {
        // Must equal the number of TYPE_ constants, eight, for recycling to keep layouts separate.
        return 8;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {

        // Background, layout and icon are chosen here, not in bindView. This relies on ListView
        // only recycling views that have the same view type.
        ViewHolder holder = new ViewHolder();

        int type = getItemViewType(cursor);

        View view = null;
        boolean isFollow = false;

        switch (type){
            case TYPE_OUT_FOLLOWED:
            case TYPE_OUT:
                view = mLayoutInflater.inflate(R.layout.activity_support_chat_message_row_out, parent, false);
                break;
            case TYPE_OUT_FOLLOW:
            case TYPE_OUT_FOLLOW_LAST:
                // FOLLOW and FOLLOW_LAST rows continue a run from the same side, so bindView gives
                // them no top padding.
                isFollow = true;
                view = mLayoutInflater.inflate(R.layout.activity_support_chat_message_row_out_follow, parent, false);
                break;

            case TYPE_IN_FOLLOWED:
            case TYPE_IN:
                view = mLayoutInflater.inflate(R.layout.activity_support_chat_message_row_in, parent, false);
                // Only this layout provides roamer_icon; for the other three layouts
                // holder.roamer_icon stays null.
                holder.roamer_icon = (ImageView)view.findViewById(R.id.roamer_icon);
                holder.roamer_icon.setImageBitmap(mRoamerChatIcon);
                break;
            case TYPE_IN_FOLLOW:
            case TYPE_IN_FOLLOW_LAST:
                isFollow = true;
                view = mLayoutInflater.inflate(R.layout.activity_support_chat_message_row_in_follow, parent, false);
                break;

        }
        holder.isFollow = isFollow;

        // All four layouts must contain the ids parent, body and send_error, because bindView uses
        // these fields without null checks.
        holder.parent = (LinearLayout)view.findViewById(R.id.parent);
        holder.body = (RoamerTextView)view.findViewById(R.id.body);
        holder.send_error = (ImageView)view.findViewById(R.id.send_error);

        if (type == TYPE_IN) {
            holder.body.setBackgroundResource(R.drawable.bubble_chat_white_in);
        }
        else if (type == TYPE_IN_FOLLOWED) {
            holder.body.setBackgroundResource(R.drawable.bubble_chat_white_in_followed);
        }
        else if (type == TYPE_IN_FOLLOW) {
            holder.body.setBackgroundResource(R.drawable.bubble_chat_white_in_follow);
        }
        else if (type == TYPE_IN_FOLLOW_LAST) {
            holder.body.setBackgroundResource(R.drawable.bubble_chat_white_in_follow_last);
        }
        else if (type == TYPE_OUT) {
            holder.body.setBackgroundResource(R.drawable.bubble_chat_white_out);
        }
        else if (type == TYPE_OUT_FOLLOWED) {
            holder.body.setBackgroundResource(R.drawable.bubble_chat_white_out_followed);
        }
        else if (type == TYPE_OUT_FOLLOW) {
            holder.body.setBackgroundResource(R.drawable.bubble_chat_white_out_follow);
        }
        else if (type == TYPE_OUT_FOLLOW_LAST) {
            holder.body.setBackgroundResource(R.drawable.bubble_chat_white_out_follow_last);
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            holder.body.setOnSelectionChangeListener(selectionChangeListener);
        }

        view.setTag(holder);

        return view;

    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        // The holder was attached in newView. The cursor is already at the row being bound.
        ViewHolder holder = (ViewHolder)view.getTag();
        holder.message.setId(SupportChatDatabase.getId(cursor));
        holder.message.setIdRemote(SupportChatDatabase.getIdRemote(cursor));
        holder.message.setTimestamp(SupportChatDatabase.getTimestamp(cursor));
        holder.message.setIsAnswer(SupportChatDatabase.isAnswer(cursor));
        holder.message.setIsSent(SupportChatDatabase.isSent(cursor));
        holder.message.setError(SupportChatDatabase.hasError(cursor));
        holder.message.setBody(SupportChatDatabase.getBody(cursor));

        // On error rows, the send_error tag is replaced below by the Message object.
        holder.send_error.setTag("send_error_" + holder.message.getId());
        holder.body.setTag("body_" + holder.message.getId());

        holder.body.setText(holder.message.getBody());
        // Cleared first so that a recycled view that last showed an error row does not keep its
        // click handler.
        holder.send_error.setOnClickListener(null);
        // An error gives full opacity and shows the retry icon. An unsent message without an error
        // is shown at half opacity. A sent message is shown at full opacity with the icon hidden.
        if (holder.message.getError() == 1) {
            ViewHelper.setAlpha(holder.body, 1.0f);
            holder.send_error.setVisibility(View.VISIBLE);
            // The tag is the holder's reused Message, so a click delivers whatever row this view
            // is showing at the time of the click.
            holder.send_error.setTag(holder.message);
            holder.send_error.setOnClickListener((View.OnClickListener) activity);
        }
        else if (holder.message.getIsSent() == 0){
            ViewHelper.setAlpha(holder.body, 0.5f);
            holder.send_error.setVisibility(View.GONE);
        }
        else {
            ViewHelper.setAlpha(holder.body, 1.0f);
            holder.send_error.setVisibility(View.GONE);
        }

        // On the last row, the bottom padding is lastBottomPadding plus lastItemPaddingExtra. For
        // example, 24 plus an extra of 50 gives 74 px. Rows that are not follow rows also get
        // topPadding above them.
        if (cursor.getPosition() == cursor.getCount() - 1){

            if (!holder.isFollow) {
                holder.parent.setPadding(0, topPadding, 0, lastBottomPadding + lastItemPaddingExtra);
            }
            else {
                holder.parent.setPadding(0, 0, 0, lastBottomPadding + lastItemPaddingExtra);
            }
        }
        else {
            if (!holder.isFollow) {
                holder.parent.setPadding(0, topPadding, 0, bottomPadding);
            }
            else {
                holder.parent.setPadding(0, 0, 0, bottomPadding);
            }
        }


    }
}
