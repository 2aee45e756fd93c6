/*
 * Draws tabs of equal width and turns taps into tab indices. The selection lives in selectedTab,
 * and every setter calls invalidate, so onDraw repaints from the current texts, colour and
 * selection. A tap on the tab that is already selected neither redraws nor calls the listener.
 */
package com.brivilix.android.digitalkey;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A row of tabs, one of them selected (filled with the selected colour). The tab texts come from
 * {@link #setText} or from the layout's android:entries array. A tap selects a tab and tells the
 * {@link OnSwitchListener}; a disabled control ignores taps.
 */
public class SwitchMultiButton extends View {

    public interface OnSwitchListener {
        void onSwitch(int position, String tabText);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String[] tabs = {};
    private int selectedTab;
    private int selectedColor = Color.parseColor("#40A8FE");
    private OnSwitchListener onSwitchListener;

    public SwitchMultiButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Reads android:entries as a raw resource id, where 0 means the attribute is absent; the
        // tabs then stay empty until setText is called.
        int entries = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "entries", 0);
        if (entries != 0) {
            tabs = getResources().getStringArray(entries);
        }
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setText(String... tabTexts) {
        tabs = tabTexts;
        invalidate();
    }

    public void setSelectedColor(int color) {
        selectedColor = color;
        invalidate();
    }

    /**
     * There is no range check and no listener call, and an index outside the tabs leaves every tab
     * outlined.
     */
    public void setSelectedTab(int tab) {
        selectedTab = tab;
        invalidate();
    }

    public int getSelectedTab() {
        return selectedTab;
    }

    public void setOnSwitchListener(OnSwitchListener listener) {
        onSwitchListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || tabs.length == 0) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // The tap's x as a share of the width picks the tab. With a width of 300 and 3 tabs, x
            // 250 gives 250*3/300 = 2. The min keeps a lift at or past the right edge from giving
            // index 3.
            int tab = Math.min(tabs.length - 1, (int) (event.getX() * tabs.length / getWidth()));
            if (tab != selectedTab) {
                setSelectedTab(tab);
                if (onSwitchListener != null) {
                    onSwitchListener.onSwitch(tab, tabs[tab]);
                }
            }
        }
        // Consuming the down event is what lets ACTION_UP reach this view.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = (float) getWidth() / Math.max(1, tabs.length);
        for (int i = 0; i < tabs.length; i++) {
            paint.setStyle(i == selectedTab ? Paint.Style.FILL : Paint.Style.STROKE);
            paint.setColor(selectedColor);
            canvas.drawRect(i * width, 0, (i + 1) * width, getHeight(), paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(i == selectedTab ? Color.WHITE : Color.DKGRAY);
            // Since ascent is negative, (height - ascent - descent)/2 puts the middle of the
            // glyphs at half the view's height.
            canvas.drawText(tabs[i], (i + 0.5f) * width, (getHeight() - paint.ascent() - paint.descent()) / 2, paint);
        }
    }
}
