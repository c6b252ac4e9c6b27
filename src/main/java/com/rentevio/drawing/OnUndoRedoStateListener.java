/*
 * Tells the listener which of undo and redo the given view can currently perform.
 */
package com.rentevio.drawing;

/**
 * 撤销/重做状态侦听器
 */
public interface OnUndoRedoStateListener {
    void onUndoRedoStateChange(DrawingView drawingView, boolean canUndo, boolean canRedo);
}
