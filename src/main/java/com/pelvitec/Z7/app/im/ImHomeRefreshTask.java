/*
 * Runnable that calls openParentTab with the row index captured at construction.
 */
package com.pelvitec.Z7.app.im;

public class ImHomeRefreshTask implements Runnable {
    final ImHomeActivity activity;
	private int rowIndex;

    public ImHomeRefreshTask(ImHomeActivity activity, int rowIndex) {
		this.activity = activity;
		this.rowIndex = rowIndex;
	}

	@Override
	public void run() {
        this.activity.openParentTab(this.rowIndex);
    }
}
