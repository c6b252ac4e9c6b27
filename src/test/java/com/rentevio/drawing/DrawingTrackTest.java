/*
 * Robolectric tests of drawing tracks. Strokes, erases, undos and clears on a DrawingView are
 * recorded as timed steps, saved as JSON or as a compact binary, and replayed by
 * DrawingPlayerActivity with a seek bar. Drawing state survives activity recreation when
 * auto_save_state is on. The tests drive the view through Touch's stroke, idle, await and pixel
 * calls. They check step names, fractional sizes and coordinates, timestamps, replayed pixels,
 * error toasts, restored brush and layer state, and that a resize rebuilds the layer views.
 */
package com.rentevio.drawing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.rentevio.drawing.brush.PenBrush;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DrawingTrackTest {

    /**
     * Lays out one DrawingView with an id, as an app does, with auto_save_state from the intent.
     */
    public static class Host extends Activity {
        DrawingView drawingView;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // auto_save_state is read from the "save" extra, so one Host class serves both the
            // tests with saved state and those without.
            AttributeSet attrs = Robolectric.buildAttributeSet()
                    .addAttribute(R.attr.auto_save_state, String.valueOf(getIntent().getBooleanExtra("save", false))).build();
            drawingView = new DrawingView(this, attrs);
            // Android saves and restores view state only for views with an id, and the player
            // looks the view up by this same id.
            drawingView.setId(R.id.drawingView);
            // A fixed 300x300 size keeps the stored fractions easy to check: a 5 px brush is
            // stored as 5/300, and x=30 as 0.1.
            setContentView(drawingView, new ViewGroup.LayoutParams(300, 300));
        }
    }

    private static Host host(boolean autoSave) {
        Host host = Robolectric.buildActivity(Host.class, new Intent().putExtra("save", autoSave)).setup().get();
        // Idling lets the layout pass give the view its 300x300 size before any stroke is fed.
        Touch.idle(200);
        return host;
    }

    private static DrawingPlayerActivity play(File track) {
        // The player reads the track from the intent's data Uri.
        Intent intent = new Intent().setData(Uri.fromFile(track));
        DrawingPlayerActivity activity = Robolectric.buildActivity(DrawingPlayerActivity.class, intent).setup().get();
        Touch.idle(10);
        return activity;
    }

    /**
     * Lets the player's clock run until the bar is full.
     */
    private static void playToTheEnd(SeekBar seekBar) throws InterruptedException {
        // The loop keeps stepping while the max is still 0, because the track is not loaded yet,
        // or while progress is below the max, up to 400 rounds. The short real sleep lets the
        // player thread move forward between idles.
        for (int i = 0; i < 400 && (seekBar.getMax() == 0 || seekBar.getProgress() < seekBar.getMax()); i++) {
            Touch.idle(50);
            Thread.sleep(2);
        }
        // A final idle flushes the last UI updates the player posted.
        Touch.idle(400);
    }

    @Test
    public void aSavedTrackReplaysInDrawingPlayerActivityAndSeeks() throws Exception {
        DrawingView view = host(false).drawingView;
        // Arguments are x,y pairs: a horizontal stroke at y=60 with the default brush, which the
        // compact test below shows is 5 px and red.
        Touch.stroke(view, 30, 60, 100, 60, 170, 60, 240, 60);
        // The idles between steps put time between their timestamps, and the seek further down
        // relies on that spacing.
        Touch.idle(1000);
        Touch.stroke(view, 30, 240, 100, 240, 170, 240, 240, 240);
        Touch.idle(1000);
        // With the eraser brush set, the next stroke is recorded as an Erase step rather than a
        // Draw.
        view.setBrush(new PenBrush(30, Color.RED).setIsEraser(true));
        Touch.stroke(view, 100, 30, 100, 60, 100, 90, 100, 120);
        Touch.idle(1000);
        // Undo and clear are recorded as steps as well, giving six steps: Draw, Draw, Erase, Undo,
        // Clear, Draw.
        view.undo();
        Touch.idle(1000);
        view.clear();
        Touch.idle(1000);
        view.setBrush(new PenBrush(5, Color.RED));
        Touch.stroke(view, 30, 150, 100, 150, 170, 150, 240, 150);
        File track = new File(view.getContext().getCacheDir(), "tracks/track.json");
        // false selects JSON output. The test never creates the tracks folder, so saveTrack must
        // create it.
        assertTrue(view.saveTrack(track, false));

        JSONObject json = new JSONObject(new String(Files.readAllBytes(track.toPath()), StandardCharsets.UTF_8));
        JSONArray steps = json.getJSONArray("steps");
        String[] actions = {"Draw", "Draw", "Erase", "Undo", "Clear", "Draw"};
        for (int i = 0; i < actions.length; i++) {
            assertEquals(actions[i], steps.getJSONObject(i).getString("action"));
        }
        assertEquals(actions.length, steps.length());
        // Sizes and coordinates are stored as fractions of the view size: the 5 px brush on 300 px
        // becomes 5/300, and x=30 becomes 0.1.
        assertEquals(5 / 300.0, steps.getJSONObject(0).getDouble("size"), 1e-6);
        assertEquals(0.1, steps.getJSONObject(0).getJSONArray("points").getJSONObject(0).getDouble("x"), 1e-6);
        long clearPts = steps.getJSONObject(4).getLong("pts");
        // startPTS equals the first step's timestamp. The duration must reach at least one second
        // past the clear, because of the one-second idle after the clear.
        assertEquals(steps.getJSONObject(0).getLong("pts"), json.getLong("startPTS"));
        assertTrue(json.getLong("duration") >= clearPts + 1000);

        DrawingPlayerActivity player = play(track);
        DrawingView replay = player.findViewById(R.id.drawingView);
        SeekBar seekBar = player.findViewById(R.id.seekBar);
        playToTheEnd(seekBar);
        int w = replay.getWidth(), h = replay.getHeight();
        // the player thread sleeps in real time for the steps the clock has already passed
        Touch.await(() -> Touch.pixel(replay, w / 2, h / 2) == Color.RED);
        // When playback is complete, the bar's max equals the track duration and the min and max
        // labels show the same text.
        assertEquals(json.getLong("duration"), seekBar.getMax());
        assertEquals(((TextView) player.findViewById(R.id.max)).getText(), ((TextView) player.findViewById(R.id.min)).getText());
        // (w/3, h/5) is (100,60), on the first stroke, which the clear removed, so it reads 0. The
        // centre (150,150) lies on the red stroke drawn after the clear.
        assertEquals(0, Touch.pixel(replay, w / 3, h / 5));
        // once played, the bar is left full and no longer refreshed
        Touch.idle(400);
        // Progress set back to 0 after the end stays at 0, which shows the player no longer
        // updates the bar.
        seekBar.setProgress(0);
        Touch.idle(400);
        assertEquals(0, seekBar.getProgress());

        // a seek to before the clear shows the first two strokes, the erase undone
        seekBar.setProgress((int) clearPts - 500);
        // The seek takes effect when tracking stops, so the test calls onStopTrackingTouch after
        // setting progress. At 500 ms before the clear, the picture is the two draws with the
        // erase undone.
        player.onStopTrackingTouch(seekBar);
        Touch.await(() -> Touch.pixel(replay, w / 3, h / 5) == Color.RED);
        // (100,240) lies on the second stroke and is red. The centre, drawn only after the clear,
        // is still empty.
        assertEquals(Color.RED, Touch.pixel(replay, w / 3, h * 4 / 5));
        assertEquals(0, Touch.pixel(replay, w / 2, h / 2));
    }

    @Test
    public void theCompactTrackHoldsTheSameSteps() throws Exception {
        DrawingView view = host(false).drawingView;
        // Three points, from (30,60) to (170,60), with the default brush, then undone.
        Touch.stroke(view, 30, 60, 100, 60, 170, 60);
        view.undo();
        // The data is read back in the order it was written: a header int and a 1, the 300x300
        // view size, an int and a UTF string, two longs, then the step count 2 for the Draw and
        // its Undo.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(view.getCompactTrackData()));
        assertEquals(0x4454524b, in.readInt());
        assertEquals(1, in.readInt());
        assertEquals(300, in.readInt());
        assertEquals(300, in.readInt());
        assertEquals(0, in.readInt());
        assertEquals("null", in.readUTF());
        in.readLong();
        in.readLong();
        assertEquals(2, in.readInt());
        // The first step starts with its action ordinal byte and a long timestamp. Then come the
        // brush size as a fraction (5/300), the colour, the point count 3, and the first x, which
        // is 30/300 = 0.1.
        assertEquals(History.Action.Draw.ordinal(), in.readByte());
        in.readLong();
        assertEquals(5 / 300f, in.readFloat(), 1e-6);
        assertEquals(Color.RED, in.readInt());
        assertEquals(3, in.readInt());
        assertEquals(0.1f, in.readFloat(), 1e-6);
        File bin = new File(view.getContext().getCacheDir(), "track.bin");
        assertTrue(view.saveTrack(bin, true));
        // true writes the same compact bytes to the file, so the file length equals the array
        // length.
        assertEquals(view.getCompactTrackData().length, bin.length());
        // A fresh view with nothing drawn on it makes saveTrack return false.
        assertFalse(new DrawingView(view.getContext()).saveTrack(bin, false));
    }

    @Test
    public void aMissingFileReplaysNothingABadOneOrNoSizeIsAnErrorAndAFinishedPlayerStartsAgain() throws Exception {
        File bad = new File(RuntimeEnvironment.getApplication().getCacheDir(), "bad.json");
        try (FileOutputStream out = new FileOutputStream(bad)) {
            out.write("{\"steps\": 5}".getBytes(StandardCharsets.UTF_8));
        }
        // Two inputs are tried: a missing file, and a file whose steps field is not an array. Both
        // leave the max label empty and the centre pixel at 0, but only the bad file shows the
        // error toast.
        for (File file : new File[]{new File(bad.getParent(), "missing.json"), bad}) {
            DrawingPlayerActivity player = play(file);
            DrawingView replay = player.findViewById(R.id.drawingView);
            Touch.idle(500);
            // The real sleep gives the player thread time to finish its attempt before the second
            // idle delivers the results.
            Thread.sleep(50);
            Touch.idle(500);
            assertEquals("", ((TextView) player.findViewById(R.id.max)).getText().toString());
            assertEquals(0, Touch.pixel(replay, replay.getWidth() / 2, replay.getHeight() / 2));
            assertEquals(file == bad ? player.getString(R.string.drawing_player_error) : null, ShadowToast.getTextOfLatestToast());
        }

        File dot = new File(bad.getParent(), "dot.json");
        try (FileOutputStream out = new FileOutputStream(dot)) {
            // A one-step track: a red draw from (0.4,0.5) to (0.6,0.5), which on the 300x300 board
            // crosses the centre at (150,150).
            out.write(("{\"duration\": 10, \"startPTS\": 0, \"background\": \"#00000000\", \"steps\": [{\"action\": \"Draw\", \"pts\": 0,"
                    + " \"size\": 0.05, \"color\": \"#FFFF0000\", \"points\": [{\"x\": 0.4, \"y\": 0.5, \"pts\": 0}, {\"x\": 0.6, \"y\": 0.5, \"pts\": 1}]}]}")
                    .getBytes(StandardCharsets.UTF_8));
        }
        DrawingView board = host(false).drawingView;
        DrawingPlayer finished = new DrawingPlayer(dot).setDrawingView(board);
        // Starting the same player twice checks that a finished player can start again and redraw,
        // with a sleep between the two runs.
        for (int i = 0; i < 2; i++) {
            finished.start();
            Touch.await(() -> Touch.pixel(board, 150, 150) == Color.RED);
            assertEquals(Color.RED, Touch.pixel(board, 150, 150));
            Thread.sleep(100);
        }

        ShadowToast.reset();
        DrawingPlayerActivity activity = play(bad);
        // After the reset, the toast is checked right after start, with no idling in between,
        // using the activity as the state listener.
        new DrawingPlayer(bad).setDrawingView(new DrawingView(activity)).setOnPlayerStateListener(activity).start();
        assertEquals(activity.getString(R.string.drawing_player_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void autoSaveStateKeepsTheDrawingThroughRecreation() throws Exception {
        ActivityController<Host> controller = Robolectric.buildActivity(Host.class, new Intent().putExtra("save", true)).setup();
        Touch.idle(200);
        Touch.stroke(controller.get().drawingView, 30, 60, 100, 60, 170, 60);
        // Mark mode is switched on before recreation, and the restored view's matrix is then
        // checked to be the identity.
        controller.get().drawingView.setMarkeMode(true);
        controller.recreate();
        Touch.idle(300);
        DrawingView restored = controller.get().drawingView;
        // Red at (100,60) after the recreation shows the stroke was kept through auto_save_state.
        assertEquals(Color.RED, Touch.pixel(restored, 100, 60));
        assertTrue(restored.getMatrix().isIdentity());

        // the state also goes through a parcel: brush, image and modes
        restored.setBrush(new PenBrush(9, Color.BLUE));
        restored.setLayerEnabled(true);
        restored.setImageURI(Uri.parse("file:///none.png"));
        // The saved state goes through a real Parcel and is read back with DrawingSavedState's
        // class loader, so each field has to survive parcelling.
        Parcelable state = restored.onSaveInstanceState();
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(state, 0);
        parcel.setDataPosition(0);
        DrawingView fresh = host(true).drawingView;
        fresh.onRestoreInstanceState(parcel.readParcelable(DrawingSavedState.class.getClassLoader()));
        // Brush size, colour, layer mode and image URI all come back on a brand-new view.
        assertEquals(9, fresh.getBrush().getSize(), 0);
        assertEquals(Color.BLUE, fresh.getBrush().getColor());
        assertTrue(fresh.isLayerEnabled());
        assertEquals("file:///none.png", fresh.getImageURI().toString());

        ActivityController<Host> plain = Robolectric.buildActivity(Host.class).setup();
        Touch.idle(200);
        Touch.stroke(plain.get().drawingView, 30, 60, 100, 60, 170, 60);
        plain.recreate();
        Touch.idle(300);
        // Without the extra, auto_save_state is false, and the stroke is gone after recreation.
        assertNotEquals(Color.RED, Touch.pixel(plain.get().drawingView, 100, 60));

        // back from the background without recreation, a resize still rebuilds the layers
        ActivityController<Host> back = Robolectric.buildActivity(Host.class).setup();
        Touch.idle(200);
        DrawingView board = back.get().drawingView;
        board.setLayerEnabled(true);
        board.addImage(Uri.fromFile(DrawingViewTest.writeImage(new File(board.getContext().getCacheDir(), "layer.png"), 20, 20, Color.GREEN)));
        // The first layer view object is kept so its identity can be compared after the resize.
        Object layer = board.getLayerViews().get(0);
        // The activity is stopped and restarted without recreation, so the same activity and view
        // return to resumed.
        back.pause().stop().saveInstanceState(new Bundle()).restart().start().resume();
        // the window is shown again, as a device's window manager does after a restart
        board.dispatchWindowVisibilityChanged(View.VISIBLE);
        board.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        Touch.idle(300);
        // A different object at index 0 shows that the resize rebuilt the layer views.
        assertNotSame(layer, board.getLayerViews().get(0));
    }
}
