/*
 * A TextView that turns every non-null text into HTML before showing it. Outside edit mode it
 * replaces price placeholders with formatted prices and swaps a colour token for the theme's main
 * colour. It also wraps bare URLs and email addresses in links and removes <supported> blocks for
 * unsupported users. The result goes through Html.fromHtml, with image tags resolved to drawables
 * scaled to the text height, and is set as spannable text. LinkMovementMethod makes those links
 * clickable. Selection changes are forwarded to an optional listener.
 */
package com.jalrerix.framework.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.jalrerix.framework.CallbackMatcher;
import com.jalrerix.roamer.R;
import com.jalrerix.roamer.currencies.CurrencyController;
import com.jalrerix.roamer.user.User;
import com.jalrerix.roamer.utils.Utils;

import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RoamerTextView extends TextView
{
	User mRoamerUser = User.getInstance();
	// Events
	private SelectionChangeListener selectionChangeListener;
	
	public RoamerTextView(Context context)
	{
		super(context);
		
		// Needed for clickable spannable strings
		setMovementMethod(LinkMovementMethod.getInstance());
	}
	
	public RoamerTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		// Needed for clickable spannable strings
		setMovementMethod(LinkMovementMethod.getInstance());
	}
	
	public RoamerTextView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		
		// Needed for clickable spannable strings
		setMovementMethod(LinkMovementMethod.getInstance());
	}
	
	/**
	 * Resolves the theme attribute, following references, and returns the resource id it points
	 * to.
	 */
	public int getThemeAttribute(int themeAttr)
	{
		TypedValue typedValueAttr = new TypedValue();
		getContext().getTheme().resolveAttribute(themeAttr, typedValueAttr, true);

		return typedValueAttr.resourceId;
	}
	
	private String getHTMLColor(int id)
	{
		// getColor returns an ARGB int, and substring(2) drops the alpha pair of the hex string.
		// Example: opaque 0xFFFF8800 gives "ffff8800" and then "#ff8800".
		return "#" + Integer.toHexString(getContext().getResources().getColor(getThemeAttribute(R.attr.main_color))).substring(2);
	}
	
	@Override
	public void setText(CharSequence text, BufferType type)
	{
		// TextView's own constructor can call setText before this class's field initializers run,
		// so the user may still be null here. Fetching it again covers that.
		if (!isInEditMode() && mRoamerUser==null) mRoamerUser = User.getInstance();
		
		if (text!=null)
		{
			String stringForHtml = text.toString();
			
			if (!isInEditMode())
			{
				// Add matcher to replace prices with output from CurrencyController
				CallbackMatcher callbackMatcher = new CallbackMatcher("__price__(\\d+)__");
				// Each placeholder such as __price__25__ is replaced by CurrencyController's
				// formatting of 25.0. The following chain adds the colour and link markup.
				stringForHtml = callbackMatcher.replaceMatches(stringForHtml, new CallbackMatcher.Callback()
				{
					@Override
					public String foundMatch(MatchResult matchResult)
					{
						return isInEditMode() ? "\u20ac" + matchResult.group(1) : CurrencyController.getInstance().formatPrice(Double.parseDouble(matchResult.group(1)));
					}
				});
				
				// Parse code into strings
				stringForHtml = stringForHtml.replace("#main_color#", getHTMLColor(R.attr.main_color))
						.replaceAll("((tel)?(http)?(https)?(roamer)?://[^<>\\s]+[\\p{Alnum}/](\\#)?)","<a href=\"$1\">$1</a>")
						.replaceAll("([A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z][A-Za-z][A-Za-z]?[A-Za-z]?)","<a href=\"mailto:$1\">$1</a>");
				
				// Hide the supported-only data in HTML if the user is not supported
				if (!mRoamerUser.isSupported())
				{
					// DOTALL lets a block span line breaks, and the reluctant match removes each
					// block on its own. Example:
					// "<supported>a</supported>b<supported>c</supported>" becomes "b".
					Pattern pattern = Pattern.compile("<supported>.*?</supported>",Pattern.DOTALL);
			        Matcher matcher = pattern.matcher(stringForHtml);
		
					stringForHtml = matcher.replaceAll("");
				}
			}
			
			// In edit mode the raw text is still parsed as HTML.
			Spanned html = Html.fromHtml(stringForHtml, new ImageGetter(), null);
		    // The type argument is ignored for non-null text; only null text goes through with the
		    // caller's type.
		    super.setText(html, BufferType.SPANNABLE);
		}
		else super.setText(text, type);
	}
	
    private class ImageGetter implements Html.ImageGetter
    {
        @Override
        public Drawable getDrawable(String source)
        {
        	// An img src is looked up as a drawable resource name in the app's own package.
        	int id = getContext().getResources().getIdentifier(source, "drawable", getContext().getPackageName());
        	float bonusHeight = Utils.convertDpToPixel(3); // Extra height added to the text size
        	Drawable drawable = getResources().getDrawable(id);
        	
        	int imgHeight = drawable.getIntrinsicHeight();
        	int imgWidth = drawable.getIntrinsicWidth();
        	
        	// Scales the image so its height equals the text size plus 3dp and keeps its aspect
        	// ratio. Example: text 30px, bonus 6px and an image of 48x72 give ratio 2 and a size
        	// of 24x36.
        	float imgRatio = (float) imgHeight / (getTextSize()+bonusHeight);
        	
        	int reSizedImgHeight = Math.round((float) imgHeight/imgRatio);
        	int reSizedImgWidth = Math.round((float) imgWidth/imgRatio);
        	
            // this value has to be specified
            drawable.setBounds(0, 0, reSizedImgWidth, reSizedImgHeight);
            return drawable;
        }
    }
    
    /////////////////////////////
    // Interfaces
    /////////////////////////////
    
    /**
     * Interface for tracking stuff for selection in textview
     */
    public interface SelectionChangeListener
    {
    	public void onSelectionChanged(RoamerTextView roamerTextView, int selStart, int selEnd);
    }
    
    /////////////////////////////
    // Events
    /////////////////////////////
    
    /**
     * Set the listener for touch selections
     */
    public void setOnSelectionChangeListener(SelectionChangeListener selectionChangeListener)
    {
    	this.selectionChangeListener = selectionChangeListener;
    }
    
    /**
     * Cancel the custom selection action
     */
    public void cancelSelection()
    {
    	// Clean the selection if API>=11
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
        {
           // Switching selectability off and back on clears the current selection and leaves the
           // text selectable. The setter needs API 11, hence the version check.
           setTextIsSelectable(false);
           setTextIsSelectable(true);
        }
    }
    
    @Override
    protected void onSelectionChanged(int selStart, int selEnd)
    {
    	// A negative index means there is no selection. The listener is still told the raw values
    	// before the superclass runs.
    	if (selStart<0 || selEnd<0) cancelSelection(); // Cancel selection if outside borders
    	if (selectionChangeListener!=null) selectionChangeListener.onSelectionChanged(this, selStart, selEnd);
    	
    	super.onSelectionChanged(selStart, selEnd);
    }
}
