package com.rentevio.drawing.model;

import android.graphics.Path;
import android.graphics.RectF;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 绘制路径
 */
public class DrawingPath implements Serializable {
    private final List<DrawingPoint> points = new ArrayList<>();
    private boolean smooth = true;

    public void addPoint(float x, float y) {
        points.add(new DrawingPoint(x, y));
    }

    public List<DrawingPoint> getPoints() {
        return points;
    }

    public void setSmooth(boolean smooth) {
        this.smooth = smooth;
    }

    /**
     * A smooth path runs through the midpoints with quadratic curves; otherwise straight lines
     * join the points. A single point gives a zero-length line, which a round cap shows as a dot.
     */
    public Path toPath() {
        Path path = new Path();
        if (points.isEmpty()) return path;
        DrawingPoint first = points.get(0);
        path.moveTo(first.x, first.y);
        DrawingPoint last = first;
        for (int i = 1; i < points.size(); i++) {
            DrawingPoint p = points.get(i);
            if (smooth) path.quadTo(last.x, last.y, (last.x + p.x) / 2, (last.y + p.y) / 2);
            else path.lineTo(p.x, p.y);
            last = p;
        }
        path.lineTo(last.x, last.y);
        return path;
    }

    public RectF getBounds() {
        RectF bounds = new RectF();
        for (int i = 0; i < points.size(); i++) {
            DrawingPoint p = points.get(i);
            if (i == 0) bounds.set(p.x, p.y, p.x, p.y);
            else bounds.union(p.x, p.y);
        }
        return bounds;
    }
}
