/*
 * Static helpers with no shared state: density conversions, layout direction, touch bounds,
 * circular bitmap cropping, hex digests, list sizing, app language and an SMS invite. setLanguage
 * is the only method that writes a stored preference, and it needs User.getInstance to be ready.
 */
package com.jalrerix.roamer.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.net.Uri;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.jalrerix.roamer.R;
import com.jalrerix.roamer.user.User;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class Utils {

    public static boolean isStringEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static float convertDpToPixel(float dp) {
        // Uses the system resources, so the result follows the device display and ignores any
        // configuration applied to the app's resources. At density 2, 16 dp gives 32 px.
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    public static float convertDpToPixel(float dp, Context context) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static float convertPixelsToDp(float px, Context context) {
        return px / context.getResources().getDisplayMetrics().density;
    }

    public static boolean isRTL() {
        // Follows the default Locale, which setLanguage changes, not a context's configuration.
        return android.text.TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * True while the event lies inside the view's own bounds.
     */
    public static boolean isHovering(MotionEvent event, View view) {
        float x = event.getX();
        float y = event.getY();
        // getX and getY are relative to the view receiving the event. The right and bottom edges
        // are exclusive, so x equal to the width counts as outside.
        return x >= 0 && y >= 0 && x < view.getWidth() && y < view.getHeight();
    }

    public static Bitmap createRoundedBitmap(Resources res, int drawableRes) {
        return createRoundedBitmap(res, BitmapFactory.decodeResource(res, drawableRes));
    }

    /**
     * A circle cut from the centre of the bitmap, its diameter the shorter side.
     */
    public static Bitmap createRoundedBitmap(Resources res, Bitmap bitmap) {
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix matrix = new Matrix();
        // The shader is shifted by half the excess on the longer side. Example: a 200x100 bitmap
        // gives size 100 and a shift of -50 on x, so the circle covers the middle square.
        matrix.setTranslate(-(bitmap.getWidth() - size) / 2f, -(bitmap.getHeight() - size) / 2f);
        shader.setLocalMatrix(matrix);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(shader);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return output;
    }

    /**
     * Lower-case hex of the SHA-512 of the UTF-8 bytes.
     */
    public static String sha512(String text) {
        return hexDigest("SHA-512", text);
    }

    public static String md5(String text) {
        return hexDigest("MD5", text);
    }

    private static String hexDigest(String algorithm, String text) {
        try {
            byte[] digest = MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // b & 0xff turns the signed byte into 0..255, so -1 prints as "ff". %02x keeps a
                // leading zero, so 10 prints as "0a". SHA-512 yields 128 characters and MD5 yields
                // 32.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // A missing algorithm becomes an unchecked exception, so callers need no try block.
            throw new IllegalStateException(e);
        }
    }

    public static String getSupportedABIsString() {
        return android.text.TextUtils.join(", ", Build.SUPPORTED_ABIS);
    }

    /**
     * Sizes a ListView that sits inside a ScrollView to the total height of its rows.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        int widthSpec = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        int totalHeight = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View item = adapter.getView(i, null, listView);
            // The UNSPECIFIED height spec lets each row report the height it wants.
            item.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            totalHeight += item.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Dividers sit only between rows. Example: three rows of 40 px with a 2 px divider give
        // 120 + 2*2 = 124. An empty adapter gives 0.
        params.height = totalHeight + listView.getDividerHeight() * Math.max(adapter.getCount() - 1, 0);
        listView.setLayoutParams(params);
    }

    /**
     * Stores the language code in LOCALE and switches the app's resources to it.
     */
    public static void setLanguage(String code) {
        User user = User.getInstance();
        user.Preferences.LOCALE.set(code);
        // Setting the default Locale too makes locale-dependent formatting and isRTL() follow the
        // new language.
        Locale.setDefault(new Locale(code));
        applyLocale(user.getApplicationContext().getApplicationContext().getResources(), code);
    }

    public static void applyLocale(Resources resources, String code) {
        // The configuration is copied, so the resources' own object changes only through
        // updateConfiguration.
        Configuration config = new Configuration(resources.getConfiguration());
        config.setLocale(new Locale(code));
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    /**
     * Opens the SMS composer addressed to the number with the invitation text.
     */
    public static void shareRoamerSMS(Activity activity, String number) {
        // ACTION_SENDTO with an smsto: URI targets messaging apps, and sms_body prefills the text.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number));
        intent.putExtra("sms_body", activity.getString(R.string.invite_sms_body));
        activity.startActivity(intent);
    }
}
