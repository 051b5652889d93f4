/*
 * Lays out every adapter row as a direct child view, without recycling, and connects a per-row
 * listener for clicks, context menus, focus and touch. setAdapter registers a ListDataObserver and
 * calls rebuildViews, which removes all children and inflates them again. An optional collapsible
 * mode puts a toggle button on the first row; the collapsed flag then controls the visibility of
 * later rows, chosen child views inside each row, dividers, and backgrounds of rows tagged with an
 * AttachmentViewHolder. Listeners and collapsible settings are read during a rebuild, so they take
 * effect on the next setAdapter or data change.
 */
package com.pelvitec.Z7.app.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.app.email.AttachmentViewHolder;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A LinearLayout that shows every row of a ListAdapter as a child view. The list may
 * also be collapsed to a single row.
 */
public class ListAdapterLinearLayout extends LinearLayout {
	private ListView	listView;
	
	private Context		context;
	ListAdapter		adapter;
	private LayoutInflater		inflater;

	/**
	 * When either list is non-empty at setAdapter time, the adapter is wrapped in a
	 * HeaderViewListAdapter; removeAllViews clears both lists.
	 */
	private ArrayList	headerViews;
	private ArrayList	footerViews;

	/**
	 * A layout resource inflated between rows; hasDivider is true exactly when this is non-null.
	 */
	private Integer		divider;
	private boolean		hasDivider;

	private boolean		collapsible				= false;
	/**
	 * When true, rows after the first are shown, and updateVisibility shows alwaysVisibleIds
	 * children and hides hiddenIds children; false does the reverse.
	 */
	private boolean		collapsed				= false;
	private int			collapserButtonId		= -1;
	private int			expandedIcon			= -1;
	private int			collapsedIcon			= -1;
	/**
	 * Both arrays are set only by setCollapsible, which replaces null with empty arrays;
	 * updateVisibility runs only in collapsible mode, so it never sees them unset.
	 */
	private int[]		alwaysVisibleIds;
	private int[]		hiddenIds;
	private DataSetObserver		dataSetObserver;

	ListItemClickListener		itemClickListener;
	OnCreateContextMenuListener	contextMenuListener;
	ListFocusListener					focusChangeListener;
	private ViewFocusListener			selectedListener;
	ListTouchListener					touchListener;

	public ListAdapterLinearLayout(Context ctx) {
		super(ctx);
		initLayout(ctx);
	}

	public ListAdapterLinearLayout(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
		initLayout(ctx);
	}

	@Override
	public void setSelected(boolean selected) {
		super.setSelected(selected);

		if (selectedListener != null) {
			selectedListener.onFocusChanged(this, selected);
		}
	}

	private void initLayout(Context ctx) {
		context = ctx;
		inflater = LayoutInflater.from(context);
		headerViews = new ArrayList(); // List<ListView.FixedViewInfo>
		footerViews = new ArrayList(); // List<ListView.FixedViewInfo>
		hasDivider = false;
		listView = new ListView(context);
	}

	final void rebuildViews() {
		// Calls the superclass method because this class's own removeAllViews override would clear
		// the header and footer lists and detach the adapter.
		super.removeAllViews();

		if (adapter != null) {
			int count = adapter.getCount();
			for (int i = 0; i < count; i++) {
				View view = adapter.getView(i, null, this);
				// One listener object holds the row index and serves every listener role for that
				// row.
				ListItemListener o = new ListItemListener(this, i);

				// A handler is attached only if its listener was set before this rebuild; each
				// attached one also makes the row focusable.
				if (itemClickListener != null) {
					view.setFocusable(true);
					view.setOnClickListener(o);
				}

				if (contextMenuListener != null) {
					view.setFocusable(true);
					view.setOnCreateContextMenuListener(o);
				}

				if (focusChangeListener != null) {
					view.setFocusable(true);
					view.setOnFocusChangeListener(o);
				}

				if (touchListener != null) {
					view.setFocusable(true);
					view.setOnTouchListener(o);
				}

				if (view.getBackground() == null) {
					view.setBackgroundResource(android.R.drawable.list_selector_background);
				}

				// Collapsing applies only with more than one row, so a single row never shows the
				// toggle button.
				if (collapsible == true && count > 1) {
					if (i == 0) {
						// The first row must contain an ImageView with collapserButtonId or this
						// call fails.
						ImageView btn = (ImageView) view.findViewById(collapserButtonId);
						btn.setVisibility(View.VISIBLE);
						if (collapsed == true) {
							btn.setImageResource(expandedIcon);
						}
						else {
							btn.setImageResource(collapsedIcon);
						}
						btn.setOnClickListener(new ListClickListener(this));

						// Configure the +1 if we find it.
						if (view.findViewById(R.id.hidden_rows) != null) {
							View rows = view.findViewById(R.id.hidden_rows);
							rows.setVisibility(View.VISIBLE);

							if (rows != null && rows instanceof TextView) {
								TextView txtView = (TextView) rows;
								// Example: 4 rows give "+3", the number of rows that can be
								// hidden.
								txtView.setText("+" + (count - 1));
							}
						}
					}
					else {
						view.setVisibility(collapsed == true ? View.VISIBLE : View.GONE);
					}

					// Configure the view state
					updateVisibility(view);
				}

				updateBackground(view, i, count);
				addView(view);

				// Dividers go only between rows (i + 1 < count) and only while every row is shown;
				// 3 rows get 2 dividers.
				if ((collapsible == false || collapsed == true) && hasDivider == true && i + 1 < count) {
					addView(inflater.inflate(divider.intValue(), null));
				}
			}
		}
	}

