/*
 * Keeps, in call order, a History entry for each pen stroke, erasure, undo, redo and clear the
 * caller reports. Each entry is stamped in milliseconds relative to the recorder's creation.
 * saveTrack derives the duration and the first timestamp from that list. It then writes the
 * entries as either JSON or a big-endian binary stream, with coordinates divided by the view size
 * passed in. The recorder is Serializable so it can travel in the view's saved state.
 */
package com.rentevio.drawing;

import android.os.SystemClock;

import com.rentevio.drawing.brush.Brush;
import com.rentevio.drawing.brush.ImageBrush;
import com.rentevio.drawing.model.DrawingData;
import com.rentevio.drawing.model.DrawingPoint;
import com.rentevio.drawing.model.DrawingStep;
import com.rentevio.drawing.util.Helper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * 画板录制器：记录 DrawingView 交给它的每个动作和时间，保存成 DrawingPlayer 回放的轨迹。
 * Times are milliseconds since the recorder was made for its data.
 */
class DrawingRecorder implements Serializable {
    /**
     * Start of the compact binary track, followed by its version.
     */
    private static final int MAGIC = 0x4454524b;// "DTRK"
    private static final int VERSION = 1;

    /**
     * Same uptime clock as DrawingPoint.time, so point times can be subtracted from it directly.
     */
    private final long startTime;
    /**
     * Entries hold the steps by reference.
     */
    private final List<History> histories = new ArrayList<>();

    DrawingRecorder(DrawingData data) {
        // A fresh recorder comes with fresh data; the track starts now.
        startTime = SystemClock.uptimeMillis();
    }

    /**
     * Only pen strokes are recorded; image and layer steps have no place in a track.
     */
    void draw(DrawingStep step) {
        // The step is kept by reference, so points added to its path after this call still reach
        // the saved track.
        if (step.getStepType() == DrawingStep.StepType.Draw && !(step.getBrush() instanceof ImageBrush)) {
            add(History.Action.Draw, step);
        }
    }

    void erase(DrawingStep step) {
        // Any step type and brush is recorded here, but its path must already hold at least one
        // point, because add reads the first one.
        add(History.Action.Erase, step);
    }

    void undo() {
        add(History.Action.Undo, null);
    }

    void redo() {
        add(History.Action.Redo, null);
    }

    void clear() {
        add(History.Action.Clear, null);
    }

    private void add(History.Action action, DrawingStep step) {
        // A stroke is dated by its first point, not by when it was reported. For example, a
        // recorder made at uptime 10000 and a first point at 12500 give pts 2500. Other actions
        // use the current time.
        long time = step != null ? step.getDrawingPath().getPoints().get(0).time : SystemClock.uptimeMillis();
        histories.add(new History(action, time - startTime, step));
    }

    /**
     * Finds the latest moment in the track: the largest of every entry's pts and every step's last
     * point time. An empty list gives 0.
     */
    private long getDuration() {
        long duration = 0;
        for (History history : histories) {
            duration = Math.max(duration, history.pts);
            if (history.step != null) {
                List<DrawingPoint> points = history.step.getDrawingPath().getPoints();
                // For example, a stroke at pts 100 whose last point falls 900 ms after start,
                // followed by an Undo at 700, gives a duration of 900.
                duration = Math.max(duration, points.get(points.size() - 1).time - startTime);
            }
        }
        return duration;
    }

    private long getStartPTS() {
        // This is the delay before the first recorded action, or 0 when nothing was recorded.
        return histories.isEmpty() ? 0 : histories.get(0).pts;
    }

    /**
     * Sizes are fractions of the height, x of the width and y of the height.
     *
     * @return whether the file was written
     */
    boolean saveTrack(File file, int width, int height, int bgColor, String imageUri, boolean isBinFormat) {
        byte[] data;
        try {
            if (isBinFormat) {
                data = getCompactTrackData(width, height, bgColor, imageUri);
            } else {
                data = toJson(width, height, bgColor, imageUri).toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        File parent = file.getParentFile();
        // data is null only when binary writing failed. A file path with no parent directory skips
        // the directory check.
        if (data == null || (parent != null && !(parent.exists() || parent.mkdirs()))) return false;
        // An existing file is overwritten.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private JSONObject toJson(int width, int height, int bgColor, String imageUri) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("duration", getDuration());
        json.put("startPTS", getStartPTS());
        json.put("background", Helper.colorString(bgColor));
        // If imageUri is null, org.json's put drops the key rather than storing null.
        json.put("image", imageUri);
        JSONArray steps = new JSONArray();
        for (History history : histories) {
            JSONObject step = new JSONObject();
            // The action is stored by enum name, for example "Undo"; Undo, Redo and Clear entries
            // carry nothing more.
            step.put("action", history.action.name());
            step.put("pts", history.pts);
            if (history.step != null) {
                Brush brush = history.step.getBrush();
                // The size is a float fraction of the height. For example, a 12 px brush on a 1200
                // px tall view gives 0.01.
                step.put("size", brush.getSize() / height);
                step.put("color", Helper.colorString(brush.getColor()));
                JSONArray points = new JSONArray();
                for (DrawingPoint p : history.step.getDrawingPath().getPoints()) {
                    JSONObject point = new JSONObject();
                    // Point (540, 960) on a 1080 by 1920 view becomes x 0.5, y 0.5.
                    point.put("x", p.x / width);
                    point.put("y", p.y / height);
                    point.put("pts", p.time - startTime);
                    points.put(point);
                }
                step.put("points", points);
            }
            steps.put(step);
        }
        json.put("steps", steps);
        return json;
    }

    /**
     * The same track in big-endian binary: magic, version, width, height, background, image URI,
     * duration, startPTS, the step count, then each step as action ordinal and pts, and for draw
     * and erase the size fraction, colour, point count and each point's x, y fractions and pts.
     */
    byte[] getCompactTrackData(int width, int height, int bgColor, String imageUri) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeInt(MAGIC);
            out.writeInt(VERSION);
            out.writeInt(width);
            out.writeInt(height);
            out.writeInt(bgColor);
            // writeUTF writes a two-byte length followed by modified UTF-8, so imageUri must be
            // non-null here, unlike on the JSON path.
            out.writeUTF(imageUri);
            out.writeLong(getDuration());
            out.writeLong(getStartPTS());
            out.writeInt(histories.size());
            for (History history : histories) {
                // Action ordinals (Draw 0 through Clear 4) are the binary codes. Reordering or
                // inserting constants in History.Action changes what saved tracks mean.
                out.writeByte(history.action.ordinal());
                out.writeLong(history.pts);
                // Only Draw and Erase entries carry step fields, so a reader decides from the
                // action code whether the size, colour and points follow.
                if (history.step != null) {
                    Brush brush = history.step.getBrush();
                    out.writeFloat(brush.getSize() / height);
                    out.writeInt(brush.getColor());
                    List<DrawingPoint> points = history.step.getDrawingPath().getPoints();
                    out.writeInt(points.size());
                    for (DrawingPoint p : points) {
                        out.writeFloat(p.x / width);
                        out.writeFloat(p.y / height);
                        out.writeLong(p.time - startTime);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            // saveTrack treats null as a failed save.
            return null;
        }
        return bytes.toByteArray();
    }
}
