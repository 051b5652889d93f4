/*
 * Holds the icon, title, subtitle, date and status views of one email list row.
 */
package com.pelvitec.Z7.app.email;

import android.widget.ImageView;
import android.widget.TextView;

class EmailListItemHolder {
	ImageView iconView;
	TextView titleView;
	TextView subtitleView;
	TextView dateView;
	ImageView statusIcon;
}
