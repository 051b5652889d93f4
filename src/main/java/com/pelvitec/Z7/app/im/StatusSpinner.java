/*
 * Switches a presence image view between a spinning progress animation and the current presence
 * icon. startSpinner and stopSpinner are synchronized and guarded by the spinning flag, so
 * repeated calls do nothing until the state changes. Starting posts message 1 to a timeout handler
 * 90,000 ms (90 seconds) ahead, and stopping cancels it. spinnerView must be assigned before
 * either call, because the constructor leaves it null.
 */
package com.pelvitec.Z7.app.im;

import android.content.Context;
import android.os.Handler;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvitec.Z7.R;

public class StatusSpinner {
	
	protected ImageView spinnerView;

	protected TextView labelView;
	
	protected TextView subLabelView;
	
	protected ImageView iconView;
	
	protected String statusText;
	
	protected String statusMessage;
	
	protected int counter;
	
	protected int presenceType;

	protected Runnable pendingAction;
	
	private Handler timeoutHandler;
	private Animation spinnerAnimation;
	private boolean spinning;
	
	private Context context;
	

	public StatusSpinner(Context c) {
        this.timeoutHandler = new ProgressTimeoutHandler(this);
		this.context = c;
	}
	
	public synchronized boolean isSpinning() {
		return spinning;
	}

	public synchronized void startSpinner() {
	    	if(!spinning) {
	    		spinning = true;
	    		if(spinnerAnimation == null) {
	    			spinnerAnimation = AnimationUtils.loadAnimation(context.getApplicationContext(), R.anim.spinner_anim);
	    		}
	    		spinnerView.setImageResource(R.drawable.spinner_black_20);
	    		spinnerView.setBackgroundDrawable(null);
	    		
	    		spinnerAnimation.setDuration(1500);
	    		spinnerAnimation.setRepeatCount(Animation.INFINITE);
	    		spinnerView.startAnimation(spinnerAnimation);
	            
	    		// The view stays disabled while spinning. The timeout message goes to a
	    		// ProgressTimeoutHandler that holds this spinner.
	    		spinnerView.setEnabled(false);
	          // Start a timeout for the spinner
	          timeoutHandler.sendEmptyMessageDelayed(1, 90000);
	    	} 
	}

	/**
	 * Stop the spinner animation without hiding the actual presence icon.
	 */
	public synchronized void stopSpinner() {
	    if(spinning) {
	        if (timeoutHandler.hasMessages(1)) {
	              timeoutHandler.removeMessages(1);
	        }
	        spinning = false;
	        // Resetting, zeroing the duration and clearing the repeat count ends the infinite loop
	        // set in startSpinner. The icon shown afterwards comes from presenceType.
	        spinnerAnimation.reset();
	        spinnerAnimation.setDuration(0);
	        spinnerAnimation.setRepeatCount(0);
			spinnerView.setEnabled(true);
			
			spinnerView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.btn_presence));
	        
	        int presIconRes = PresenceUtils.getPresenceIconRes(presenceType);
	        spinnerView.setImageResource(presIconRes);
	        
	    }
	  }

}
