/*
 * Handles key-down events for the message field. DPAD center activates input. Enter inserts a
 * newline when Alt is held or ChatView is in compose mode, otherwise falling through to default
 * handling.
 */
package com.pelvitec.Z7.app.im;

import android.view.KeyEvent;
import android.view.View;

/**
 * Key listener for the text message input field in the view.
 */
class ChatViewKeyListener implements android.view.View.OnKeyListener {

	final ChatView chatView;

    ChatViewKeyListener(ChatView chatView) {
        this.chatView = chatView;
    }

    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch(keyCode) {
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    chatView.activateInput();
                    return true;
                case KeyEvent.KEYCODE_ENTER:
                    boolean altPressed = event.isAltPressed();
                    if (altPressed || chatView.isComposeMode()) {
                        chatView.insertText("\n");
                        return true;
                    }
                    break;
                case KeyEvent.KEYCODE_DEL:
                    int lineCount = chatView.messageInput.getLineCount();
                    int selectionStart = chatView.messageInput.getSelectionStart();

                    // In compose mode, the field is cleared when it holds one line and the cursor
                    // sits past the second character. The method still returns false, so the
                    // field's normal delete runs afterwards.
                    if (chatView.isComposeMode() && lineCount == 1 && selectionStart > 1) {
                        chatView.messageInput.setText("");
                    }

                    break;
            }
        }

        return false;
    }
    
    

}
