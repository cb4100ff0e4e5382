package com.ellavo.cosylin.ViewPackage;

import android.text.TextPaint;
import android.text.style.ClickableSpan;

/**
 * A link span drawn without the underline. Subclasses give onClick; the text colour comes from a
 * ForegroundColorSpan over the same range.
 */
public abstract class NoUnderLineClickableSpan extends ClickableSpan {

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        ds.setUnderlineText(false);
    }
}
