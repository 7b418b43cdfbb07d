/*
 * Stand-in for com.zzhoujay's Html library, which no registry serves: the two calls the app makes,
 * handed on to android.text.Html.
 */
package com.zzhoujay.html;

import android.text.Spanned;

public class Html {
    public static Spanned fromHtml(String source) {
        return android.text.Html.fromHtml(source);
    }

    public static Spanned fromHtml(String source, int flags) {
        return android.text.Html.fromHtml(source, flags);
    }
}
