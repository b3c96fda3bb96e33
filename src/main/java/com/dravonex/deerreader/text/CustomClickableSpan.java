/*
 * Abstract clickable span that draws its text with no underline and no link colour; subclasses
 * supply onClick.
 */
package com.dravonex.deerreader.text;

import android.text.TextPaint;
import android.text.style.ClickableSpan;

public abstract class CustomClickableSpan extends ClickableSpan {
    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setUnderlineText(false);
    }
}
