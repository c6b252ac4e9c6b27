/*
 * Robolectric tests of the Util helpers, each checked against fixed expected values. They cover
 * resource ids to android.resource Uris and back, query parameter replacement, drawable tinting,
 * MD5 hex strings, date-time suffixes, duration text, and dp to pixel conversion.
 */
package com.rentevio.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.rentevio.common.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void resourceUriRoundTripAndOtherPackages() {
        Uri uri = Util.resourceIdToUri(context, R.drawable.ic_popup_arrow_left);
        // The Uri is the scheme, then this package name, then the numeric id, and uriToResourceId
        // turns it back into the same id.
        assertEquals("android.resource://" + context.getPackageName() + "/" + R.drawable.ic_popup_arrow_left, uri.toString());
        assertEquals(R.drawable.ic_popup_arrow_left, Util.uriToResourceId(context, uri));
        // A Uri naming another package, or a null Uri, maps to 0 instead of throwing.
        assertEquals(0, Util.uriToResourceId(context, Uri.parse("android.resource://other.app/12")));
        assertEquals(0, Util.uriToResourceId(context, null));
        assertEquals(R.drawable.ic_popup_arrow_top, Util.getIdentifier(context, "ic_popup_arrow_top", "drawable"));
    }

    @Test
    public void replaceUriParameter() {
        Uri uri = Uri.parse("http://host/path?page=2&size=10");
        assertEquals("http://host/path?page=7&size=10", Util.replaceUriParameter(uri, "page", "7").toString());
        // A parameter name that is not in the query gives null, not the unchanged Uri.
        assertNull(Util.replaceUriParameter(uri, "missing", "7"));
        Uri encoded = Uri.parse("http://host/path?q=a%20b&page=2");
        // The encoded old value is replaced outright by the new one, while the other parameter
        // keeps its place and value.
        assertEquals("http://host/path?q=c&page=2", Util.replaceUriParameter(encoded, "q", "c").toString());
    }

    @Test
    public void tintDrawableTakesTheTintColour() {
        Drawable drawable = Util.getTintDrawable(context, R.drawable.ic_load_image_error, R.color.photo_wall_arrow);
        Bitmap bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, 48, 48);
        // The drawable is drawn into a 48x48 bitmap and the centre pixel is read, so the check
        // sees the tint as it is actually rendered.
        drawable.draw(new Canvas(bitmap));
        assertEquals(0xFFFFFFFF, bitmap.getPixel(24, 24));
    }

    @Test
    public void textAndNumberHelpers() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Util.stringToMD5("abc"));
        assertNull(Util.stringToMD5(null));
        assertNotNull(Util.getApkFile(context));
        // The stamp has the shape yyyy-MM-dd HH-mm-ss, with dashes in the time part. A null prefix
        // leaves just the bare stamp.
        assertTrue(Util.addDateTime("Course_").matches("Course_\\d{4}-\\d\\d-\\d\\d \\d\\d-\\d\\d-\\d\\d"));
        assertTrue(Util.addDateTime(null).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d-\\d\\d-\\d\\d"));
        // 3725000 ms is 3725 s, which is 1 h 2 min 5 s, so the hours field appears. 125000 ms is 2
        // min 5 s, and under an hour the hours field is left out.
        assertEquals("01:02:05", Util.generateTime(3725000));
        assertEquals("02:05", Util.generateTime(125000));
        float density = Resources.getSystem().getDisplayMetrics().density;
        // Both conversions use the system display density, so 10 dp becomes 10 x density pixels,
        // and converting that back gives 10.
        assertEquals(10 * density, Util.convertDpToPixels(10), 0.001f);
        assertEquals(10, Util.convertPixelsToDp(10 * density), 0.001f);
    }
}
