package com.fentalio.simaid.widget.wheelview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

/**
 * Vertical picker wheel. totalScrollY is the scroll distance from the start item (initPosition) in
 * pixels; the selected item is initPosition + round(totalScrollY / itemHeightOuter). Flings run an
 * InertiaTimerTask every 10 ms, which sends 1000 (redraw) and finally 2000 (settle and report).
 */
public class WheelView extends View {

    private static final int VISIBLE_ITEMS = 5;

    int totalScrollY;
    boolean isLoop = false;
    float itemHeightOuter;
    int initPosition;
    List<String> items = new ArrayList<>();

    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1000) {
                invalidate();
            } else if (msg.what == 2000) {
                settle();
            }
        }
    };

    private Timer timer;
    private volatile InertiaTimerTask task;
    private GestureDetector gestureDetector;
    private OnItemSelectedListener onItemSelectedListener;
    private Paint centerPaint;
    private Paint outerPaint;
    private Paint linePaint;
    private float lastY;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18,
                context.getResources().getDisplayMetrics());
        centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        centerPaint.setTextSize(textSize);
        centerPaint.setColor(0xFF333333);
        centerPaint.setTypeface(Typeface.DEFAULT_BOLD);
        centerPaint.setTextAlign(Paint.Align.CENTER);
        outerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        outerPaint.setTextSize(textSize);
        outerPaint.setColor(0xFFAAAAAA);
        outerPaint.setTextAlign(Paint.Align.CENTER);
        linePaint = new Paint();
        linePaint.setColor(0xFFDDDDDD);
        itemHeightOuter = textSize * 2.2f;
        gestureDetector = new GestureDetector(context, new WheelViewGestureListener(this));
        gestureDetector.setIsLongpressEnabled(false);
    }

    public void setItems(List<String> items, int index) {
        cancelFuture();
        this.items = items == null ? new ArrayList<String>() : items;
        this.initPosition = index;
        this.totalScrollY = 0;
        invalidate();
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.onItemSelectedListener = listener;
    }

    void cancelFuture() {
        InertiaTimerTask running = task;
        task = null;
        if (running != null) running.cancel();
    }

    void scrollBy(float velocityY) {
        cancelFuture();
        if (timer == null) timer = new Timer(true);
        task = new InertiaTimerTask(this, velocityY);
        timer.schedule(task, 0, 10);
    }

    private int getSelectedIndex() {
        int index = initPosition + Math.round(totalScrollY / itemHeightOuter);
        int size = items.size();
        if (isLoop) return ((index % size) + size) % size;
        return Math.max(0, Math.min(size - 1, index));
    }

    /** Snaps to the nearest item and reports it. */
    private void settle() {
        cancelFuture();
        if (items.isEmpty()) return;
        int steps = Math.round(totalScrollY / itemHeightOuter);
        if (!isLoop) steps = getSelectedIndex() - initPosition;
        totalScrollY = (int) (steps * itemHeightOuter);
        invalidate();
        int index = getSelectedIndex();
        if (onItemSelectedListener != null) onItemSelectedListener.onItemSelected(index, items.get(index));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? getSuggestedMinimumWidth() : MeasureSpec.getSize(widthMeasureSpec);
        int height = resolveSize((int) (itemHeightOuter * VISIBLE_ITEMS), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centerY = getHeight() / 2f;
        float half = itemHeightOuter / 2f;
        canvas.drawLine(0, centerY - half, getWidth(), centerY - half, linePaint);
        canvas.drawLine(0, centerY + half, getWidth(), centerY + half, linePaint);
        int size = items.size();
        if (size == 0) return;
        int base = (int) Math.floor(totalScrollY / itemHeightOuter);
        float offset = totalScrollY - base * itemHeightOuter;
        int rows = (int) (centerY / itemHeightOuter) + 2;
        for (int i = -rows; i <= rows; i++) {
            int index = initPosition + base + i;
            if (isLoop) {
                index = ((index % size) + size) % size;
            } else if (index < 0 || index >= size) {
                continue;
            }
            float y = centerY + i * itemHeightOuter - offset;
            Paint paint = Math.abs(y - centerY) < half ? centerPaint : outerPaint;
            Paint.FontMetrics fm = paint.getFontMetrics();
            canvas.drawText(items.get(index), getWidth() / 2f, y - (fm.ascent + fm.descent) / 2, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean flung = gestureDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                cancelFuture();
                lastY = event.getRawY();
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                totalScrollY += (int) (lastY - event.getRawY());
                lastY = event.getRawY();
                if (!isLoop && !items.isEmpty()) {
                    int top = (int) (-initPosition * itemHeightOuter);
                    int bottom = (int) ((items.size() - 1 - initPosition) * itemHeightOuter);
                    totalScrollY = Math.max(top, Math.min(bottom, totalScrollY));
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!flung) settle();
                break;
        }
        return true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        cancelFuture();
    }

    public interface OnItemSelectedListener {
        void onItemSelected(int index, String item);
    }
}
