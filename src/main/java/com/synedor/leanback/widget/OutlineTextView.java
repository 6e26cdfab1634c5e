/*
 * Draws text twice per frame to give it an outline. The first pass uses a stroked paint in the
 * outline color with no shadow; the second fills the text in the fill color with the configured
 * shadow. Outline width, outline color and shadow values come from XML attributes when present and
 * otherwise stay zero. The fill color follows every setTextColor call, so the outline pass cannot
 * overwrite it.
 */
package com.synedor.leanback.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import app.sbox.leanback.catchontv.R;

public final class OutlineTextView extends AppCompatTextView {

    public float shadowDx;

    public float shadowDy;

    public int shadowColor;

    public int fillColor;

    public float shadowRadius;

    public float outlineWidth;

    public int outlineColor;

    /**
     * Without attributes the outline and shadow fields start at 0 and the fill is the text's own
     * color.
     */
    public OutlineTextView(Context context) {
        super(context);
        setAttributes(null);
    }

    /**
     * Before any attributes are read, outline width and color reset to 0 and the fill takes the
     * current text color.
     */
    private final void setAttributes(AttributeSet attributeSet) {
        this.outlineWidth = 0.0f;
        this.outlineColor = 0;
        this.fillColor = getCurrentTextColor();
        if (attributeSet != null) {
            TypedArray array = getContext().obtainStyledAttributes(attributeSet, R.styleable.TextViewOutline);
            if (array.hasValue(R.styleable.TextViewOutline_outlineWidth)) {
                this.outlineWidth = array.getDimension(R.styleable.TextViewOutline_outlineWidth, 0.0f);
            }
            if (array.hasValue(R.styleable.TextViewOutline_outlineColor)) {
                this.outlineColor = array.getColor(R.styleable.TextViewOutline_outlineColor, 0);
            }
            // Any one shadow attribute causes all four to be read, each missing one falling back
            // to 0; with none present, the shadow fields keep their current values.
            if (array.hasValue(R.styleable.TextViewOutline_android_shadowRadius) || array.hasValue(R.styleable.TextViewOutline_android_shadowDx)
                    || array.hasValue(R.styleable.TextViewOutline_android_shadowDy) || array.hasValue(R.styleable.TextViewOutline_android_shadowColor)) {
                this.shadowRadius = array.getFloat(R.styleable.TextViewOutline_android_shadowRadius, 0.0f);
                this.shadowDx = array.getFloat(R.styleable.TextViewOutline_android_shadowDx, 0.0f);
                this.shadowDy = array.getFloat(R.styleable.TextViewOutline_android_shadowDy, 0.0f);
                this.shadowColor = array.getColor(R.styleable.TextViewOutline_android_shadowColor, 0);
            }
            array.recycle();
        }
    }

    /**
     * Calls super.setTextColor so the stroke color does not replace fillColor, and clears the
     * shadow so only the fill pass casts one.
     */
    public final void applyStroke() {
        Paint paint = getPaint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(this.outlineWidth);
        super.setTextColor(this.outlineColor);
        setShadowLayer(0.0f, 0.0f, 0.0f, 0);
    }

    // Draws the outline first, then the filled text with its shadow on top.
    @Override
    public void onDraw(Canvas canvas) {
        applyStroke();
        super.onDraw(canvas);
        Paint paint = getPaint();
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(0.0f);
        super.setTextColor(this.fillColor);
        setShadowLayer(this.shadowRadius, this.shadowDx, this.shadowDy, this.shadowColor);
        super.onDraw(canvas);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Leaves the paint in stroke mode once measurement is done.
        applyStroke();
    }

    /**
     * Only stores the value; it takes effect at the next onDraw, which this setter does not
     * request.
     */
    public final void setStrokeColor(int color) {
        this.outlineColor = color;
    }

    public final void setStrokeWidth(float width) {
        this.outlineWidth = width;
    }

    /**
     * Records the color as the fill so it survives the outline pass, which swaps colors through
     * super.setTextColor.
     */
    @Override
    public void setTextColor(int color) {
        super.setTextColor(color);
        this.fillColor = color;
    }

    public OutlineTextView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        setAttributes(attributeSet);
    }
}
