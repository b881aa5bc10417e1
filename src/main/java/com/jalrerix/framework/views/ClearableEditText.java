package com.jalrerix.framework.views;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.jalrerix.roamer.R;
import com.jalrerix.roamer.utils.ActionUtils;
import com.jalrerix.roamer.utils.Utils;

/**
 * Wraps an EditText and a clear button. The button sits on the trailing edge (left in RTL) and is
 * shown only while the text is non-empty.
 */
public class ClearableEditText extends RelativeLayout
{
	///////////////////////////////////
	// DATA
	///////////////////////////////////
	
	// Components
	EditText mEditText;
	ImageView mClearButton;
	
	/**
	 * Passed to the inner EditText in init, so XML attributes on this view style the text field.
	 * It stays null when the view is built from code.
	 */
	AttributeSet attributes;
	
	///////////////////////////////////
	// CONSTRUCTORS & INITIALIZATION
	///////////////////////////////////
	
	// Standard constructors
	public ClearableEditText(Context context)
	{
		super(context);		
		init(context);
	}

	public ClearableEditText(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		// Save attributes for later
		attributes = attrs;		
        init(context);
	}

	public ClearableEditText(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		
		// Save attributes for later
		attributes = attrs;		
        init(context);
	}
	
	/**
	 * Initializes the resources
	 */
	private void init(Context context)
	{
		// Reference size in DP of the button
		final int 	button_size_dp = 35;
		final int 	button_margin_dp = 6;
		
		int 		button_size = (int) Utils.convertDpToPixel(button_size_dp,context);
		int 		button_margin = (int) Utils.convertDpToPixel(button_margin_dp,context);
		boolean		rtl = Utils.isRTL();
		
		/////////////////////////////
		// EditText created dynamically
		/////////////////////////////
				
		mEditText = new EditText(context,attributes);
		// Each field saves its text under its own id, the one this view has (none when built
		// from code).
		mEditText.setId(getId());
		// The EditText fills the whole layout and the button is drawn over it, so the padding
		// below keeps the text from running under the button.
		LayoutParams layoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);		
		mEditText.setLayoutParams(layoutParams);		
		mEditText.setSingleLine(true);

		// Add padding
		if (rtl)
		{
			// In RTL the button is on the left, so the left padding becomes the button width. The
			// other sides keep the padding the attributes gave. With a 35dp button at density 2,
			// this is 70px.
			mEditText.setPadding(button_size, mEditText.getPaddingTop(), mEditText.getPaddingRight(), mEditText.getPaddingBottom());
		}
		else
		{
			mEditText.setPadding(mEditText.getPaddingLeft(), mEditText.getPaddingTop(), button_size, mEditText.getPaddingBottom());
		}
		
		
		// Runs on every edit, including the setText("") from the clear button, so button
		// visibility always follows the current text.
		mEditText.addTextChangedListener(new TextWatcher()
		{

			@Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void afterTextChanged(Editable s)
			{
				textChanged();
			}
		});
		
		addView(mEditText);
		
		/////////////////////////////
		// Clear Button
		/////////////////////////////
		
		mClearButton = new ImageView(context);
		mClearButton.setImageResource(R.drawable.ic_action_search_cancel_dark); // TODO: Think about theme or customizable color
		
		// The width matches the padding reserved in the EditText, so the button covers exactly
		// that strip.
		layoutParams = new LayoutParams(button_size,LayoutParams.FILL_PARENT);
		
		if (rtl)
		{
			layoutParams.addRule(ALIGN_PARENT_LEFT);
		}
		else
		{
			layoutParams.addRule(ALIGN_PARENT_RIGHT);
		}
		
		mClearButton.setLayoutParams(layoutParams);
		// Insets the icon by 6dp on each side inside the 35dp touch area.
		mClearButton.setPadding(button_margin, button_margin, button_margin, button_margin);
		
		// Add click listener (clear the text)
		ActionUtils.setSemiTransparentClick(mClearButton,new OnClickListener()
		{
			public void onClick(View v)
			{
				// This fires afterTextChanged, which hides the button again.
				mEditText.setText("");
			}
		});
		
		// Both views must exist before the visibility check below, because textChanged reads
		// mEditText and writes mClearButton.
		addView(mClearButton);
		
		// Initialize clear button status
		textChanged();
	}
	
	///////////////////////////////////
	// GETTERS AND SETTERS
	///////////////////////////////////
	
	public EditText getEditText()
	{
		return mEditText;
	}
	
	///////////////////////////////////
	// INTERNAL METHODS
	///////////////////////////////////
	
	/**
	 * Logic when the text of the edit text has changed
	 */
	private void textChanged()
	{
		// GONE rather than INVISIBLE, so an empty field has no clickable button.
		if (mEditText.getText().length()>0) mClearButton.setVisibility(VISIBLE);
		else mClearButton.setVisibility(GONE);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		super.onLayout(changed, l, t, r, b);
	}
	
	///////////////////////////////////
	// DELEGATED AND CUSTOM METHODS
	///////////////////////////////////
	
	/**
	 * Whether the view is focused
	 */
	public boolean isFocused()
	{
		// Focus and text calls go to the inner EditText, not to this layout.
		return mEditText.isFocused();
	}
	
	/**
	 * Whether the view is visible and its location
	 */
    public boolean getGlobalVisibleRect(Rect r, Point globalOffset)
    {
        return super.getGlobalVisibleRect(r, globalOffset);
    }
    
    /**
     * Remove focus from the edit text
     */
    public void clearFocus()
    {
    	mEditText.clearFocus();
    }

    /**
     * Set a new text
     */
    public void setText(String text)
    {
    	mEditText.setText(text);
    }

    /**
     * Get the text of the text box
     */
    public Editable getText() {
        return mEditText.getText();
    }
    
    /**
     * Set the input filters
     */
    public void setFilters(InputFilter[] filters)
    {
    	mEditText.setFilters(filters);
    }
}
