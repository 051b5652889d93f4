/*
 * Adjusts a bound MessageView's container margins, background and padding according to its message
 * type; ChatMessageAdapter calls it only when the list is not flinging.
 */
package com.pelvitec.Z7.app.im;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.pelvitec.Z7.R;

class MessageLayoutHelper {
	
	final ChatView chatView; 
	
	private final Drawable dividerDrawable;
	
	public MessageLayoutHelper(ChatView chatView, Context context) {
		this.chatView = chatView;
		this.dividerDrawable = context.getResources().getDrawable(R.drawable.text_divider_horizontal);
	}
	
    public void applyMessageLayout(MessageView messageView, String contactName,int type) {
        View messageCompositeView = messageView.findViewById(R.id.message);
        RelativeLayout messageContainerView = (RelativeLayout) messageView.findViewById(R.id.message_container);
        
    	LinearLayout.LayoutParams containerParams = (LinearLayout.LayoutParams)messageContainerView.getLayoutParams();
        // Values go through ChatView.toPixels. Incoming type 1 gets a right margin of 17. Outgoing
        // types 0 and 8 get 12 on the left and 6 on the right. Any other type keeps its margins
        // but gets the divider background. Every type then gets padding of 10 left and 5 right.
        switch (type) {
            case 1:
                containerParams.setMargins(0, 0, chatView.toPixels(17), 0);
                break;
            case 0:
            case 8:
            	containerParams.setMargins(chatView.toPixels(12), 0, chatView.toPixels(6), 0);
                break;
            default:
                messageCompositeView.setBackgroundDrawable(dividerDrawable);
        }
        messageCompositeView.setPadding(chatView.toPixels(10), 0, chatView.toPixels(5), 0);
        // The params object was changed in place; setting it back makes the container lay out
        // again with the new margins.
        messageContainerView.setLayoutParams(containerParams);
    }
    
}
