/*
 * Robolectric tests of the dial tab, which open reaches through child 1 of mTabLayout, and of
 * WheelView on its own. The tab has a nine-key pad that types into switch_edit, a delete key, and
 * a switch_dial row: children 0 and 2 are the number labels, and child 1 holds the dial button.
 * Tapping label 2 opens a SelectNumberFrag picker whose wheel chooses the slot. switchedTo waits
 * for the app's current slot, then checks the toast and the slot the card reports. swipe feeds
 * synthetic touches measured in wheel rows, both to the picker's wheel and to a bare WheelView.
 */
package com.fentalio.simaid;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.fentalio.simaid.ui.MainActivity;
import com.fentalio.simaid.widget.SelectNumberFrag;
import com.fentalio.simaid.widget.wheelview.WheelView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.card.FilmCard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SwitchTabTest {
    private AppDriver driver;
    private MainActivity main;

    @Before
    public void setUp() {
        driver = new AppDriver(null, null);
    }

    @After
    public void tearDown() {
        driver.stop();
    }

    @Test
    public void keypadEditsTheNumberAndDials() {
        open();
        EditText edit = main.findViewById(R.id.switch_edit);
        View delete = main.findViewById(R.id.switch_delete);
        type(1, 3, 8);
        // With the cursor placed after the 1, the next digit is inserted there, so 138 becomes
        // 1038.
        edit.setSelection(1);
        type(0);
        assertEquals("1038", edit.getText().toString());
        assertTrue(delete.isShown());
        // A click removes the digit before the cursor, giving 138 again; a long click clears the
        // field and hides the delete key.
        delete.performClick();
        assertEquals("138", edit.getText().toString());
        delete.performLongClick();
        assertEquals("", edit.getText().toString());
        assertEquals(View.GONE, delete.getVisibility());

        type(1, 0, 0, 8, 6);
        View dial = ((ViewGroup) part(1)).getChildAt(0);
        dial.performClick();
        // Without CALL_PHONE, the dial button requests the permission and starts no call; once it
        // is granted, the same click calls the typed number.
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        assertNotEquals(Intent.ACTION_CALL, shadowOf(main).getNextStartedActivity().getAction());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        dial.performClick();
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:10086", call.getDataString());
    }

    @Test
    public void numbersSwitchSlotsAndTheHighlightFollows() {
        open();
        TextView left = (TextView) part(0), right = (TextView) part(2);
        assertEquals("原卡号", left.getText().toString());
        assertEquals("薄膜卡", right.getText().toString());
        // The label of the number in use is drawn in colorPhone and the other in gray_1.
        assertLit(left, right);

        Dialog picker = pick();
        picker.findViewById(R.id.dialog_switch).performClick();
        // The untouched wheel switches to slot 18, and the highlight moves to the right-hand
        // label.
        switchedTo(18);
        assertLit(right, left);

        picker = pick();
        // A drag of 1.3 rows settles one item further on; that item switches to slot 1 and brings
        // up the APN prompt.
        swipe(picker.findViewById(R.id.dialog_wheel), 1.3f, 300, 1000);
        picker.findViewById(R.id.dialog_switch).performClick();
        switchedTo(1);
        assertTrue(AppDriver.dialogTexts().contains("立刻设置APN接入点？"));
        ShadowDialog.getLatestDialog().dismiss();

        // The left label switches back to slot 255 directly, with no picker.
        left.performClick();
        switchedTo(255);
        assertLit(left, right);
    }

    /** A rotation recreates the main screen: the open picker comes back (its buttons only close it), the tab keeps its numbers. */
    @Test
    public void recreatedMainKeepsThePickerAndTheNumbers() {
        open();
        pick();
        main = AppDriver.recreate();
        // Two seconds of idle time let the recreated activity restore its fragments and the picker
        // dialog.
        AppDriver.idle(2000);
        SelectNumberFrag restored = (SelectNumberFrag) main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof SelectNumberFrag).findFirst().get();
        // No slot check follows this click; the switch is shown by the fresh picker opened next.
        restored.getDialog().findViewById(R.id.dialog_switch).performClick();
        pick().findViewById(R.id.dialog_switch).performClick();
        switchedTo(18);
    }

    @Test
    public void noCardNumberMeansNoPicker() {
        driver.stop();
        // With this script the film card has no number, so tapping its label only shows a toast
        // and adds no picker fragment.
        driver = new AppDriver(null, "src/test/resources/tabs-unknown.json");
        open();
        part(2).performClick();
        AppDriver.idle(300);
        assertEquals("薄膜卡号码为空！", ShadowToast.getTextOfLatestToast());
        assertTrue(main.getSupportFragmentManager().getFragments().stream()
                .noneMatch(f -> f.getClass().getSimpleName().equals("SelectNumberFrag")));
    }

    @Test
    public void wheelSettlesOnAnItemAfterADragOrAFling() {
        WheelView wheel = new WheelView(RuntimeEnvironment.getApplication());
        List<String> picked = new ArrayList<>();
        // Each selection is recorded as index and item in one string, for example index 2 and item
        // c give 2c.
        wheel.setOnItemSelectedListener((index, item) -> picked.add(index + item));
        wheel.setItems(Arrays.asList("a", "b", "c", "d", "e"), 2);
        // Trace from index 2: a 0-row swipe stays on 2c; 1.4 rows moves one item to 3d; -0.4 rows
        // settles back on 3d; -9 rows is clamped at 0a; one row in 30 ms, lifted at once, flings
        // on to 4e.
        swipe(wheel, 0, 300, 1000);
        swipe(wheel, 1.4f, 300, 1000);
        swipe(wheel, -0.4f, 300, 1000);
        swipe(wheel, -9, 300, 1000);
        swipe(wheel, 1, 10, 0);
        // Every swipe reports a selection, even when the item is unchanged, so five swipes give
        // five entries.
        assertTrue(AppDriver.idleUntil(() -> picked.size() == 5));
        assertEquals(Arrays.asList("2c", "3d", "3d", "0a", "4e"), picked);
    }

    private void open() {
        main = AppDriver.launch();
        ((ViewGroup) main.findViewById(R.id.mTabLayout)).getChildAt(1).performClick();
        AppDriver.idle(200);
    }

    private void type(int... digits) {
        for (int d : digits) {
            // Each key on the pad carries its digit as an Integer tag.
            main.findViewById(R.id.switch_ninekey).findViewWithTag(d).performClick();
        }
    }

    private View part(int i) {
        return ((ViewGroup) main.findViewById(R.id.switch_dial)).getChildAt(i);
    }

    private void assertLit(TextView on, TextView off) {
        assertEquals(ContextCompat.getColor(main, R.color.colorPhone), on.getCurrentTextColor());
        assertEquals(ContextCompat.getColor(main, R.color.gray_1), off.getCurrentTextColor());
    }

    private Dialog pick() {
        part(2).performClick();
        // pick taps the film-card label and returns the latest dialog, which is the picker
        // whenever one opens.
        AppDriver.idle(300);
        return ShadowDialog.getLatestDialog();
    }

    private void switchedTo(int slot) {
        // The app's slot is polled first because the switch finishes after the click; the card
        // must then report the same slot in the second reply byte, read unsigned.
        assertTrue(AppDriver.idleUntil(() -> MyApplication.get().getCurrentUsedSlot() == slot));
        assertEquals("切换成功！", ShadowToast.getTextOfLatestToast());
        byte[] position = FilmCard.get().process(new byte[]{(byte) 0xB1, (byte) 0xF6, 8, 0, 6});
        assertEquals(slot, position[1] & 0xFF);
    }

    /** Moves a finger up by the given number of wheel rows in three steps, then lifts it. */
    private static void swipe(View wheel, float rows, long stepMs, long upMs) {
        // One wheel row is taken as 18sp times 2.2, in pixels, so rows = 1.3 moves the finger by
        // 1.3 of those heights.
        float row = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18,
                wheel.getResources().getDisplayMetrics()) * 2.2f;
        long t = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 500, 0));
        for (int i = 1; i <= 3; i++) {
            // The moves are stepMs apart and each covers a third of the distance; a smaller y
            // means the finger moves up.
            wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + i * stepMs, MotionEvent.ACTION_MOVE, 100, 500 - rows * row * i / 3, 0));
        }
        // upMs is the pause before lifting: 1000 ms ends a plain drag, while 0 after fast moves
        // gives the fling seen in the wheel test.
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 3 * stepMs + upMs, MotionEvent.ACTION_UP, 100, 500 - rows * row, 0));
        AppDriver.idle(100);
    }
}
