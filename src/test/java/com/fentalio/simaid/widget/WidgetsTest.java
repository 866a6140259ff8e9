/*
 * Robolectric tests that drive the app's custom widgets inside a running OtherHelpActivity. They
 * cover the help-picture dialog and its pager, the title bar built from XML attributes, the
 * number-picker dialog fragment and its wheel, the nine-grid image layout loading local files
 * through Glide, RatioImageView's measuring, and CustomViewPager's touch interception when
 * scrolling throws. JUnit runs setUp before every test, so each test gets a new AppDriver and a
 * resumed activity. Tests wait on AppDriver.idle or idleUntil before checking anything that is
 * posted or loaded asynchronously, and tearDown releases Glide and stops the driver.
 */
package com.fentalio.simaid.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.fentalio.simaid.AppDriver;
import com.fentalio.simaid.R;
import com.fentalio.simaid.bean.ComBoEntity;
import com.fentalio.simaid.ui.setting.OtherHelpActivity;
import com.fentalio.simaid.widget.imageplay.CustomViewPager;
import com.fentalio.simaid.widget.imageplay.NineGridTestLayout;
import com.fentalio.simaid.widget.imageplay.RatioImageView;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Native graphics mode runs real Android drawing code, which the wheel test needs when it captures
 * drawText calls and the grid test needs when it reads image sizes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetsTest {
    private AppDriver driver;
    private OtherHelpActivity activity;

    @Before
    public void setUp() {
        driver = new AppDriver(null, null);
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // views can be found and clicked.
        activity = Robolectric.buildActivity(OtherHelpActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Glide keeps a process-wide singleton, so it is torn down here to stop one test's
        // requests and caches reaching the next test.
        Glide.tearDown();
        driver.stop();
    }

    @Test
    public void helpPicturesShowOnePagePerPictureAndClose() {
        activity.findViewById(R.id.help_install).performClick();
        // The click on help_install shows a PlayPictureDialog, and getLatestDialog returns the
        // most recently shown dialog, which is cast to that type.
        PlayPictureDialog dialog = (PlayPictureDialog) ShadowDialog.getLatestDialog();
        AppDriver.idle(200);
        ViewPager pager = dialog.findViewById(R.id.dialog_picture_vp);
        assertEquals(3, pager.getAdapter().getCount());
        // A ViewPager only keeps the current page and its neighbours as children, so the tags are
        // gathered while moving through every item; each page is expected to carry its drawable id
        // as its tag.
        Set<Object> seen = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            pager.setCurrentItem(i, false);
            for (int c = 0; c < pager.getChildCount(); c++) {
                seen.add(pager.getChildAt(c).getTag());
            }
        }
        assertEquals(new HashSet<Object>(Arrays.asList(R.drawable.install1, R.drawable.install2,
                R.drawable.install3)), seen);
        dialog.findViewById(R.id.dialog_picture_close).performClick();
        assertFalse(dialog.isShowing());

        // A dialog that gets its pictures before show() ends up with no adapter on its pager, so
        // callers must keep the opposite order, as the help button does.
        PlayPictureDialog early = new PlayPictureDialog(activity);
        early.setPictures(new int[]{R.drawable.install1});
        early.show();
        assertNull(((ViewPager) early.findViewById(R.id.dialog_picture_vp)).getAdapter());
    }

    @Test
    public void titleHeadReadsAttributesInOrderAndReportsClicks() {
        // The activity's own title bar shows this title, and its return icon finishes the
        // activity.
        assertTrue(AppDriver.visibleTexts(activity.getWindow().getDecorView()).contains("其他协助"));
        activity.findViewById(R.id.titlebar_head_return).performClick();
        assertTrue(activity.isFinishing());

        // Each icon attribute points at a color resource, so each icon becomes a ColorDrawable
        // whose color shows which attribute reached which view.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.head_height, "50dp")
                .addAttribute(R.attr.left_icon, "@color/colorPhone")
                .addAttribute(R.attr.more_icon, "@color/gray_1")
                .addAttribute(R.attr.right_icon, "@color/white")
                .addAttribute(R.attr.title_text, "标题")
                .addAttribute(R.attr.titlehead_background_color, "#FF0000").build();
        TitleHeadLayout title = new TitleHeadLayout(activity, attrs);
        float density = activity.getResources().getDisplayMetrics().density;
        // The height attribute is converted with the display density and truncated; for example,
        // 50dp at density 2.0 gives 100 pixels.
        assertEquals((int) (50 * density), title.findViewById(R.id.titlebar_head).getLayoutParams().height);
        assertEquals(0xFFFF0000, ((ColorDrawable) title.findViewById(R.id.titlebar).getBackground()).getColor());
        assertEquals("标题", ((TextView) title.findViewById(R.id.titlebar_head_tv)).getText().toString());
        // colorPhone, gray_1 and white resolve to these ARGB values, so the return icon took
        // left_icon, the more icon took more_icon and the right icon took right_icon.
        assertEquals(0xFF2196F3, iconColor(title, R.id.titlebar_head_return));
        assertEquals(0xFF9E9E9E, iconColor(title, R.id.titlebar_head_more));
        assertEquals(0xFFFFFFFF, iconColor(title, R.id.titlebar_head_right));

        List<String> clicks = new ArrayList<>();
        title.setLeftCilckListener(() -> clicks.add("left"));
        title.setMoreCilckListener(() -> clicks.add("more"));
        title.setRightCilckListener(() -> clicks.add("right"));
        title.setTitleCilckListener(() -> clicks.add("title"));
        // Setting a right text hides the more icon and shows the text view in its place.
        title.setRightText("完成");
        assertEquals(View.GONE, title.findViewById(R.id.titlebar_head_more).getVisibility());
        TextView rightText = title.findViewById(R.id.titlebar_head_right_tv);
        assertTrue(rightText.getVisibility() == View.VISIBLE && rightText.getText().toString().equals("完成"));
        for (int id : new int[]{R.id.titlebar_head_return, R.id.titlebar_head_more, R.id.titlebar_head_right_tv,
                R.id.titlebar_head_right, R.id.titlebar_head_tv}) {
            title.findViewById(id).performClick();
        }
        // Clicks happen in array order, and both the more icon and the right text view report
        // through the more listener, which is why "more" appears twice.
        assertEquals(Arrays.asList("left", "more", "more", "right", "title"), clicks);
    }

    /**
     * Throws ClassCastException if the icon's drawable is not a plain ColorDrawable.
     */
    private static int iconColor(View root, int id) {
        return ((ColorDrawable) ((ImageView) root.findViewById(id)).getDrawable()).getColor();
    }

    @Test
    public void selectNumberListsNumbersAndReportsTheRow() {
        // Gson's fromJson(String) reads leniently, so unquoted names and single-quoted strings
        // parse into a combo with its own number and two linked entries.
        ComBoEntity combo = new Gson().fromJson("{num:'85260000018',tclist:[{quyuname:'香港',msisdn:'85260000101'},"
                + "{quyuname:'澳门',msisdn:'85360000102'}]}", ComBoEntity.class);
        List<String> picked = new ArrayList<>();
        SelectNumberFrag frag = showPicker(combo, 1, picked);
        assertEquals(Arrays.asList("取消", "切换"), AppDriver.dialogTexts());
        List<String> rows = new ArrayList<>();
        // The anonymous Canvas records every drawText call, and rows painted in 0xFF333333 are
        // wrapped in brackets to mark the highlighted row.
        frag.getDialog().findViewById(R.id.dialog_wheel).draw(new Canvas() {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                rows.add(paint.getColor() == 0xFF333333 ? "[" + text + "]" : text);
            }
        });
        // Row 0 is the combo's own number under the 副卡号码 label, and each tclist entry follows as
        // "quyuname msisdn", so index 1 passed to showPicker highlights the first linked entry.
        assertEquals(Arrays.asList("副卡号码 85260000018", "[香港 85260000101]", "澳门 85360000102"), rows);
        frag.getDialog().findViewById(R.id.dialog_switch).performClick();
        AppDriver.idle(200);
        // The listener got transfer false and the highlighted index 1, and the dialog closed
        // afterwards.
        assertEquals(Arrays.asList("false 1"), picked);
        assertTrue(AppDriver.dialogTexts().isEmpty());

        // This picker opens at row 0, and a slow upward drag of exactly one row height moves the
        // selection down to row 1.
        View wheel = showPicker(combo, 0, picked).getDialog().findViewById(R.id.dialog_wheel);
        // Row height is 40dp in pixels, for example 80 at density 2.0.
        float row = 40 * activity.getResources().getDisplayMetrics().density;
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 300, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_MOVE, 10, 300 - row, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 3000, MotionEvent.ACTION_UP, 10, 300 - row, 0));
        // The fragment was not kept, so its dialog is reached as the latest shown one.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_switch).performClick();
        AppDriver.idle(200);
        assertEquals(Arrays.asList("false 1", "false 1"), picked);

        // Cancel closes the picker without calling the listener, so the list keeps its two earlier
        // entries.
        showPicker(combo, 2, picked).getDialog().findViewById(R.id.dialog_cancle).performClick();
        AppDriver.idle(200);
        assertEquals(2, picked.size());
        assertTrue(AppDriver.dialogTexts().isEmpty());
    }

    /**
     * The listener records each answer as "transfer index". show() commits its fragment
     * transaction asynchronously, so the idle lets the dialog exist before callers look it up.
     */
    private SelectNumberFrag showPicker(ComBoEntity combo, int index, List<String> picked) {
        SelectNumberFrag frag = new SelectNumberFrag((transfer, i) -> picked.add(transfer + " " + i));
        frag.show(activity.getSupportFragmentManager(), null);
        frag.setData(combo, index);
        AppDriver.idle(200);
        return frag;
    }

    @Test
    public void nineGridLoadsUrlsAndReportsClicks() {
        NineGridTestLayout grid = new NineGridTestLayout(activity);
        activity.setContentView(grid);
        List<String> clicks = new ArrayList<>();
        // The item position becomes the first number in the listener's "row_i" string.
        grid.setItemPosition(4);
        grid.setListener((row, i, url, urls, view) -> clicks.add(row + "_" + i + " " + url));
        String first = png("install1.png");
        String second = png("install2.png");
        grid.setUrlList(Arrays.asList(first, second));
        // The layout adds one child per URL as soon as the list is set, before any image has
        // loaded.
        assertEquals(2, grid.getChildCount());
        assertTrue(AppDriver.idleUntil(() -> loaded(grid.getChildAt(0)) && loaded(grid.getChildAt(1))));
        RatioImageView image = (RatioImageView) grid.getChildAt(1);
        // A grid of two shows square cells with a positive width.
        assertTrue(image.getWidth() > 0 && image.getWidth() == image.getHeight());
        image.performClick();
        // Clicking the second image reports position 4, index 1 and that image's URL.
        assertEquals(Arrays.asList("4_1 " + second), clicks);
    }

    /**
     * A drawable with no intrinsic size, such as a plain color, does not count as a loaded image.
     */
    private static boolean loaded(View image) {
        Drawable drawable = ((RatioImageView) image).getDrawable();
        return drawable != null && drawable.getIntrinsicWidth() > 0;
    }

    /**
     * The path is resolved against the working directory, so these tests expect to run from the
     * module folder.
     */
    private static String png(String name) {
        return "file://" + new File("src/main/res/drawable-xhdpi/" + name).getAbsolutePath();
    }

    @Test
    public void ratioImageHeightFollowsTheRatioAttribute() {
        RatioImageView image = new RatioImageView(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.ratio, "1.5").build());
        // The width is exact at 600, and the height spec of 100 is overridden by the ratio: 600 /
        // 1.5 = 400.
        image.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        assertEquals(400, image.getMeasuredHeight());
        // Without a ratio attribute the view keeps the exact height it was given.
        RatioImageView plain = new RatioImageView(activity);
        plain.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        assertEquals(100, plain.getMeasuredHeight());
    }

    @Test
    public void viewPagerSwallowsBrokenMultiTouch() {
        // Each exception type is thrown from canScroll during interception, and the pager must
        // answer false for both events rather than let the exception escape.
        for (RuntimeException bug : new RuntimeException[]{new IllegalArgumentException("pointerIndex out of range"),
                new ArrayIndexOutOfBoundsException()}) {
            CustomViewPager pager = new CustomViewPager(activity) {
                @Override
                protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
                    throw bug;
                }
            };
            assertFalse(pager.onInterceptTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0)));
            // A 50 px horizontal move after the down event is a drag, which is when ViewPager asks
            // canScroll whether a child can scroll.
            assertFalse(pager.onInterceptTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 150, 100, 0)));
        }
    }
}
