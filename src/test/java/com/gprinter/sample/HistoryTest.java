/*
 * Robolectric tests of the history list and the details screen: newest-first order, the tap that
 * opens details, showing returns, stepping by button and by swipe, printing a saved receipt, and
 * the database upgrade. Every test first binds a print service through PrinterHost and inserts
 * three orders through Orders, so positions 0 to 2 are fixed and only the middle one has returns.
 * The main looper is idled after a screen starts or a drag, so that posted work has run before any
 * assertion.
 */
package com.gprinter.sample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calnerix.sample.R;
import com.gprinter.aidl.GpService;
import com.gprinter.sqlite.MyDatabaseHepler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

	/**
	 * Tests open port 0 through this binder when they want printing to reach the print file.
	 */
	private GpService printer;
	private HistoryDetailsActivity details;

	/** Three saved orders; the middle one has returns. */
	@Before
	public void saveOrders() {
		printer = PrinterHost.bindPrinterService();
		Orders.insert("20260101080000", "张三", "苹果", false);
		Orders.insert("20260102080000", "李四", "香蕉", true);
		Orders.insert("20260103080000", "王五", "橘子", false);
	}

	private static void idle() {
		// Runs every task waiting on the main thread, so the views show the loaded order.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The details screen as the history list opens it for the order at position. */
	private void openDetails(int position, String order, String customer) {
		// These extras match the ones HistoryActivity sends, as the first test checks; ID is the
		// list position as text.
		Intent intent = new Intent().putExtra("ORDER", order).putExtra("CUSTOMER", customer)
				.putExtra("ID", String.valueOf(position));
		details = Robolectric.buildActivity(HistoryDetailsActivity.class, intent).setup().get();
		idle();
	}

	private String text(int id) {
		return ((TextView) details.findViewById(id)).getText().toString();
	}

	private String firstRow(int id) {
		// Rows are read from the adapters, so no layout pass is needed.
		return (String) ((ListView) details.findViewById(id)).getAdapter().getItem(0);
	}

	@Test
	public void historyListsNewestFirstAndATapOpensTheDetails() {
		HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
		idle();
		ListView list = history.findViewById(R.id.history_lv);
		assertEquals(3, list.getAdapter().getCount());
		// getChildAt returns row views only after a measure and layout pass.
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		View first = list.getChildAt(0);
		// Row 0 holds the order inserted last, so the list runs newest first; 10 is the total that
		// Orders.insert always stores.
		assertEquals("王五", ((TextView) first.findViewById(R.id.customer_tv)).getText().toString());
		assertEquals("20260103080000", ((TextView) first.findViewById(R.id.orders_tv)).getText().toString());
		assertEquals("10", ((TextView) first.findViewById(R.id.totalprice_tv)).getText().toString());

		// A tap on position 1 passes the middle order, and its ID extra is "1".
		list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
		Intent next = shadowOf(history).getNextStartedActivity();
		assertEquals(HistoryDetailsActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("20260102080000", next.getStringExtra("ORDER"));
		assertEquals("李四", next.getStringExtra("CUSTOMER"));
		assertEquals("1", next.getStringExtra("ID"));

		history.findViewById(R.id.history_tv).performClick();
		assertTrue(history.isFinishing());
	}

	@Test
	public void detailsShowTheOrderAndItsReturnsOnlyWhenItHasThem() {
		// For the middle order the net 7 is the gross 10 less its return of 3, and the return
		// section is visible.
		openDetails(1, "20260102080000", "李四");
		assertEquals("李四", text(R.id.customer_tv));
		assertEquals("香蕉", firstRow(R.id.good_list));
		assertEquals("2", firstRow(R.id.number_list));
		assertEquals("10", text(R.id.total_tv));
		assertEquals("7", text(R.id.real_total));
		assertEquals(View.VISIBLE, details.findViewById(R.id.rejected_ll).getVisibility());
		assertEquals("退香蕉", firstRow(R.id.regood_list));
		assertEquals("-3", text(R.id.retotal_tv));

		// An order with no return columns hides both return sections.
		openDetails(0, "20260103080000", "王五");
		assertEquals("橘子", firstRow(R.id.good_list));
		assertEquals(View.GONE, details.findViewById(R.id.rejected_ll).getVisibility());
		assertEquals(View.GONE, details.findViewById(R.id.re_ll).getVisibility());
	}

	@Test
	public void previousAndNextStepThroughTheOrdersToTheEdges() {
		// before_tv moves toward position 0, the newest order, and next_tv moves toward the
		// oldest; at either end a toast appears and the shown order stays the same.
		openDetails(1, "20260102080000", "李四");
		details.findViewById(R.id.before_tv).performClick();
		assertEquals("橘子", firstRow(R.id.good_list));
		assertEquals("王五", text(R.id.customer_tv));
		assertEquals(View.GONE, details.findViewById(R.id.rejected_ll).getVisibility());
		details.findViewById(R.id.before_tv).performClick();
		assertEquals("已经是第一条记录", ShadowToast.getTextOfLatestToast());
		details.findViewById(R.id.next_tv).performClick();
		details.findViewById(R.id.next_tv).performClick();
		assertEquals("苹果", firstRow(R.id.good_list));
		details.findViewById(R.id.next_tv).performClick();
		assertEquals("已经是最后一条记录", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Sends down, one halfway move and up at a fixed height through the window's root view, so the
	 * activity's own touch handling sees a horizontal drag.
	 */
	private void drag(float fromX, float toX) {
		View window = details.getWindow().getDecorView();
		long time = SystemClock.uptimeMillis();
		window.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, fromX, 300, 0));
		window.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 300, 0));
		window.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, toX, 300, 0));
		idle();
	}

	@Test
	public void aSwipeShowsThePreviousOrNextOrderAndTapsStillReachTheViews() {
		openDetails(1, "20260102080000", "李四");
		// A rightward drag acts like before_tv and a leftward one like next_tv, as the asserts
		// trace: middle, newest, middle, oldest.
		drag(100, 250);
		assertEquals("橘子", firstRow(R.id.good_list));
		drag(250, 100);
		assertEquals("香蕉", firstRow(R.id.good_list));
		drag(250, 100);
		assertEquals("苹果", firstRow(R.id.good_list));

		View before = details.findViewById(R.id.before_tv);
		int[] at = new int[2];
		before.getLocationInWindow(at);
		// A tap with no movement at the centre of before_tv must still reach the button through
		// the swipe handling, which steps from the oldest order back to the middle one.
		float x = at[0] + before.getWidth() / 2f, y = at[1] + before.getHeight() / 2f;
		long time = SystemClock.uptimeMillis();
		View window = details.getWindow().getDecorView();
		window.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
		window.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle();
		assertEquals("香蕉", firstRow(R.id.good_list));
	}

	@Test
	public void detailsPrintTheSavedReceipt() throws Exception {
		// With port 0 open the print goes through, and PrinterHost reads the receipt back from the
		// print file.
		printer.openPort(0, 3, "printer.local", 9100);
		openDetails(1, "20260102080000", "李四");
		details.findViewById(R.id.print_tv).performClick();
		String receipt = PrinterHost.printed();
		assertTrue(receipt.contains("客户: 李四"));
		assertTrue(receipt.contains("香蕉"));
		// The middle order's return row stores renumber 1, which appears as the return count.
		assertTrue(receipt.contains("退货     总数: 1"));
		assertNull(shadowOf(details).getNextStartedActivity());

		openDetails(0, "20260103080000", "王五");
		details.findViewById(R.id.print_tv).performClick();
		// Only the text written after the first receipt is checked, so the earlier return section
		// is not counted.
		assertFalse(PrinterHost.printed().substring(receipt.length()).contains("退货"));
	}

	@Test
	public void detailsPrintWithThePrinterClosedOpensTheConnectionScreen() throws Exception {
		// With no port open, printing shows the closed-printer toast, opens PrinterConnectDialog
		// and writes nothing.
		openDetails(0, "20260103080000", "王五");
		details.findViewById(R.id.print_tv).performClick();
		assertEquals("打印机未连接", ShadowToast.getTextOfLatestToast());
		Intent next = shadowOf(details).getNextStartedActivity();
		assertEquals(PrinterConnectDialog.class.getName(), next.getComponent().getClassName());
		assertEquals("", PrinterHost.printed());

		// Once the bound connections are told the service is gone, the same tap reports that the
		// service is not connected.
		PrinterHost.disconnectPrinterService();
		details.findViewById(R.id.print_tv).performClick();
		assertEquals("打印服务未连接", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void anUpgradeStartsTheHistoryTableAnew() {
		// Calling onUpgrade directly must leave the history table empty, and the table must still
		// accept new orders.
		MyDatabaseHepler helper = new MyDatabaseHepler(RuntimeEnvironment.getApplication());
		SQLiteDatabase db = helper.getWritableDatabase();
		helper.onUpgrade(db, 1, 2);
		assertEquals(0, Orders.count());
		Orders.insert("20260104080000", "赵六", "桃", false);
		assertEquals("赵六", Orders.last("customer"));
	}
}
