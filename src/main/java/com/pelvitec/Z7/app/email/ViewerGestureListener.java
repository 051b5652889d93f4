/*
 * Turns horizontal flings on the email viewer into moves to the adjacent message. onFling accepts
 * a gesture only when it is long, mostly horizontal and fast. Scrolls and single taps are only
 * logged, and return false so they stay unconsumed.
 */
package com.pelvitec.Z7.app.email;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.pelvitec.Z7.logging.Z7Logger;

import java.util.logging.Level;

class ViewerGestureListener extends GestureDetector.SimpleOnGestureListener {
    final EmailViewerBase viewer;

    ViewerGestureListener(EmailViewerBase viewer) {
        this.viewer = viewer;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float vX, float vY) {
        int xPos1 = (int) e1.getX();
        int xPos2 = (int) e2.getX();
        int diffX = Math.abs(xPos2 - xPos1);
        int yPos1 = (int) e1.getY();
        int yPos2 = (int) e2.getY();
        int diffY = Math.abs(yPos2 - yPos1);
        boolean result = false;

        // The thresholds are in pixels and pixels per second: at least 300 across, more across
        // than down, and a horizontal speed of at least 1000. Example: 400 across and 50 down at
        // -1500 is accepted and moves with false; 250 across is rejected whatever the speed.
        if ((diffX < 300) || (diffX < diffY) || (Math.abs(vX) < 1000)) {
            if (Z7Logger.isLoggable(Level.FINEST)) {
                Z7Logger.log(Level.FINEST, "EmailViewerBase", "Fling too small ");
            }
        } else {
            // When the cursor exists, it is requeried and the message rechecked before moving.
            if (viewer.messageCursor != null) {
                viewer.messageCursor.requery();
                viewer.isMessageInCursor();
            }
            viewer.moveToMessage(vX > 0.0f);
            // Returning true marks the fling as consumed.
            result = true;
        }
        return result;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float v, float v1) {
        if (Z7Logger.isLoggable(Level.FINEST)) {
            Z7Logger.log(Level.FINEST, "EmailViewerBase", "onScroll");
        }
        return false;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        if (Z7Logger.isLoggable(Level.FINEST)) {
            Z7Logger.log(Level.FINEST, "EmailViewerBase", "onSingleTapUp");
        }
        return false;
    }
}
