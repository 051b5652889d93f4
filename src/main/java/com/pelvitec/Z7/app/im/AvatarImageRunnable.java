/*
 * Runnable that, when run, shows a stored bitmap in a stored avatar image view, so the change can
 * be queued and applied on whichever thread runs it.
 */
package com.pelvitec.Z7.app.im;

import android.graphics.Bitmap;
import android.widget.ImageView;

class AvatarImageRunnable implements Runnable {
	
	final ContactListActivity activity; 
	
	final ImageView avatarView;
	
	final Bitmap avatar;
	
	AvatarImageRunnable(ContactListActivity activity, ImageView avatarView, Bitmap avatar) {
		this.activity = activity;
		this.avatarView = avatarView;
		this.avatar = avatar;
	}

	@Override
	public void run() {
        avatarView.setImageBitmap(avatar);
	}
}
