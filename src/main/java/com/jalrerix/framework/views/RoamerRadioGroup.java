package com.jalrerix.framework.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.jalrerix.roamer.R;
import com.jalrerix.roamer.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical list of radio rows with a divider between rows. Exclusive checking is handled here by
 * hand, not by RadioGroup.
 */
public class RoamerRadioGroup extends LinearLayout
{

	/**
	 * One entry per row, in the order added. Dividers are children too, so a child index is not a
	 * row index; three rows give five children.
	 */
	List<RadioElement> mRadioElements = new ArrayList<RadioElement>();
	LayoutInflater mInflater;
	
	public RoamerRadioGroup(Context context)
	{
		super(context);
    	init(context);
    }
	
	public RoamerRadioGroup(Context context, AttributeSet attrs)
    {
		super(context, attrs);
    	init(context);
    }
	
	public RoamerRadioGroup(Context context, AttributeSet attrs, int defStyle)
    {
		super(context, attrs, defStyle);
    	init(context);
    }
	
    ///////////////////////////////////
 	// INITIALIZATION
 	///////////////////////////////////
 	
 	/**
 	 * Create the resources for the view
 	 * @param context context for resources
 	 */
 	private void init(Context context)
 	{
 		mInflater = LayoutInflater.from(context);
 		
 		// Sample rows so the layout editor has something to show.
 		if (isInEditMode())
 		{
 			addRadio("DEMO",null, null);
 			addImageRadio(R.drawable.logo_credit_card, null, null);
 		}
 	}
 	
    //////////////////////////////////
 	// General methods
 	///////////////////////////////////
    
 	public void clearRadios()
 	{
 		// Removes the dividers as well as the rows.
 		mRadioElements.clear();
 		removeAllViews();
 	}
 	
 	//////////////////////////////////
 	// Text radios
 	///////////////////////////////////
 	
    /**
 	 * Add a new radio button
 	 * @param text text to show
 	 * @param tag tag for saving
 	 * @param clickListener
 	 * @return
 	 */
 	public View addRadio(String text, Object tag, OnClickListener clickListener)
 	{
 		return addRadio(new SpannableString(text), tag, clickListener);
 	}
 	
 	/**
 	 * Add a new radio button
 	 * @param text
 	 * @param tag
 	 * @param clickListener
 	 * @return
 	 */
 	public View addRadio(Spannable text, Object tag, OnClickListener clickListener)
 	{
 		return addRadio(null, text, tag, false, clickListener);
 	}
 	
 	/**
 	 * Add a new radio button with right text
 	 * @param text_right
 	 * @param text
 	 * @param tag
 	 * @param clickListener
 	 * @return
 	 */
 	public View addRadio(Spannable text_right, Spannable text, Object tag, OnClickListener clickListener)
 	{
 		return addRadio(text_right, text, tag, false, clickListener);
 	}
 	
 	/**
 	 * Add a new radio button with free sim option
 	 * @param text
 	 * @param tag
 	 * @param free_sim whether the free sim option should be shown or not
 	 * @param clickListener
 	 * @return
 	 */
 	public View addRadio(Spannable text, Object tag, boolean free_sim, OnClickListener clickListener)
 	{
 		return addRadio(null, text, tag, free_sim, clickListener);
 	}
 	
 	/**
 	 * Add a new radio button with free sim and right text option
 	 * @param text_right
 	 * @param text
 	 * @param tag
 	 * @param free_sim
 	 * @param clickListener
 	 * @return
 	 */
 	public View addRadio(Spannable text_right, Spannable text, Object tag, boolean free_sim, OnClickListener clickListener)
 	{
 		// Inflated without attaching, so addNewItem can add the divider before the row.
 		View newItem = mInflater.inflate(R.layout.radio_item_text, this, false);
 		
 		final RadioElementText element = new RadioElementText();
 		element.radio = (RadioButton) newItem.findViewById(R.id.radio);
 		element.text = (TextView) newItem.findViewById(R.id.text);
 		element.text_right = (TextView) newItem.findViewById(R.id.text_right);
 		element.free_sim = newItem.findViewById(R.id.free_sim);
 		
 		// The right-hand text is shown only when text_right is non-null.
 		if (text_right!=null)
 		{
 			element.text_right.setVisibility(View.VISIBLE);
 			element.text_right.setText(text_right);
 		}
 		else element.text_right.setVisibility(View.GONE);
 		
 		if (free_sim){element.free_sim.setVisibility(View.VISIBLE);}
 		else{element.free_sim.setVisibility(View.GONE);}
 		
 		element.text.setText(text);
 		// The tag is stored on the row view, which is the view passed to clickListener.
 		newItem.setTag(tag);
 		
 		setClickListener(newItem, element, clickListener);
 		
 		return addNewItem(element, newItem);
 	}
 	
    /**
 	 * Add a new radio button
 	 * @param text_id resource id of the text
 	 * @param tag tag for saving
 	 * @return the view
 	 */
 	public View addTextRadio(int text_id, Object tag, OnClickListener clickListener)
 	{
 		return addRadio(getResources().getString(text_id), tag, clickListener);
 	}
 	
    //////////////////////////////////
 	// Image radios
 	///////////////////////////////////
 	
