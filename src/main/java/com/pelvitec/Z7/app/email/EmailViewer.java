package com.pelvitec.Z7.app.email;

/**
 * The message viewer. A position dialog names a row of the folder's message cursor; either choice
 * shows the message on that row, sliding in from the newer side (first) or the older side
 * (second).
 */
public class EmailViewer extends EmailViewerBase {

    void applyFirstPosition(int position) {
        // moveToMessage(true) steps one row back, so it starts from the row after position.
        messageCursor.moveToPosition(position + 1);
        moveToMessage(true);
    }

    void applySecondPosition(int position) {
        messageCursor.moveToPosition(position - 1);
        moveToMessage(false);
    }
}
