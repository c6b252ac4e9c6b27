/*
 * Drives the record screen through clicks and touches on Robolectric: the brush marker,
 * screenshots to a snapshot folder or to Pictures, opening a file picked in the host's chooser
 * according to its type, the camera fallback, and paging in the photo viewer. Every helper works
 * on the activity field that start sets. choose answers the chooser the resources button opens,
 * content reads the fragment in the viewer slot, and scanned reads the media-scan broadcast.
 * Touch.idle and Touch.await let posted work and animations run before the assertions.
 */
package com.rentevio.microcoursefactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.rentevio.drawing.DrawingView;
import com.rentevio.drawing.DrawingViewTest;
import com.rentevio.drawing.Touch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecordScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;

    /**
     * The activity is kept in a field for the helpers below. start(null) puts a null Arguments
     * extra into the intent.
     */
    private MainActivity start(Arguments arguments) {
        activity = MainActivityTest.start(new Intent().putExtra("arguments", arguments));
        return activity;
    }

    /**
     * A host package together with a chooser class name makes the resources button start that
     * component, as the resources test asserts.
     */
    private void startWithTheHostChooser() {
        Arguments arguments = new Arguments();
        arguments.fromPackage = "com.example.host";
        arguments.fileChooser = "com.example.host.FileChooser";
        start(arguments);
    }

    /**
     * The viewer fragment tagged "content_viewer" in the record fragment's child manager. It is
     * null when nothing is open.
     */
    private Fragment content() {
        Fragment record = activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        return record.getChildFragmentManager().findFragmentByTag("content_viewer");
    }

    /**
     * A solid 60 x 40 image in the given color, written to the given file.
     */
    private static File image(File file, int color) throws IOException {
        return DrawingViewTest.writeImage(file, 60, 40, color);
    }

    /**
     * Returns the data of the first scan-file broadcast sent so far, or null if there is none.
     */
    private Uri scanned() {
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(intent.getAction())) return intent.getData();
        }
        return null;
    }

    /**
     * Picks the file in the host's chooser, which the resources button starts.
     */
    private Intent choose(File file) {
        // Clicking resources starts the chooser, and the activity then receives RESULT_OK with the
        // file in the "uri" extra. The 100 ms idle lets the viewer fragment be added before the
        // caller looks for it.
        activity.findViewById(R.id.resources).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra("uri", Uri.fromFile(file)));
        Touch.idle(100);
        return chooser;
    }

    @Test
    public void brushShowsAMarkerThatDrawsRedAndClosesClearing() {
        start(null);
        View brush = activity.findViewById(R.id.brush);
        DrawingView drawingView = activity.findViewById(R.id.drawingView);
        assertEquals(View.GONE, drawingView.getVisibility());
        brush.performClick();
        Touch.idle(200);
        assertTrue(brush.isActivated());
        assertEquals(View.VISIBLE, drawingView.getVisibility());
        // The brush is 3 dp wide, converted with the display density; at density 1 that is 3
        // pixels.
        assertEquals(3 * app.getResources().getDisplayMetrics().density, drawingView.getBrush().getSize(), 0.001f);
        // The stroke runs along y = 100 from x = 20 to x = 140, so (80,100) lies on it.
        Touch.stroke(drawingView, 20, 100, 60, 100, 100, 100, 140, 100);
        assertEquals(Color.RED, Touch.pixel(drawingView, 80, 100));
        // marker mode: two fingers don't pan
        drawingView.dispatchTouchEvent(Touch.event(MotionEvent.ACTION_DOWN, 1, 50, 200));
        // A second pointer goes down with pointer index 1 shifted into the action, giving 0x105.
        // The moves that follow drag both fingers by 80 px to the right.
        drawingView.dispatchTouchEvent(Touch.event(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 1, 50, 200, 150, 200));
        drawingView.dispatchTouchEvent(Touch.event(MotionEvent.ACTION_MOVE, 1, 90, 200, 190, 200));
        drawingView.dispatchTouchEvent(Touch.event(MotionEvent.ACTION_MOVE, 1, 130, 200, 230, 200));
        drawingView.dispatchTouchEvent(Touch.event(MotionEvent.ACTION_UP, 1, 130, 200));
        assertTrue(drawingView.getMatrix().isIdentity());

        brush.performClick();
        assertFalse(brush.isActivated());
        assertEquals(View.GONE, drawingView.getVisibility());
        brush.performClick();
        // Reopening the brush shows an empty layer. The earlier red stroke was cleared on close,
        // so the pixel reads 0, fully transparent.
        assertEquals(0, Touch.pixel(drawingView, 80, 100));

        // The close button also turns the brush off and hides the drawing layer, without the brush
        // being clicked again.
        activity.findViewById(R.id.close).performClick();
        assertFalse(brush.isActivated());
        assertEquals(View.GONE, drawingView.getVisibility());
    }

    @Test
    public void screenshotSavesTheContentLayerAsJpegScansItAndShowsTheThumbnail() throws Exception {
        Arguments arguments = new Arguments();
        arguments.snapshotDir = new File(app.getCacheDir(), "snapshots");
        start(arguments);
        View contentLayer = activity.findViewById(R.id.contentLayer);
        activity.findViewById(R.id.screenshot).performClick();
        // Exactly one file, with a .jpg name, is written to the snapshot folder.
        File[] shots = arguments.snapshotDir.listFiles();
        assertEquals(1, shots.length);
        assertTrue(shots[0].getName().endsWith(".jpg"));
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // inJustDecodeBounds reads the size and type without decoding the pixels. The saved width
        // must equal the content layer's width.
        BitmapFactory.decodeStream(new FileInputStream(shots[0]), null, options);
        assertEquals("image/jpeg", options.outMimeType);
        assertEquals(contentLayer.getWidth(), options.outWidth);
        // The saved file is also announced with a media-scan broadcast.
        assertEquals(Uri.fromFile(shots[0]), scanned());
        View preview = activity.findViewById(R.id.screenshotPreview);
        android.widget.ImageView thumbnail = activity.findViewById(R.id.image);
        // The thumbnail is set after the click returns, so the test waits for the drawable.
        Touch.await(() -> thumbnail.getDrawable() != null);
        assertNotNull(preview.getAnimation());
        // the animation's end hides the thumbnail again
        Touch.idle(1000);
        // One second of idle time lets the preview animation finish.
        assertEquals(View.GONE, preview.getVisibility());
    }

    @Test
    public void screenshotGoesToPicturesWithoutASnapshotDir() {
        // With no snapshot folder, the shot goes to the public Pictures folder. The scan broadcast
        // tells the test where it landed.
        start(null);
        activity.findViewById(R.id.screenshot).performClick();
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        assertEquals(pictures.getPath(), new File(scanned().getPath()).getParent());
    }

    @Test
    public void resourcesStartsTheHostChooserAndOpensItsResultByType() throws Exception {
        startWithTheHostChooser();

        File folder = new File(app.getCacheDir(), "course");
        // Only the two images are listed, newest first: b.PNG at 2,000,000 ms, then a.jpg at
        // 1,000,000 ms. The text file is left out, and an upper-case extension still counts as an
        // image. The picked a.jpg therefore opens at index 1.
        File older = image(new File(folder, "a.jpg"), Color.BLUE);
        File newer = image(new File(folder, "b.PNG"), Color.GREEN);
        older.setLastModified(1_000_000L);
        newer.setLastModified(2_000_000L);
        new File(folder, "notes.txt").createNewFile();
        Intent chooser = choose(older);
        assertEquals(new ComponentName("com.example.host", "com.example.host.FileChooser"), chooser.getComponent());
        assertTrue(chooser.getBooleanExtra("local_storage", false));
        Fragment photos = content();
        assertTrue(photos instanceof PhotoViewerFragment);
        String[] urls = photos.getArguments().getStringArray("urls");
        assertEquals(2, urls.length);
        assertEquals("file://" + newer.getPath(), urls[0]);
        assertEquals(1, photos.getArguments().getInt("index"));
        choose(older);
        // Picking an image of the same folder again keeps the same viewer fragment instead of
        // making a new one.
        assertSame(photos, content());

        File video = new File(folder, "lesson.MP4");
        video.createNewFile();
        // An .MP4 file, whatever the case of its extension, opens in PlayerFragment, which gets
        // the file's Uri as "data_uri".
        choose(video);
        assertTrue(content() instanceof PlayerFragment);
        assertEquals(Uri.fromFile(video), content().getArguments().getParcelable("data_uri"));

        File pdf = new File(folder, "slides.pdf");
        pdf.createNewFile();
        choose(pdf);
        // A PDF opens in ReaderFragment, which gets the File itself as "file".
        assertTrue(content() instanceof ReaderFragment);
        assertEquals(pdf, content().getArguments().getSerializable("file"));

        activity.findViewById(R.id.close).performClick();
        Touch.idle(100);
        // Closing removes the viewer fragment from the content slot.
        assertEquals(null, content());
    }

    @Test
    public void cameraFallsBackToTheBuiltInCaptureAndShowsThePhoto() throws Exception {
        Arguments arguments = new Arguments();
        arguments.fromPackage = "com.example.host";
        start(arguments);
        // With activity checking on, starting an intent that nothing resolves fails. Registering
        // the camera ResolveInfo lets the capture intent resolve.
        shadowOf(app).checkActivities(true);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);

        activity.findViewById(R.id.camera).performClick();
        Intent capture = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The capture is asked to write to a content Uri. The test writes the photo to the file
        // with the same last path segment under the app's external Pictures folder.
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());
        File photo = new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment());
        image(photo, Color.MAGENTA);

        // The result carries no data, so the activity must use the file it asked for: it scans
        // that file and opens it in the photo viewer.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        Touch.idle(100);
        assertEquals(Uri.fromFile(photo), scanned());
        PhotoViewerFragment viewer = (PhotoViewerFragment) content();
        assertEquals("file://" + photo.getPath(), viewer.getArguments().getStringArray("urls")[0]);
    }

    @Test
    public void photoViewerPagesByADragToTheEdge() throws Exception {
        startWithTheHostChooser();
        File folder = new File(app.getCacheDir(), "wall");
        File[] files = {image(new File(folder, "1.jpg"), Color.RED), image(new File(folder, "2.jpg"), Color.GREEN), image(new File(folder, "3.jpg"), Color.BLUE)};
        // Modification times of 3,000,000, 2,000,000 and 1,000,000 ms put the files newest first
        // as 1.jpg, 2.jpg, 3.jpg. The picked 2.jpg is therefore the middle page.
        for (int i = 0; i < files.length; i++) files[i].setLastModified(3_000_000L - i * 1000_000L);
        choose(files[1]);
        DrawingView view = content().getView().findViewById(R.id.drawingView);
        assertEquals(Uri.fromFile(files[1]).toString(), view.getImageURI().toString());

        List<Integer> steps = java.util.Arrays.asList(40, 80, 120, 160, 200);
        // A drag from x = 20 to x = 220 in 40 px steps reaches the edge and pages back to the
        // newer 1.jpg.
        view.dispatchTouchEvent(Touch.event(MotionEvent.ACTION_DOWN, 1, 20, 200));
        for (int x : steps) view.dispatchTouchEvent(Touch.event(MotionEvent.ACTION_MOVE, 1, 20 + x, 200));
        view.dispatchTouchEvent(Touch.event(MotionEvent.ACTION_UP, 1, 220, 200));
        assertEquals(Uri.fromFile(files[0]).toString(), view.getImageURI().toString());

        // The 300 ms idle lets the page change settle before the next drag starts.
        Touch.idle(300);
        // A drag from x = 200 to x = 0 pages forward again, to 2.jpg.
        view.dispatchTouchEvent(Touch.event(MotionEvent.ACTION_DOWN, 1, 200, 200));
        for (int x : steps) view.dispatchTouchEvent(Touch.event(MotionEvent.ACTION_MOVE, 1, 200 - x, 200));
        view.dispatchTouchEvent(Touch.event(MotionEvent.ACTION_UP, 1, 0, 200));
        assertEquals(Uri.fromFile(files[1]).toString(), view.getImageURI().toString());

        // a view made again gets its own arrows
        Fragment viewer = content();
        ViewGroup layout = viewer.getView().findViewById(R.id.content);
        // The child count of the first view is taken before the detach. After the reattach and a
        // tap, the new view must hold the same number of children, with no arrows missing or added
        // twice.
        int children = layout.getChildCount();
        viewer.getFragmentManager().beginTransaction().detach(viewer).commitNow();
        viewer.getFragmentManager().beginTransaction().attach(viewer).commitNow();
        layout = viewer.getView().findViewById(R.id.content);
        view = viewer.getView().findViewById(R.id.drawingView);
        view.dispatchTouchEvent(Touch.event(MotionEvent.ACTION_DOWN, 1, 100, 200));
        view.dispatchTouchEvent(Touch.event(MotionEvent.ACTION_UP, 1, 100, 200));
        assertEquals(children, layout.getChildCount());
    }
}
