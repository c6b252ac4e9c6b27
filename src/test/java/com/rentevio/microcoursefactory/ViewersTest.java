/*
 * Tests the PDF viewer, the video player and the document reader screens. host() places a fragment
 * with its arguments in a plain FragmentActivity, and slide() moves a SeekBar with synthetic
 * touches at a fraction of its track. Under Robolectric no real media is prepared, so the player
 * tests call ShadowVideoView's prepared, completion and error listeners by hand and read the video
 * state back from the shadow. The PDF tests write a real three-page file first, and the reader
 * test needs its document to exist before a reader view is added.
 */
package com.rentevio.microcoursefactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.rentevio.drawing.Touch;
import com.tencent.smtt.sdk.TbsReaderView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ViewersTest {

    private final File cache = RuntimeEnvironment.getApplication().getCacheDir();

    /**
     * Arguments are set before the fragment is added, and commitNow runs the transaction at once,
     * so the fragment's views exist when this returns.
     */
    private static ActivityController<FragmentActivity> host(Fragment fragment, Bundle args) {
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        fragment.setArguments(args);
        controller.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        Touch.idle(100);
        return controller;
    }

    /**
     * A tap on the slider at a fraction of its width, as a user moves it.
     */
    private static void slide(SeekBar slider, float fraction) {
        // The touch lands inside the padded track: with 10 px padding on each side and a width of
        // 220, fraction 0.5 gives x = 10 + 0.5 × 200 = 110.
        float x = slider.getPaddingLeft() + fraction * (slider.getWidth() - slider.getPaddingLeft() - slider.getPaddingRight());
        float y = slider.getHeight() / 2f;
        // Down, move and up all land on the same point, as a tap would.
        slider.dispatchTouchEvent(Touch.event(MotionEvent.ACTION_DOWN, 1, x, y));
        slider.dispatchTouchEvent(Touch.event(MotionEvent.ACTION_MOVE, 1, x, y));
        slider.dispatchTouchEvent(Touch.event(MotionEvent.ACTION_UP, 1, x, y));
    }

    @Test
    public void pdfViewerShowsPagesJumpsAndReopensAtTheSavedPage() throws Exception {
        Uri pdf = Uri.fromFile(Pdf.write(new File(cache, "docs/three.pdf"), 3));
        Bundle args = new Bundle();
        args.putParcelable(PDFViewerFragment.DATA_URI, pdf);
        ActivityController<FragmentActivity> controller = host(new PDFViewerFragment(), args);
        TextView pageNumber = controller.get().findViewById(R.id.pageNumber);
        SeekBar slider = controller.get().findViewById(R.id.pageSlider);
        assertEquals("1 / 3", pageNumber.getText().toString());
        // With three pages the slider's maximum is 3, the page count itself.
        assertEquals(3, slider.getMax());
        assertTrue(((android.widget.ImageView) controller.get().findViewById(R.id.pdfView)).getDrawable() != null);

        // The far end of the slider shows page 3 and its middle page 2.
        slide(slider, 1.0f);
        assertEquals("3 / 3", pageNumber.getText().toString());
        slide(slider, 0.5f);
        assertEquals("2 / 3", pageNumber.getText().toString());
        // Pausing lets the viewer save its page, and a new fragment with the same arguments
        // reopens on it.
        controller.pause();

        ActivityController<FragmentActivity> again = host(new PDFViewerFragment(), args);
        assertEquals("2 / 3", ((TextView) again.get().findViewById(R.id.pageNumber)).getText().toString());
    }

    @Test
    public void pdfViewerLeavesOtherSchemesEmpty() {
        Bundle args = new Bundle();
        args.putParcelable(PDFViewerFragment.DATA_URI, Uri.parse("http://example.com/a.pdf"));
        ActivityController<FragmentActivity> controller = host(new PDFViewerFragment(), args);
        // A URI that is not a file URI leaves the page label empty.
        assertEquals("", ((TextView) controller.get().findViewById(R.id.pageNumber)).getText().toString());
    }

    @Test
    public void playerActivityPlaysAVideoWithItsControllerAndClosesOnCompletion() {
        Uri uri = Uri.fromFile(new File(cache, "lesson.mp4"));
        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class,
                new Intent().setDataAndType(uri, "video/mp4")).setup();
        Touch.idle(100);
        PlayerActivity activity = controller.get();
        VideoView videoView = activity.findViewById(R.id.videoView);
        ShadowVideoView video = shadowOf(videoView);
        assertEquals(uri.toString(), video.getVideoURIString());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

        // 65_000 ms becomes the seek bar's maximum and is shown as 01:05, one minute and five
        // seconds.
        video.setDuration(65_000);
        video.getOnPreparedListener().onPrepared(null);
        SeekBar seekBar = activity.findViewById(R.id.seekBar);
        assertEquals(65_000, seekBar.getMax());
        assertEquals("01:05", ((TextView) activity.findViewById(R.id.duration)).getText().toString());

        View controls = activity.findViewById(R.id.controller);
        // The controls stay hidden until the video view is touched.
        assertEquals(View.GONE, controls.getVisibility());
        videoView.dispatchTouchEvent(Touch.event(MotionEvent.ACTION_DOWN, 1, 10, 10));
        Touch.idle(100);
        assertEquals(View.VISIBLE, controls.getVisibility());

        activity.findViewById(R.id.playback).performClick();
        // Prepare started playback, so this click pauses it.
        assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());
        slide(seekBar, 0.5f);
        Touch.idle(300);
        // After the seek settles, the playback position equals the seek bar's progress and the
        // time label shows that position.
        assertEquals(seekBar.getProgress(), videoView.getCurrentPosition());
        assertEquals(com.rentevio.common.utils.Util.generateTime(seekBar.getProgress()), ((TextView) activity.findViewById(R.id.time)).getText().toString());
        // a user pause stays paused after the seek
        assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());

        // a recreated activity keeps the position and the user's pause
        int position = videoView.getCurrentPosition();
        controller.recreate();
        activity = controller.get();
        videoView = activity.findViewById(R.id.videoView);
        video = shadowOf(videoView);
        // The recreated activity has a new VideoView, and it is prepared again before its restored
        // position is checked.
        video.getOnPreparedListener().onPrepared(null);
        assertEquals(position, videoView.getCurrentPosition());
        assertFalse(videoView.isPlaying());
        activity.findViewById(R.id.playback).performClick();
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

        // Playback reaching its end finishes the activity.
        video.getOnCompletionListener().onCompletion(null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anErrorResetsThePlayer() {
        Uri uri = Uri.fromFile(new File(cache, "broken.mp4"));
        PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class, new Intent().setData(uri)).setup().get();
        ShadowVideoView video = shadowOf((VideoView) activity.findViewById(R.id.videoView));
        video.getOnPreparedListener().onPrepared(null);
        // The error listener handles unknown and server-died errors, returning true, but leaves
        // I/O errors to the platform by returning false.
        assertTrue(video.getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0));
        assertTrue(video.getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0));
        assertFalse(video.getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_IO, 0));
        // The first click plays and the second one pauses.
        activity.findViewById(R.id.playback).performClick();
        activity.findViewById(R.id.playback).performClick();
        // not prepared any more: play sets the URI again before starting
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        assertEquals(uri.toString(), video.getVideoURIString());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void readerHandsTheDocumentToTbsReaderView() throws Exception {
        File doc = new File(cache, "report.docx");
        // The document must exist on disk; the missing file below gets no reader view.
        doc.createNewFile();
        Bundle args = new Bundle();
        args.putSerializable(ReaderFragment.ARG_FILE, doc);
        ReaderFragment fragment = new ReaderFragment();
        ActivityController<FragmentActivity> controller = host(fragment, args);
        RelativeLayout layout = controller.get().findViewById(R.id.tbsViewLayout);
        assertEquals(1, layout.getChildCount());
        assertTrue(layout.getChildAt(0) instanceof TbsReaderView);
        // Without the X5 core, which the device downloads from its maker, preOpen refuses the type.
        assertEquals(doc.getAbsolutePath(), ShadowLog.getLogsForTag("打开失败").get(0).msg);

        controller.get().getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
        // Removing the fragment also removes the reader view from the layout.
        assertEquals(0, layout.getChildCount());

        Bundle missing = new Bundle();
        missing.putSerializable(ReaderFragment.ARG_FILE, new File(cache, "missing.docx"));
        ActivityController<FragmentActivity> none = host(new ReaderFragment(), missing);
        assertEquals(0, ((RelativeLayout) none.get().findViewById(R.id.tbsViewLayout)).getChildCount());
    }
}
