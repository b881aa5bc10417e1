package com.jalrerix.roamer.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.AttrRes;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;

import com.jalrerix.roamer.user.User;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * Asset, theme-attribute and coloured-span helpers that default to contexts held by User.
 */
public class ResourceUtils {

    /**
     * Reads a whole asset, decodes it with the platform default charset and parses it as a JSON
     * object. Returns null if the asset is missing, cannot be read or is not a JSON object.
     */
    public static JSONObject getJsonFromFile(String filePath) {
        JSONObject object;

        AssetManager assetManager = User.getInstance().getApplicationContext().getAssets();
        try {
            InputStream inputStream = assetManager.open(filePath);
            int size = inputStream.available();
            byte[] buffer = new byte[size];
            inputStream.read(buffer);
            inputStream.close();
            String bufferString = new String(buffer);
            object = new JSONObject(bufferString);
        } catch (Exception e) {
            e.printStackTrace();
            object = null;
        }

        return object;
    }

    /**
     * Gets the value of a theme attribute
     *
     * @param attr attr to get value from
     * @return value of a theme attribute
     */
    public static int getThemeAttribute(int attr) {
        return getThemeAttribute(User.getInstance().getApplicationContext(), attr);
    }

    /**
     * Gets the value of a theme attribute
     *
     * @param context App context
     * @param attr    attr to get value from
     * @return value of a theme attribute
     */
    public static int getThemeAttribute(Context context, int attr) {
        TypedValue typedValueAttr = new TypedValue();
        // Resolves references and returns the resource id. The id is 0 if the attribute is unset
        // or resolves to a literal value rather than a resource.
        context.getTheme().resolveAttribute(attr, typedValueAttr, true);
        return typedValueAttr.resourceId;
    }

    /**
     * Highlight text by a color given by an attr
     *
     * @param text       Text to highlight
     * @param colorAttr  Color to use
     * @param startIndex Index of initial char
     * @param endIndex   Index of end char
     * @return Text highlighted
     */
    public static Spannable getHighlightTextByColorAttr(String text, @AttrRes int colorAttr, int startIndex, int endIndex) {
        return getHighlightTextByColorAttr(User.getInstance().getActivity(), text, colorAttr, startIndex, endIndex);
    }

    /**
     * Highlight text by a color given by an attr
     *
     * @param text       Text to highlight
     * @param colorAttr  Color to use
     * @param startIndex Index of initial char
     * @param endIndex   Index of end char
     * @return Text highlighted
     */
    public static Spannable getHighlightTextByColorAttr(Context context, String text, @AttrRes int colorAttr, int startIndex, int endIndex) {
        // The attribute is resolved against the theme of the given context, which also supplies the
        // Resources for the colour.
        int color = context.getResources().getColor(getThemeAttribute(context, colorAttr));
        return getHighlightTextByColor(text, color, startIndex, endIndex);
    }

    /**
     * Highlight text by a color
     *
     * @param text       Text to highlight
     * @param color      Color to use
     * @param startIndex Index of initial char
     * @param endIndex   Index of end char
     * @return Text highlighted
     */
    public static Spannable getHighlightTextByColor(String text, int color, int startIndex, int endIndex) {
        Spannable spanText = Spannable.Factory.getInstance().newSpannable(text);
        // Offsets are char indexes with the end exclusive; out-of-range values throw. With
        // EXCLUSIVE_EXCLUSIVE, text inserted at either edge is not coloured.
        spanText.setSpan(new ForegroundColorSpan(color), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spanText;
    }

    /**
     * Load asset and transform it as bitmap
     *
     * @param strName Asset name
     * @return Bitmap of asset
     */
    public static Bitmap getBitmapFromAsset(String strName) {
        AssetManager assetManager = User.getInstance().getApplicationContext().getAssets();

        Bitmap bitmap = null;

        try {
            // Returns null for a missing asset, and decodeStream also returns null for data it
            // cannot decode.
            InputStream inputStream = assetManager.open(strName);
            bitmap = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
        } catch (IOException e) {
        }

        return bitmap;
    }

    /**
     * Get resource from project given a type (drawable, id..) and a name
     *
     * @param type Type of resource to get
     * @param name Name (without extension) of resource
     * @return Integer of resource found, 0 if resource is not found or -1 if an exception is thrown
     */
    public static int getResource(String type, String name) {
        Context context = User.getInstance().getApplicationContext();
        Resources resources = User.getInstance().getApplicationContext().getResources();

        // -1 only if getIdentifier throws; 0 means no such resource.
        int resource = -1;

        try {
            resource = resources.getIdentifier(name, type, context.getPackageName());
        } catch (Exception ignored) {
        }

        return resource;
    }
}
