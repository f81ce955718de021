/*
 * Robolectric tests of the main order screen: the clock, row and summary totals, appending rows,
 * saving, printing, starting a new order, the printer state in the title, and reconnecting from
 * stored preferences. Each test binds a new print service through PrinterHost, and start() builds
 * and idles the activity. Text is set directly on the EditTexts and totals are checked with no
 * idle in between, so the screen's watchers recompute as each text changes.
 */
package com.gprinter.sample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.DeadObjectException;
import android.os.Looper;
import android.os.RemoteException;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calnerix.sample.R;
import com.gprinter.aidl.GpService;
import com.gprinter.service.GpPrintService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private GpService printer;
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void bindPrinter() {
		printer = PrinterHost.bindPrinterService();
	}

	private void start() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		idle();
	}

	/** The threads that run the clock of a main screen. */
	private static Set<Thread> clocks() {
		// A thread counts when any frame of its current stack is MainActivity's run, so clock
		// threads from earlier screens still alive are found too; callers subtract a snapshot
		// taken before start.
		Set<Thread> clocks = new HashSet<Thread>();
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			for (StackTraceElement frame : thread.getValue()) {
				if (frame.getClassName().equals(MainActivity.class.getName())
						&& frame.getMethodName().equals("run")) {
					clocks.add(thread.getKey());
				}
			}
		}
		return clocks;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void type(int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	private int rows(int id) {
		return ((LinearLayout) activity.findViewById(id)).getChildCount();
	}

	/** Two purchase rows: 苹果 3 x 25 and 梨 2 x 10. */
	private void typeOrder() {
		// Row totals are 3 x 25 = 75 and 2 x 10 = 20, giving five items and a sum of 95.
		type(R.id.good_1, "苹果");
		type(R.id.num_1, "3");
		type(R.id.price_1, "25");
		type(R.id.good_2, "梨");
		type(R.id.num_2, "2");
		type(R.id.price_2, "10");
	}

	@Test
	public void startShowsTheOrderFormAndTheClock() throws Exception {
		start();
		// The form starts with ten purchase rows and four return rows.
		assertEquals(10, rows(R.id.buy_ll));
		assertEquals(4, rows(R.id.rejected_ll));
		// The real sleep gives the clock thread time to post, and the idle applies what it posted.
		Thread.sleep(300);
		idle();
		String time = text(R.id.time_tv);
		assertTrue(text(R.id.date_tv).matches("\\d{4}年\\d\\d月\\d\\d日"));
		assertTrue(time.matches("\\d\\d:\\d\\d:\\d\\d"));
		// Moving the looper clock forward two seconds, plus another real sleep, means the time
		// text must have changed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Thread.sleep(1500);
		idle();
		assertFalse(time.equals(text(R.id.time_tv)));
	}

	@Test
	public void purchaseRowsFillTheirTotalsAndTheSums() {
		start();
		typeOrder();
		assertEquals("75", text(R.id.total_1));
		assertEquals("20", text(R.id.total_2));
		assertEquals("5", text(R.id.num));
		assertEquals("95", text(R.id.total));
		assertEquals("95", text(R.id.real_total));
		// Clearing a count blanks that row's total and removes it from the sum, 95 - 20 = 75; then
		// 4 x 25 gives 100.
		type(R.id.num_2, "");
		assertEquals("", text(R.id.total_2));
		assertEquals("75", text(R.id.total));
		type(R.id.num_1, "4");
		assertEquals("100", text(R.id.total_1));
		assertEquals("100", text(R.id.total));
		// A purchase row is appended only when the last row has both a count and a price.
		type(R.id.num_10, "1");
		assertEquals(10, rows(R.id.buy_ll));
		type(R.id.price_10, "4");
		assertEquals("4", text(R.id.total_10));
		assertEquals(11, rows(R.id.buy_ll));
	}

	@Test
	public void returnRowsAreNegativeAndTakenFromTheNetTotal() {
		start();
		typeOrder();
		type(R.id.rejected_good_1, "坏梨");
		type(R.id.rejected_num_1, "2");
		type(R.id.rejected_price_1, "10");
		// Return totals are negated: 2 x 10 gives -20 and a net of 95 - 20 = 75; with a count of 3
		// they become -30 and 65.
		assertEquals("-20", text(R.id.rejected_total_1));
		assertEquals("2", text(R.id.rejected_num));
		assertEquals("-20", text(R.id.rejected_total));
		assertEquals("75", text(R.id.real_total));
		type(R.id.rejected_num_1, "3");
		assertEquals("-30", text(R.id.rejected_total_1));
		assertEquals("-30", text(R.id.rejected_total));
		assertEquals("65", text(R.id.real_total));
		// The same rule applies to the fourth return row.
		type(R.id.rejected_num_4, "1");
		assertEquals(4, rows(R.id.rejected_ll));
		type(R.id.rejected_price_4, "1");
		assertEquals(5, rows(R.id.rejected_ll));
	}

	@Test
	public void saveStoresTheOrderOnceUntilItIsEdited() {
		start();
		// An empty form saves nothing and shows the no-data toast.
		click(R.id.save_tv);
		assertEquals("无数据", ShadowToast.getTextOfLatestToast());
		typeOrder();
		type(R.id.rejected_good_1, "坏梨");
		type(R.id.rejected_num_1, "1");
		type(R.id.rejected_price_1, "10");
		click(R.id.save_tv);
		assertEquals(1, Orders.count());
		// With no customer typed, a fixed placeholder is stored; goods are joined with ", " and
		// numbers with ","; the net is 95 - 10 = 85.
		assertEquals("未填写", Orders.last("customer"));
		assertEquals("苹果, 梨", Orders.last("goods"));
		assertEquals("3,2", Orders.last("number"));
		assertEquals("25,10", Orders.last("price"));
		assertEquals("75,20", Orders.last("total"));
		assertEquals("95", Orders.last("pricetotal"));
		assertEquals("-10", Orders.last("retotal"));
		assertEquals("85", Orders.last("realpricetotal"));
		assertTrue(Orders.last("orders").matches("\\d{14}"));

		// Saving again with no edits only shows the already-saved toast and adds no row.
		click(R.id.save_tv);
		assertEquals("已保存", ShadowToast.getTextOfLatestToast());
		assertEquals(1, Orders.count());

		type(R.id.customer_et, "王五");
		type(R.id.num_2, "40");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// After edits a save adds a second row, with the second total now 40 x 10 = 400.
		click(R.id.save_tv);
		assertEquals(2, Orders.count());
		assertEquals("王五", Orders.last("customer"));
		assertEquals("苹果, 梨", Orders.last("goods"));
		assertEquals("75,400", Orders.last("total"));
	}

	@Test
	public void printSendsTheReceiptAndSavesAnUnsavedOrderOnce() throws Exception {
		// Port 0 is opened before start, so printing reaches the print file.
		printer.openPort(0, 3, "printer.local", 9100);
		start();
		click(R.id.print_tv);
		assertEquals("无数据", ShadowToast.getTextOfLatestToast());
		typeOrder();
		click(R.id.print_tv);
		String receipt = PrinterHost.printed();
		assertTrue(receipt.contains("苹果"));
		// 3 + 2 gives the purchase count 5; with no return rows the return section is left out.
		assertTrue(receipt.contains("进货     总数: 5"));
		assertFalse(receipt.contains("退货"));
		assertTrue(receipt.contains("\u001b!\u0030"));
		// Printing an order not yet saved also saves it, once.
		assertEquals(1, Orders.count());

		type(R.id.rejected_good_1, "坏梨");
		type(R.id.rejected_num_1, "1");
		type(R.id.rejected_price_1, "10");
		type(R.id.num_10, "1");
		type(R.id.price_10, "4");
		// Entering a count and price in row 10 appended an eleventh row, whose children 0, 1 and 2
		// are good, count and price.
		LinearLayout appended = (LinearLayout) ((LinearLayout) activity.findViewById(R.id.buy_ll)).getChildAt(10);
		((EditText) appended.getChildAt(0)).setText("李子");
		((EditText) appended.getChildAt(1)).setText("2");
		((EditText) appended.getChildAt(2)).setText("5");
		click(R.id.save_tv);
		// The order was saved just before, so this print adds no row, and the second receipt lists
		// each purchase once.
		click(R.id.print_tv);
		String second = PrinterHost.printed().substring(receipt.length());
		assertTrue(second.contains("坏梨"));
		assertTrue(second.contains("李子"));
		assertTrue(second.contains("退货     总数: 1"));
		assertEquals(1, second.split("苹果", -1).length - 1);
		assertEquals(2, Orders.count());
	}

	@Test
	public void printWithThePrinterClosedShowsTheErrorAndTheConnectionScreen() throws Exception {
		start();
		typeOrder();
		click(R.id.print_tv);
		// With the service bound but no port open, printing shows the closed-printer toast, opens
		// PrinterConnectDialog with printer 0's state false, prints nothing and saves nothing.
		assertEquals("打印机未连接", ShadowToast.getTextOfLatestToast());
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(PrinterConnectDialog.class.getName(), next.getComponent().getClassName());
		assertFalse(next.getBooleanArrayExtra(MainActivity.CONNECT_STATUS)[0]);
		assertEquals("", PrinterHost.printed());
		assertEquals(0, Orders.count());

		// Once the connections hear the service is gone, the tap reports the service missing.
		PrinterHost.disconnectPrinterService();
		click(R.id.print_tv);
		assertEquals("打印服务未连接", ShadowToast.getTextOfLatestToast());

		Application app = RuntimeEnvironment.getApplication();
		Intent bind = new Intent("com.gprinter.aidl.GpPrintService");
		// Here openPort returns 0, the status is 3 and every send throws DeadObjectException; a
		// new screen bound to this binder shows the print-failed toast and saves nothing.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(app, GpPrintService.class), new GpService.Stub() {
					@Override
					public int openPort(int printerId, int portType, String address, int portNumber) {
						return 0;
					}

					@Override
					public int getPrinterConnectStatus(int printerId) {
						return 3;
					}

					@Override
					public int sendEscCommand(int printerId, String base64) throws RemoteException {
						throw new DeadObjectException();
					}
				});
		start();
		typeOrder();
		click(R.id.print_tv);
		assertEquals("打印失败", ShadowToast.getTextOfLatestToast());
		assertEquals(0, Orders.count());
	}

	@Test
	public void newOrderBlanksTheForm() throws Exception {
		// Threads that were already alive are left out, so only this test's clocks are counted.
		Set<Thread> before = clocks();
		start();
		typeOrder();
		type(R.id.rejected_num_1, "1");
		type(R.id.rejected_price_1, "10");
		type(R.id.customer_et, "王五");
		// New order blanks purchase rows, return rows and customer, so totals then follow only the
		// row typed afterwards: 2 x 3 = 6, with no return subtracted.
		click(R.id.new_bulit_tv);
		assertEquals("", text(R.id.good_1));
		assertEquals("", text(R.id.total_1));
		assertEquals("", text(R.id.customer_et));
		type(R.id.num_1, "2");
		type(R.id.price_1, "3");
		assertEquals("6", text(R.id.total));
		assertEquals("6", text(R.id.real_total));

		// After a second new order exactly one new clock thread remains, and destroying the
		// activity must end it within two seconds.
		click(R.id.new_bulit_tv);
		Set<Thread> clocks = clocks();
		clocks.removeAll(before);
		assertEquals(1, clocks.size());
		controller.pause().stop().destroy();
		Thread clock = clocks.iterator().next();
		clock.join(2000);
		assertFalse(clock.isAlive());
	}

	@Test
	public void titleTellsThePrinterState() throws Exception {
		start();
		// The title toast follows printer 0: disconnected, connected after openPort, then
		// disconnected once the service is gone.
		click(R.id.title_tv);
		assertEquals("打印机：0 连接状态：打印机断开", ShadowToast.getTextOfLatestToast());
		printer.openPort(0, 3, "printer.local", 9100);
		click(R.id.title_tv);
		assertEquals("打印机：0 连接状态：打印机已连接", ShadowToast.getTextOfLatestToast());
		PrinterHost.disconnectPrinterService();
		click(R.id.title_tv);
		assertEquals("打印机：0 连接状态：打印机断开", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void startReconnectsTheStoredPrinter() throws Exception {
		// With no stored preferences the status stays 0; after they are written, the next start
		// reopens the port and the status reads 3.
		start();
		assertEquals(0, printer.getPrinterConnectStatus(0));
		RuntimeEnvironment.getApplication().getSharedPreferences("ConnectPort", Context.MODE_PRIVATE)
				.edit().putInt("ConnectPort", 0).putInt("ConnectType", 3)
				.putString("ConnectAdd", "printer.local").commit();
		start();
		assertEquals(3, printer.getPrinterConnectStatus(0));
	}

	@Test
	public void historyOpensTheSavedOrders() {
		start();
		click(R.id.history_tv);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(HistoryActivity.class.getName(), next.getComponent().getClassName());
	}
}
