/*
 * Web view that keeps the child with id webview_title pinned horizontally while page content is
 * drawn below it. drawChild slides that child to the current horizontal scroll position and
 * watches titleView's height; onDraw shifts the page down by that height. The vertical scroll
 * offset and extent subtract the title, so the scrollbar measures the page and not the title.
 */
package com.pelvitec.Z7.app.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;

import com.pelvitec.Z7.R;

/**
 * Title view is actually a decoration. It should not scroll with the rest of the
 * contents.
 */
public class MyWebView extends WebView {
    /**
     * Last title height seen, used to detect a change and schedule another redraw; starting at 0
     * means a nonzero title triggers a redraw on its first draw.
     */
    private int titleHeight = 0;

    public View titleView;

    public MyWebView(Context context) {
        super(context);
    }

    public MyWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        boolean retVal = false;
        if (child.getId() == R.id.webview_title)
        {
            int scrollX = getScrollX();
            // Offsetting by scrollX minus the current left puts the title's left edge at scrollX,
            // e.g. left 0 and scrollX 120 gives an offset of 120, so it stays in place on screen
            // while content scrolls sideways.
            child.offsetLeftAndRight(scrollX - child.getLeft());

            if (titleView != null && titleView.getHeight() != titleHeight) {
                titleHeight = titleView.getHeight();
                invalidate();
                // When the title height changed, true is returned and the short-circuit below
                // skips super.drawChild for this pass; the invalidate above schedules the next
                // one.
                retVal = true;
            }
        }

        return retVal || super.drawChild(canvas, child, drawingTime);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Shift the content down below the title
        int i = canvas.save();
        if (titleView != null) {
            if (titleHeight != titleView.getHeight()) {
                titleHeight = titleView.getHeight();
                invalidate();
            }
            // Translating by the title height, e.g. 48 pixels, starts page content below the
            // title; restoreToCount then undoes the shift for later drawing.
            canvas.translate(0, titleView.getHeight());
        }
        super.onDraw(canvas);
        canvas.restoreToCount(i);
    }

    private int getTitleHeight() {
        return titleView != null ? titleView.getHeight() : 0; 
    }

    @Override
    protected int computeVerticalScrollOffset() {
        // The offset excludes the title: with a 48-pixel title, scrollY 30 gives 0 and scrollY 100
        // gives 52.
        return Math.max(getScrollY() - getTitleHeight(), 0);
    }

    /**
     * Take into account the title height when computing scroll range.
     */
    @Override
    protected int computeVerticalScrollExtent() {
        return getVisibleExtent();
    }

    int getVisibleExtent() {
        // While part of the title is still on screen, that part is removed from the extent: height
        // 800, title 48 and scrollY 10 give 800 - 38 = 762.
        return getVisibleHeight() - getRemainingTitleScroll();
    }

    private int getRemainingTitleScroll() {
        return Math.max(getTitleHeight() - getScrollY(), 0);
    }

    private int getVisibleHeight() {
        int height = getHeight();
        // An overlaid horizontal scrollbar covers the bottom edge, so its height is not counted as
        // visible.
        if (isHorizontalScrollBarEnabled() && overlayHorizontalScrollbar()) {
            height -= getHorizontalScrollbarHeight();
        }
        return height;
    }
}
