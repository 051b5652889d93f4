/*
 * Forwards every click on the view it is attached to into ChatView.activateInput.
 */
package com.pelvitec.Z7.app.im;

import android.view.View;

/**
 * Activates the chat input when clicked.
 */
class ChatViewClickListener implements android.view.View.OnClickListener{
	
	final ChatView chatView; 
	ChatViewClickListener(ChatView chatView) {
		this.chatView = chatView;
	}

	@Override
	public void onClick(View v) {
		chatView.activateInput();
		
	}

}
