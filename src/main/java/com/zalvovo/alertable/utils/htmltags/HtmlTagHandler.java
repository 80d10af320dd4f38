package com.zalvovo.alertable.utils.htmltags;

import android.content.Context;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.LeadingMarginSpan;

import org.xml.sax.XMLReader;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Draws HTML lists, which Html.fromHtml leaves flat: bullets for unordered lists, numbers for
 * ordered ones (letters after setUsesAlphaListItems(true)), each level indented. The list tags
 * must first be renamed with overrideTags, so that Html hands them to this handler.
 */
public class HtmlTagHandler implements Html.TagHandler {
    private static final String UL = "alertable_ul";
    private static final String OL = "alertable_ol";
    private static final String LI = "alertable_li";
    private static final int INDENT_DP = 12;

    private final Context context;
    private final TextPaint textPaint;
    private boolean usesAlphaListItems = false;

    /**
     * One entry per open list: -1 for an unordered list, else the number of the last item.
     */
    private final Deque<Integer> lists = new ArrayDeque<>();
    private final Deque<Integer> itemStarts = new ArrayDeque<>();

    public HtmlTagHandler(Context context, TextPaint textPaint) {
        this.context = context;
        this.textPaint = textPaint;
    }

    public void setUsesAlphaListItems(boolean usesAlphaListItems) {
        this.usesAlphaListItems = usesAlphaListItems;
    }

    public static String overrideTags(String html) {
        return html.replaceAll("(?i)<(/?)ul>", "<$1" + UL + ">")
                .replaceAll("(?i)<(/?)ol>", "<$1" + OL + ">")
                .replaceAll("(?i)<(/?)li>", "<$1" + LI + ">");
    }

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        if (tag.equalsIgnoreCase(UL) || tag.equalsIgnoreCase(OL)) {
            if (opening) {
                lists.push(tag.equalsIgnoreCase(UL) ? -1 : 0);
            } else if (!lists.isEmpty()) {
                lists.pop();
            }
            ensureNewLine(output);
        } else if (tag.equalsIgnoreCase(LI) && !lists.isEmpty()) {
            if (opening) {
                ensureNewLine(output);
                int number = lists.pop();
                if (number >= 0) {
                    number++;
                }
                lists.push(number);
                itemStarts.push(output.length());
                output.append(marker(number)).append(' ');
            } else if (!itemStarts.isEmpty()) {
                ensureNewLine(output);
                int start = itemStarts.pop();
                // A nested item's span lies inside its parent item's, and a layout adds up the
                // margins of every span over a line, so each span adds one step.
                int indent = Math.round(INDENT_DP * context.getResources().getDisplayMetrics().density);
                int markerWidth = Math.round(textPaint.measureText(marker(lists.peek()) + " "));
                output.setSpan(new LeadingMarginSpan.Standard(indent, indent + markerWidth), start, output.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    private String marker(int number) {
        if (number < 0) {
            return "\u2022";
        }
        if (usesAlphaListItems) {
            return (char) ('a' + (number - 1) % 26) + ".";
        }
        return number + ".";
    }

    private static void ensureNewLine(Editable output) {
        if (output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
            output.append('\n');
        }
    }
}
