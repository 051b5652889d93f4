package com.pelvitec.Z7.util;

import android.text.Html;

/**
 * HTML mail bodies as plain text.
 */
public final class HtmlUtils {

    private HtmlUtils() {
    }

    /**
     * The text of the HTML, without its markup; "" for null.
     */
    public static String toPlainText(String html) {
        return html == null ? "" : Html.fromHtml(html).toString();
    }
}
