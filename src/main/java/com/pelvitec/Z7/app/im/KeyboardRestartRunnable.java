package com.pelvitec.Z7.app.im;

import android.view.inputmethod.InputMethodManager;

/**
 * Force the input method to show and then cleanup the UI.
 */
class KeyboardRestartRunnable implements Runnable{
	
	final ChatView chatView;
	final InputMethodManager inputMethodManager; 

    KeyboardRestartRunnable(ChatView chatView, InputMethodManager inputMethodManager) {
        this.chatView = chatView;
        this.inputMethodManager = inputMethodManager;
    }

    @Override
    public void run() {
    	// The text is set back to itself because setText moves the cursor, so the selection start
    	// is saved first and restored afterwards.
    	inputMethodManager.showSoftInput(chatView.messageInput, 0);
    	
        // Reset the text and restore the cursor position.
        int selStart = chatView.messageInput.getSelectionStart();
        chatView.messageInput.setText(chatView.messageInput.getText());
        chatView.messageInput.setSelection(selStart);
        
        // Runs only after the soft input was requested and the cursor restored.
        chatView.onKeyboardShown();
    }
}
