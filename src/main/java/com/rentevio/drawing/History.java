/*
 * Plain record that the recorder keeps in order and serializes along with itself.
 */
package com.rentevio.drawing;

import com.rentevio.drawing.model.DrawingStep;

import java.io.Serializable;

/**
 * 一条操作记录：动作、相对录制开始的时间（毫秒），绘制和擦除还有它们的步骤
 */
class History implements Serializable {

    enum Action {
        /**
         * The ordinal of each constant is its code in the binary track.
         */
        Draw, Erase, Undo, Redo, Clear
    }

    final Action action;
    final long pts;
    final DrawingStep step;

    History(Action action, long pts, DrawingStep step) {
        this.action = action;
        this.pts = pts;
        this.step = step;
    }
}