	/**
	 * collapser is the icon shown while collapsed is true and expander the icon shown otherwise;
	 * alwaysHideViews becomes hiddenIds and alwaysShowViews becomes alwaysVisibleIds.
	 */
	public void setCollapsible(int clickViewId, int collapser, int expander, int[] alwaysHideViews, int[] alwaysShowViews) {
		this.collapsible = true;
		this.collapserButtonId = clickViewId;
		this.expandedIcon = collapser;
		this.collapsedIcon = expander;
		this.alwaysVisibleIds = alwaysShowViews == null ? new int[0] : alwaysShowViews;
		this.hiddenIds = alwaysHideViews == null ? new int[0] : alwaysHideViews;
	}

	public void toggleCollapsed() {
		if (collapsible == false) {
			// The button and id arrays are only configured by setCollapsible, so toggling is
			// refused without it.
			throw new IllegalStateException("View not made collapsible.");
		}

		collapsed = !collapsed;

		int count = getChildCount();
		View view = getChildAt(0);

		ImageView btn = (ImageView) view.findViewById(collapserButtonId);
		btn.setImageResource(collapsed == true ? expandedIcon : collapsedIcon);
		updateVisibility(view);
		updateBackground(view, 0, count);

		// Later rows get their visibility flipped, but their inner views and backgrounds are
		// refreshed only when they become shown.
		for (int i = 1; i < count; i++) {
			view = getChildAt(i);
			view.setVisibility(collapsed == true ? View.VISIBLE : View.GONE);

			if (collapsed == true) {
				updateVisibility(view);
				updateBackground(view, i, count);
			}
		}
	}

	private void updateBackground(View view, int position, int count) {
		// This code checks the tag for an AttachmentViewHolder to get all the resources for the
		// currently selected view.
		Object tag = view.getTag();

		if (tag != null && tag instanceof AttachmentViewHolder) {
			AttachmentViewHolder avh = (AttachmentViewHolder) tag;

			if (avh.checkView != null) {
				// A lone row, or an expanded collapsible list showing only its first row, uses
				// flags. Otherwise the first row uses position, the last uses type and the rest
				// use state; with 3 rows that is position, state, type.
				if (count == 1 || (collapsible == true && collapsed == false)) {
					avh.checkView.setBackgroundResource(avh.flags);
				}
				else {
					if (position == 0) {
						avh.checkView.setBackgroundResource(avh.position);
					}
					else if (position == count - 1) {
						avh.checkView.setBackgroundResource(avh.type);
					}
					else {
						avh.checkView.setBackgroundResource(avh.state);
					}
				}
			}
		}
	}

	private void updateVisibility(View view) {
		for (int i = 0; i < alwaysVisibleIds.length; i++) {
			View child = view.findViewById(alwaysVisibleIds[i]);
			if (child != null) {
				child.setVisibility(collapsed == true ? View.VISIBLE : View.GONE);
			}
		}
		for (int i = 0; i < hiddenIds.length; i++) {
			View child = view.findViewById(hiddenIds[i]);
			if (child != null) {
				child.setVisibility(collapsed == true ? View.GONE : View.VISIBLE);
			}
		}
	}

	public void setAdapter(ListAdapter listAdapter) {
		// Passing the same adapter again does nothing. Otherwise the old observer is removed
		// before a new one is registered, and setAdapter(null) leaves no children after the
		// rebuild.
		if (adapter != listAdapter) {
			if (adapter != null) {
				adapter.unregisterDataSetObserver(dataSetObserver);
			}

			if (headerViews.size() > 0 || footerViews.size() > 0) {
				adapter = new HeaderViewListAdapter(headerViews, footerViews, listAdapter);
			}
			else {
				adapter = listAdapter;
			}

			if (adapter != null) {
				dataSetObserver = new ListDataObserver(this);
				adapter.registerDataSetObserver(dataSetObserver);
			}
			rebuildViews();
		}
	}

	public void setFooterViewVisible(CharSequence tag, boolean visible) {
		for (Iterator it = footerViews.iterator(); it.hasNext();) {
			ListView.FixedViewInfo lv = (ListView.FixedViewInfo) it.next();
			// Footers are matched by their FixedViewInfo data against the tag; every match changes
			// visibility, not only the first.
			if (lv.data.equals(tag) == true) {
				lv.view.setVisibility(visible == true ? View.VISIBLE : View.GONE);
			}
		}
	}

	public void setOnItemClickListener(ListItemClickListener l) {
		itemClickListener = l;
	}

	public void setOnFocusChangeListener(ListFocusListener l) {
		focusChangeListener = l;
	}

	public void setOnTouchListener(ListTouchListener l) {
		touchListener = l;
	}

	public void setOnSelectedListener(ViewFocusListener l) {
		selectedListener = l;
	}

	public void setDivider(Integer id) {
		divider = id;
		hasDivider = id == null ? false : true;
	}

	@Override
	public void removeAllViews() {
		// Clears the header and footer lists and detaches the adapter, which unregisters its
		// observer, before the children are removed.
		headerViews.clear();
		footerViews.clear();
		setAdapter(null);
		super.removeAllViews();
	}

	@Override
	public void setOnCreateContextMenuListener(OnCreateContextMenuListener ccm) {
		// Stored instead of applied to the layout itself; rebuildViews attaches it to each row.
		contextMenuListener = ccm;
	}
}
