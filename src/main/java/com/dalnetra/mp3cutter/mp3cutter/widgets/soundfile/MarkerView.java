/*
 * Forwards touch and key input on a marker to one MarkerListener, which does the moving; the view
 * itself keeps only the key-repeat count. A touch gives down, drag and up calls with screen x;
 * arrow keys give repeated move calls with growing steps, closed by a move-end call on key up;
 * centre or enter give a tap. The listener must be set before any input arrives, since every path
 * calls it without a check.
 */
package com.dalnetra.mp3cutter.mp3cutter.widgets.soundfile;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * A selection marker. Touches are reported with their screen x, because the marker itself moves
 * while it is dragged. The left and right keys move it by a step that grows while the key is held.
 */
public class MarkerView extends ImageView {

    public interface MarkerListener {
        void onMarkerTouchDown(MarkerView marker, float pixel);

        void onMarkerDrag(MarkerView marker, float pixel);

        void onMarkerTouchUp(MarkerView marker);

        void onMarkerMoveBack(MarkerView marker, int pixelTimes);

        void onMarkerMoveForward(MarkerView marker, int pixelTimes);

        void onMarkerTap(MarkerView marker);

        void onMarkerMoveEnd(MarkerView marker);
    }

    private MarkerListener listener;
    // Key presses since the move key went down: 1 px for the first five, then 1 px more every five.
    private int keyMoves;

    public MarkerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(MarkerListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Taking focus on touch lets the arrow keys that follow move this marker.
                requestFocus();
                listener.onMarkerTouchDown(this, event.getRawX());
                break;
            case MotionEvent.ACTION_MOVE:
                listener.onMarkerDrag(this, event.getRawX());
                break;
            case MotionEvent.ACTION_UP:
                listener.onMarkerTouchUp(this);
                break;
        }
        // Returning true for every event keeps the rest of the gesture coming to this view.
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                // Held keys repeat onKeyDown, so the twelfth call, with keyMoves 11, moves 1 + 11
                // / 5 = 3 pixels. The count is shared by both directions.
                listener.onMarkerMoveBack(this, 1 + keyMoves++ / 5);
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                listener.onMarkerMoveForward(this, 1 + keyMoves++ / 5);
                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                listener.onMarkerTap(this);
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            // Releasing either arrow sets the next press back to a 1-pixel step.
            keyMoves = 0;
            listener.onMarkerMoveEnd(this);
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }
}
