/*
 * Turns chat text into rich text. Linkify adds standard links plus sms: links for phone-like
 * numbers. Then a trie built from the emoticon set replaces each smiley with an image span scaled
 * to a fixed icon height. Each construction also replaces the static smileys map shared by all
 * instances.
 */
package com.pelvitec.Z7.app.im;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.util.LinkedHashMap;
import java.util.regex.Pattern;

public class SmileyLinkifier {
    /**
     * Matches an optional "+digits" prefix, an optional "(digits)" group, then a run at least four
     * characters long that starts and ends with a digit, as in "+1 (555) 123-4567".
     */
    public static final Pattern phonePattern = Pattern.compile("(\\+[0-9]+[\\- \\.]*)?(\\([0-9]+\\)[\\- \\.]*)?([0-9][0-9\\- \\.][0-9\\- \\.]+[0-9])");
    private static int iconSizeDp = 20;
    public static LinkedHashMap smileys;
    private int iconSize;
    private Resources resources;
    private SmileyTrie trie;

    private void computeIconSize(Activity context) {
        Display d = ((WindowManager) context.getSystemService("window")).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        d.getMetrics(metrics);
        // Converts a density-independent size to pixels: 20 dp at density 1.5 gives 30.
        this.iconSize = (int) (((float) iconSizeDp) * metrics.density);
    }

    public SmileyLinkifier(Activity ctx, Resources res, String chatEmoticons) {
        this.resources = res;
        computeIconSize(ctx);
        smileys = new EmoticonSet(chatEmoticons).getEmoticons();
        this.trie = new SmileyTrie(smileys);
    }

    public final CharSequence linkify(CharSequence text) {
        SpannableString spannableString;
        // A SpannableString input is reused, so links and smileys are added to the caller's own
        // object.
        if (text instanceof SpannableString) {
            spannableString = (SpannableString) text;
        } else {
            spannableString = new SpannableString(text);
        }
        Linkify.addLinks(spannableString, 15);
        Linkify.addLinks(spannableString, phonePattern, "sms:");
        return replaceSmileys(spannableString);
    }

    public final CharSequence replaceSmileys(CharSequence cs) {
        SpannableString spannableString = null;
        CharSequence charSequence = cs;
        int length = charSequence.length();
        int i = 0;
        // Greedy longest match: at each position the trie is followed as far as the text allows. i
        // then jumps past the longest smiley found, or advances by one if none was found. With
        // ":-)" defined, "a:-)b" gets one span over 1–4, and scanning resumes at 4.
        while (i < length) {
            SmileyTrieNode node = this.trie.getChild(charSequence.charAt(i));
            int pos = i + 1;
            int smileyEnd = -1;
            int icon = 0;
            // follow the trie as far as the text matches, remembering the longest complete smiley
            while (node != null) {
                // A nonzero count marks the end of a smiley and holds its drawable resource.
                if (node.count != 0) {
                    icon = node.count;
                    smileyEnd = pos;
                }
                // Stopping at the end of the text keeps charAt from reading past it.
                if (pos >= length) {
                    break;
                }
                int pos2 = pos + 1;
                node = node.getChild(charSequence.charAt(pos));
                pos = pos2;
            }
            if (icon != 0) {
                // The spannable copy is made only on the first match; text with no smiley is
                // returned as it is.
                if (spannableString == null) {
                    if (charSequence instanceof SpannableString) {
                        spannableString = (SpannableString) charSequence;
                    } else {
                        spannableString = new SpannableString(charSequence);
                        charSequence = spannableString;
                    }
                }
                Drawable drawable = this.resources.getDrawable(icon);
                // A 40×40 drawable with iconSize 30 gets scale 0.75 and bounds of 30×30, which
                // keeps the aspect ratio.
                float scaleFactor = ((float) this.iconSize) / ((float) drawable.getIntrinsicHeight());
                drawable.setBounds(0, 0, (int) (((float) drawable.getIntrinsicWidth()) * scaleFactor), (int) (((float) drawable.getIntrinsicHeight()) * scaleFactor));
                spannableString.setSpan(new ImageSpan(drawable, 0), i, smileyEnd, 33);
            }
            if (smileyEnd != -1) {
                i = smileyEnd;
            } else {
                i++;
            }
        }
        return spannableString == null ? charSequence : spannableString;
    }
}
