package com.fentalio.simaid.widget.imageplay;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Picture grid of up to nine images: one image fills the width, more images go three to a row as
 * squares. Subclasses load each image and handle taps.
 */
public abstract class NineGridLayout extends ViewGroup {

    private static final int MAX_COUNT = 9;
    private static final int COLUMNS = 3;

    protected Context mContext;
    private List<String> urlList = new ArrayList<>();
    private int gap;

    public NineGridLayout(Context context) {
        this(context, null);
    }

    public NineGridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        gap = (int) (4 * context.getResources().getDisplayMetrics().density);
    }

    public void setUrlList(List<String> urls) {
        removeAllViews();
        urlList = urls == null ? new ArrayList<String>() : urls;
        int count = Math.min(urlList.size(), MAX_COUNT);
        for (int i = 0; i < count; i++) {
            final int position = i;
            final String url = urlList.get(i);
            final RatioImageView imageView = new RatioImageView(mContext);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setRatio(count == 1 ? 1.5f : 1);
            imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickImage(position, url, urlList, imageView);
                }
            });
            addView(imageView);
            displayImage(i, imageView, url);
        }
        requestLayout();
    }

    private int columns() {
        return getChildCount() == 1 ? 1 : COLUMNS;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int columns = columns();
        int available = width - getPaddingLeft() - getPaddingRight();
        int cell = (available - gap * (columns - 1)) / columns;
        int height = 0;
        int rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(MeasureSpec.makeMeasureSpec(cell, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(cell, MeasureSpec.AT_MOST));
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
            if (i % columns == columns - 1 || i == getChildCount() - 1) {
                height += rowHeight + (height > 0 ? gap : 0);
                rowHeight = 0;
            }
        }
        setMeasuredDimension(width, height + getPaddingTop() + getPaddingBottom());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int columns = columns();
        int top = getPaddingTop();
        int rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int column = i % columns;
            if (column == 0 && i > 0) {
                top += rowHeight + gap;
                rowHeight = 0;
            }
            int left = getPaddingLeft() + column * (child.getMeasuredWidth() + gap);
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
    }

    protected abstract void displayImage(int i, RatioImageView imageView, String url);

    protected abstract void onClickImage(int i, String url, List<String> urlList, ImageView imageView);
}
