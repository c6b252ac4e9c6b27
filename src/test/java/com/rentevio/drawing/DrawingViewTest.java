/*
 * Tests a DrawingView laid out at 300 x 300 inside a started activity by sending it synthetic
 * touches from Touch, then reading back rendered pixels, the view's matrix, its child and layer
 * views and listener callbacks. Each test builds a fresh view through layOut, which runs the main
 * looper so the view is sized before the first event. Tests that load images or take screenshots
 * write PNGs to the activity's cache directory with writeImage and wait with Touch.await for work
 * that finishes on other threads or in delayed messages. RecordingListener turns drawing-state
 * callbacks into short strings so a test can check which ones arrived and with what distance.
 */
package com.rentevio.drawing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.rentevio.drawing.brush.PenBrush;
import com.rentevio.drawing.layer.DrawingLayerViewProtocol;
import com.rentevio.drawing.model.DrawingStep;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DrawingViewTest {

    /**
     * Width and height of the view in pixels, so every probed coordinate lies in 0..299; the JPEG
     * screenshot's decoded width is compared with it.
     */
    static final int SIZE = 300;

    /**
     * JUnit 4 makes a new test instance per test method, so each test gets its own set-up activity
     * and content view.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * attrs may be null for the default attributes; the 200 ms idle runs the layout pass so the
     * view has its 300 x 300 size before touches or Touch.render, which needs a non-zero width and
     * height.
     */
    DrawingView layOut(AttributeSet attrs) {
        DrawingView view = new DrawingView(activity, attrs);
        activity.setContentView(view, new ViewGroup.LayoutParams(SIZE, SIZE));
        Touch.idle(200);
        return view;
    }

    /**
     * Fills a bitmap with one colour and writes it as PNG; PNG is lossless and ignores the quality
     * value, so decoded pixels match the colour exactly. The file is returned so callers can pass
     * it straight to Uri.fromFile.
     */
    public static File writeImage(File file, int width, int height, int color) throws IOException {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void strokeUndoRedoClearAndReset() {
        DrawingView view = layOut(null);
        List<String> states = new ArrayList<>();
        // One entry is recorded per history change, so the expected array below also checks how
        // many callbacks fire.
        view.setOnUndoRedoStateListener((v, canUndo, canRedo) -> states.add(canUndo + "/" + canRedo));

        // No brush is set, so the red checked below is the view's default stroke colour; 50 px
        // above the line stays transparent (0).
        Touch.stroke(view, 50, 150, 100, 150, 150, 150, 200, 150, 250, 150);
        assertEquals(Color.RED, Touch.pixel(view, 150, 150));
        assertEquals(0, Touch.pixel(view, 150, 100));

        view.undo();
        assertEquals(0, Touch.pixel(view, 150, 150));
        view.redo();
        assertEquals(Color.RED, Touch.pixel(view, 150, 150));
        view.clear();
        assertEquals(0, Touch.pixel(view, 150, 150));
        view.undo();
        assertEquals(Color.RED, Touch.pixel(view, 150, 150));
        view.reset();
        assertEquals(0, Touch.pixel(view, 150, 150));

        // Traced: stroke gives undo only; undo moves it to redo; redo back; clear is itself an
        // undoable step and drops nothing from undo; undoing the clear leaves the stroke to undo
        // and the clear to redo; reset empties both.
        String[] expected = {"true/false", "false/true", "true/false", "true/false", "true/true", "false/false"};
        assertArrayEquals(expected, states.toArray());
    }

    @Test
    public void aTapStaysAsADotAndASecondFingerCancelsAShortStroke() {
        DrawingView view = layOut(null);
        // Down and up at the same point with no move in between must still leave a mark.
        Touch.stroke(view, 60, 60, 60, 60);
        assertEquals(Color.RED, Touch.pixel(view, 60, 60));

        List<String> events = new ArrayList<>();
        view.setOnDrawingStateListener(new RecordingListener(events));
        view.dispatchTouchEvent(Touch.event(MotionEvent.ACTION_DOWN, 1, 200, 200));
        // The pointer index 1 is packed into the action bits, so this says the second finger at
        // (250, 250) went down while the first had not moved.
        view.dispatchTouchEvent(Touch.event(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 1, 200, 200, 250, 250));
        // The up carries one pointer and there is no pointer-up first; the expected result is that
        // the half-begun step is cancelled, never finished, and leaves no pixel.
        view.dispatchTouchEvent(Touch.event(MotionEvent.ACTION_UP, 1, 200, 200));
        assertEquals(0, Touch.pixel(view, 200, 200));
        assertTrue(events.contains("cancelled"));
        assertFalse(events.contains("over"));
    }

    @Test
    public void eraserBrushPalmAndThreeFingersRemovePixels() {
        // eraser_auto is switched on here; the palm and three-finger cases below rely on it to
        // erase while a pen brush is selected.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.eraser_auto, "true").build();
        DrawingView view = layOut(attrs);
        view.setBrush(new PenBrush(200, Color.BLUE));
        // A 200 px wide stroke across the middle covers the area the later checks probe.
        Touch.stroke(view, 0, 150, 100, 150, 200, 150, 300, 150);
        assertEquals(Color.BLUE, Touch.pixel(view, 50, 150));

        // an eraser brush
        view.setBrush(new PenBrush(20, Color.BLUE).setIsEraser(true));
        // A 20 px eraser line down x = 50 must clear (50, 150) while (150, 150), 100 px away,
        // keeps its blue.
        Touch.stroke(view, 50, 60, 50, 100, 50, 140, 50, 180);
        assertEquals(0, Touch.pixel(view, 50, 150));
        assertEquals(Color.BLUE, Touch.pixel(view, 150, 150));

        // a palm-sized contact with the pen brush
        view.setBrush(new PenBrush(4, Color.BLUE));
        // touchMajor and touchMinor are 60 instead of 1. The pen is blue too, so a plain stroke
        // would leave (150, 150) blue; reading 0 proves the large contact erased.
        view.dispatchTouchEvent(Touch.event(MotionEvent.ACTION_DOWN, 60, 150, 80));
        view.dispatchTouchEvent(Touch.event(MotionEvent.ACTION_MOVE, 60, 150, 150));
        view.dispatchTouchEvent(Touch.event(MotionEvent.ACTION_UP, 60, 150, 220));
        assertEquals(0, Touch.pixel(view, 150, 150));

        // three fingers
        view.dispatchTouchEvent(Touch.event(MotionEvent.ACTION_DOWN, 1, 240, 150));
        view.dispatchTouchEvent(Touch.event(MotionEvent.ACTION_MOVE, 1, 240, 150, 250, 150, 260, 150));
        view.dispatchTouchEvent(Touch.event(MotionEvent.ACTION_MOVE, 1, 240, 160, 250, 160, 260, 160));
        view.dispatchTouchEvent(Touch.event(MotionEvent.ACTION_UP, 1, 240, 160, 250, 160, 260, 160));
        assertEquals(0, Touch.pixel(view, 250, 150));
        assertEquals(Color.BLUE, Touch.pixel(view, 20, 110));
    }

    @Test
    public void twoFingersPanAndPinchWithinBoundsAndDoubleTapResets() {
        DrawingView view = layOut(null);
        // With drawing off, touches pan and zoom instead of painting.
        view.setDrawingEnabled(false);
        float[] values = new float[9];

        // pinch out: the scale grows, at most to 2
        view.dispatchTouchEvent(Touch.event(MotionEvent.ACTION_DOWN, 1, 50, 150));
        view.dispatchTouchEvent(Touch.event(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 1, 50, 150, 250, 150));
        for (int i = 1; i <= 20; i++) {
            // The fingers start 200 px apart and each move widens the gap by 24 px, reaching 680
            // px, a ratio of 3.4, so the checked scale of 2 shows the upper limit.
            view.dispatchTouchEvent(Touch.event(MotionEvent.ACTION_MOVE, 1, 50 - 12 * i, 150, 250 + 12 * i, 150));
        }
        view.getMatrix().getValues(values);
        assertEquals(2.0f, values[Matrix.MSCALE_X], 0.001f);
        // a pan far to the right stops with the surface's left edge on the view's
        for (int i = 1; i <= 10; i++) {
            // Each move shifts both fingers 40 px right, moving their midpoint from 150 to 550; a
            // translation of exactly 0 shows the pan stopped at the left edge.
            view.dispatchTouchEvent(Touch.event(MotionEvent.ACTION_MOVE, 1, -190 + 40 * i, 150, 490 + 40 * i, 150));
        }
        view.getMatrix().getValues(values);
        assertEquals(0, values[Matrix.MTRANS_X], 0.001f);
        view.dispatchTouchEvent(Touch.event(MotionEvent.ACTION_UP, 1, 420, 150));

        // A full second passes before the taps, so only the two taps that follow can count as a
        // double tap.
        Touch.idle(1000);
        view.dispatchTouchEvent(Touch.event(MotionEvent.ACTION_DOWN, 1, 100, 100));
        view.dispatchTouchEvent(Touch.event(MotionEvent.ACTION_UP, 1, 100, 100));
        // 50 ms between the taps, well inside Android's default double-tap timeout of 300 ms; the
        // identity matrix after it means both zoom and pan were undone.
        Touch.idle(50);
        view.dispatchTouchEvent(Touch.event(MotionEvent.ACTION_DOWN, 1, 100, 100));
        view.dispatchTouchEvent(Touch.event(MotionEvent.ACTION_UP, 1, 100, 100));
        assertTrue(view.getMatrix().isIdentity());
    }

    @Test
    public void draggingAgainstAnEdgeWhileBrowsingFadesIt() {
        DrawingView view = layOut(null);
        view.setDrawingEnabled(false);
        List<String> events = new ArrayList<>();
        view.setOnDrawingStateListener(new RecordingListener(events));
        view.dispatchTouchEvent(Touch.event(MotionEvent.ACTION_DOWN, 1, 100, 150));
        // One finger drags right in 30 px steps to x = 250; the surface cannot move at scale 1, so
        // the overdrag is reported as left-edge fade distances.
        for (int i = 1; i <= 5; i++) {
            view.dispatchTouchEvent(Touch.event(MotionEvent.ACTION_MOVE, 1, 100 + 30 * i, 150));
        }
        assertTrue(events.contains("left 10"));
        assertTrue(events.contains("left 40"));
        view.dispatchTouchEvent(Touch.event(MotionEvent.ACTION_UP, 1, 250, 150));
        assertTrue(events.contains("end"));
        // lifting the finger fades the edge out
        Touch.idle(200);
        // The last event after lifting must be a fade distance of 0, reached by delayed work run
        // in the 200 ms idle.
        assertEquals("left 0", events.get(events.size() - 1));

        events.clear();
        view.dispatchTouchEvent(Touch.event(MotionEvent.ACTION_DOWN, 1, 200, 150));
        for (int i = 1; i <= 3; i++) {
            // A leftward drag of 90 px reports on the right edge instead.
            view.dispatchTouchEvent(Touch.event(MotionEvent.ACTION_MOVE, 1, 200 - 30 * i, 150));
        }
        assertTrue(events.contains("right 20"));
    }

    @Test
    public void layerModeAddsAnImageLayerThatDragsAndZooms() throws Exception {
        DrawingView view = layOut(null);
        view.setLayerEnabled(true);
        // The image is 200 x 100, so its ratio of 2 sets the layer's height from its width.
        File image = writeImage(new File(activity.getCacheDir(), "layer.png"), 200, 100, Color.GREEN);
        view.addImage(Uri.fromFile(image));
        List<DrawingLayerViewProtocol> layers = view.getLayerViews();
        assertEquals(1, layers.size());
        View layer = (View) layers.get(0);
        // the middle half of the view, as high as the image's ratio wants: 150 x 75, centred
        Touch.idle(100);
        // Traced: width 300 / 2 = 150, height 150 / 2 = 75, x = (300 - 150) / 2 = 75, y = (300 -
        // 75) / 2 = 112.5.
        assertEquals(75, layer.getTranslationX(), 0.5f);
        assertEquals(112.5f, layer.getTranslationY(), 0.5f);
        assertEquals(150, layer.getWidth());
        assertEquals(75, layer.getHeight());
        // The image is decoded asynchronously, so the test waits until its green shows at the
        // centre.
        Touch.await(() -> Touch.pixel(view, 150, 150) == Color.GREEN);

        // the frame follows the moves: the last one is 20 right and 10 down of the touch
        Touch.stroke(view, 150, 150, 160, 155, 170, 160, 180, 170);
        Touch.idle(100);
        // The last move at (170, 160) is 20 right and 10 down of the down point; the up at (180,
        // 170) adds nothing, giving 75 + 20 and 112.5 + 10.
        assertEquals(95, layer.getTranslationX(), 0.5f);
        assertEquals(122.5f, layer.getTranslationY(), 0.5f);

        view.onKeyDown(KeyEvent.KEYCODE_ZOOM_IN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ZOOM_IN));
        view.onKeyDown(KeyEvent.KEYCODE_ZOOM_IN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ZOOM_IN));
        assertEquals(1.05f, layer.getScaleX(), 0.001f);

        // undo takes the zoom back, then the drag
        view.undo();
        // The layer view is fetched again after each undo, so the checks read whatever view the
        // list holds now, not the one held from before.
        layer = (View) view.getLayerViews().get(0);
        Touch.idle(100);
        assertEquals(1.0f, layer.getScaleX(), 0.001f);
        assertEquals(95, layer.getTranslationX(), 0.5f);
        view.undo();
        layer = (View) view.getLayerViews().get(0);
        assertEquals(75, layer.getTranslationX(), 0.5f);
    }

    @Test
    public void backgroundImageLoadsAndRotateFitsIt() throws Exception {
        DrawingView view = layOut(null);
        File image = writeImage(new File(activity.getCacheDir(), "bg.png"), 300, 100, Color.YELLOW);
        view.setImageURI(Uri.fromFile(image));
        // The background image is read from the view's first child, and its drawable appears only
        // after an asynchronous load.
        ImageView imageView = (ImageView) view.getChildAt(0);
        Touch.await(() -> imageView.getDrawable() != null);
        assertEquals(Color.YELLOW, Touch.pixel(view, 150, 150));
        // A 300 x 100 image fills the width of the square view; turned, it is 300 high and still
        // fits, which is why the scale stays 1.
        view.rotate(90);
        assertEquals(90f, imageView.getRotation(), 0);
        // view ratio 1, image ratio 3: the scale is 1/1
        assertEquals(1.0f, imageView.getScaleX(), 0.001f);
        view.setImageURI(Uri.fromFile(writeImage(new File(activity.getCacheDir(), "tall.png"), 100, 300, Color.YELLOW)));
        // Loading a new image is expected to reset the rotation to 0; the wait also makes sure the
        // tall drawable replaced the wide one.
        Touch.await(() -> imageView.getRotation() == 0 && imageView.getDrawable() != null && imageView.getDrawable().getIntrinsicHeight() > imageView.getDrawable().getIntrinsicWidth());
        view.rotate(-90);
        // turned, the tall image fits the square view as it is: the scale is 1
        assertEquals(1.0f, imageView.getScaleX(), 0.001f);
    }

    @Test
    public void screenshotWritesJpegOrPngAndCallsBack() throws Exception {
        DrawingView view = layOut(null);
        Touch.stroke(view, 50, 150, 100, 150, 150, 150, 200, 150);
        List<File> written = new ArrayList<>();
        // Failure adds null, so each screenshot grows the list by one either way and the waits
        // end; the later non-null check tells success from failure.
        ScreenshotCallback callback = new ScreenshotCallback() {
            @Override
            public void onScreenshotSuccessful(File file) {
                written.add(file);
            }

            @Override
            public void onScreenshotFailure() {
                written.add(null);
            }
        };
        // With no file given the view chooses the file; quality 80 is passed and the name must end
        // in .jpg.
        view.screenshot(80, callback);
        Touch.await(() -> written.size() == 1);
        File jpeg = written.get(0);
        assertTrue(jpeg.getName().endsWith(".jpg"));
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the header is decoded, giving MIME type and width without loading pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(new FileInputStream(jpeg), null, options);
        assertEquals("image/jpeg", options.outMimeType);
        assertEquals(SIZE, options.outWidth);

        File png = new File(activity.getCacheDir(), "shots/drawing.png");
        view.screenshot(png, 80, callback);
        Touch.await(() -> written.size() == 2);
        Bitmap shot = BitmapFactory.decodeStream(new FileInputStream(png));
        // The PNG is lossless, so the stroke's red at the centre can be compared exactly.
        assertEquals(Color.RED, shot.getPixel(150, 150));
        assertNotEquals(null, written.get(1));
    }

    /**
     * onTransform and onStepChanged record nothing, so the list holds only begin, end, edge-fade,
     * created, over and cancelled entries; fade entries carry their distance so tests can match
     * exact values.
     */
    static class RecordingListener implements OnDrawingStateListener {
        private final List<String> events;

        RecordingListener(List<String> events) {
            this.events = events;
        }

        @Override
        public void onTouchBegin() {
            events.add("begin");
        }

        @Override
        public void onFadeLeftEdge(int distance) {
            events.add("left " + distance);
        }

        @Override
        public void onFadeRightEdge(int distance) {
            events.add("right " + distance);
        }

        @Override
        public void onTransform(Matrix matrix) {
        }

        @Override
        public void onStepCreated(DrawingStep step) {
            events.add("created");
        }

        @Override
        public void onStepChanged(DrawingStep step) {
        }

        @Override
        public void onStepOver(DrawingStep step) {
            events.add("over");
        }

        @Override
        public void onStepCancelled(DrawingStep step) {
            events.add("cancelled");
        }

        @Override
        public void onTouchEnd() {
            events.add("end");
        }
    }
}