    /**
 	 * Add a new radio button with image
 	 * @param drawable
 	 * @param tag for saving
 	 * @param clickListener
 	 * @return the view
 	 */
 	public View addRadio(Drawable drawable, Object tag, OnClickListener clickListener)
 	{
 		View newItem = mInflater.inflate(R.layout.radio_item_image, this, false);
 		
 		final RadioElementImage element = new RadioElementImage();
 		element.radio = (RadioButton) newItem.findViewById(R.id.radio);
 		element.image = (ImageView) newItem.findViewById(R.id.image);
 		element.image.setImageDrawable(drawable);
 		
 		newItem.setTag(tag);
 		
 		setClickListener(newItem, element, clickListener);
 		
 		addNewItem(element, newItem);
 		
 		return newItem;
 	}
 	
    /**
 	 * Add a new radio button with image
 	 * @param image_id image res id
 	 * @param tag for saving
 	 * @param clickListener
 	 * @return the view
 	 */
 	public View addImageRadio(int image_id, Object tag, OnClickListener clickListener)
 	{
 		return addRadio(getResources().getDrawable(image_id), tag, clickListener);
 	}
 	
 	/**
 	 * Add a new radio button with image
 	 * @param drawable drawable with the image
 	 * @param tag for saving
 	 * @param clickListener
 	 * @return the view
 	 */
 	public View addImageRadio(Drawable drawable, Object tag, OnClickListener clickListener)
 	{
 		return addRadio(drawable, tag, clickListener);
 	}
 	
 	/**
 	 * Add a new radio button with image
 	 * @param bitmap bitmap containing the image
 	 * @param tag for saving
 	 * @param clickListener
 	 * @return the view
 	 */
 	public View addImageRadio(Bitmap bitmap, Object tag, OnClickListener clickListener)
 	{
 		return addRadio(new BitmapDrawable(getResources(), bitmap), tag, clickListener);
 	}
 	
 	//////////////////////////////////
 	// Internal methods
 	///////////////////////////////////
 	
 	/**
 	 * Add the new item and the divider
 	 * @param element RadioElement
 	 * @param newItem the view
 	 * @return
 	 */
 	private View addNewItem(RadioElement element, View newItem)
 	{
 		// A divider goes only before the second and later rows, so there is never a leading or
 		// trailing divider.
 		if (mRadioElements.size()>0) addDivider();
 		
 		addView(newItem);
 		mRadioElements.add(element);
 		return newItem;
 	}
 	
 	/**
 	 * Create click through listener
 	 * @param newItem
 	 * @param element
 	 * @param clickListener
 	 */
 	private void setClickListener(View newItem, final RadioElement element, final OnClickListener clickListener)
 	{
 		// A click toggles the row. Tapping a checked row unchecks it, so no row at all may end up
 		// checked.
 		View.OnClickListener new_click_listener = new View.OnClickListener()
 		{
			@Override
			public void onClick(View v)
			{
				boolean checked = !element.radio.isChecked();
				
				element.radio.setChecked(checked);
				
				// Exact class match. Only text rows change colour; image rows keep their look.
				if (element.getClass().equals(RadioElementText.class))
				{
					// Change color
					if (checked) ((RadioElementText)element).text.setTextColor(getResources().getColor(R.color.main_orange));
					else ((RadioElementText)element).text.setTextColor(getResources().getColor(R.color.black));
				}
				
				// Every other row is unchecked whatever the new state. clickListener is called on
				// every click, so it must not be null.
				unCheckOthers(element);
				clickListener.onClick(v, checked);
			}
		};
 		newItem.setOnClickListener(new_click_listener);
 	}
 	
 	/**
 	 * Uncheck all other radios
 	 * @param element
 	 */
 	private void unCheckOthers(RadioElement element)
 	{
 		for (RadioElement array_element : mRadioElements)
 		{
 			// Rows are told apart by their RadioButton instance.
 			if (element.radio != array_element.radio)
 			{
 				array_element.radio.setChecked(false);
 				
 				if (array_element.getClass().equals(RadioElementText.class)) ((RadioElementText)array_element).text.setTextColor(getResources().getColor(R.color.black));
 			}
 		}
 	}
 	
 	private void addDivider()
 	{
 		// 1dp, rounded to whole pixels; at density 1.5 this is 1.5, which rounds to 2px.
 		int height = 1; // 1dp
 		int color = R.color.main_grey; 
 		
 		View divider = new View(getContext());
 		RadioGroup.LayoutParams layoutParams = new RadioGroup.LayoutParams(LayoutParams.MATCH_PARENT, Math.round(Utils.convertDpToPixel(height,getContext())));
		divider.setLayoutParams(layoutParams);
 		// color holds a resource id, not a colour value, so it goes through setBackgroundResource.
 		divider.setBackgroundResource(color);
 		addView(divider);
 	}
 	
 	//////////////////////////////////
 	// Structs
 	///////////////////////////////////
 	
 	class RadioElement
 	{
 		RadioButton radio;
 	}
 	
 	class RadioElementText extends RadioElement
 	{
 		TextView text;
 		TextView text_right;
 		View free_sim;
 	}
 	
 	class RadioElementImage extends RadioElement
 	{
 		ImageView image;
 	}
 	
 	//////////////////////////////////
 	// Interfaces
 	///////////////////////////////////
 	
 	public interface OnClickListener
 	{
 		/**
 		 * checked is the new state of the clicked row after the toggle.
 		 */
 		public void onClick(View v, boolean checked);
 	}
	
}
