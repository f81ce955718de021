/*
 * Shows one saved order from the history table, including its returns when it has any, lets the
 * user step to neighbouring orders by buttons or horizontal swipe, and prints the shown order as a
 * receipt through a bound printer service. onCreate reads the order value and starting index from
 * the intent, loads every order value into orderList with the same descending sort as the list
 * screen, and binds the service. initView then loads the matching row into fields, arrays and
 * adapters. BeforeOrder and NextOrder move the index, swap orderString and rerun initView, and
 * sendReceipt formats whatever initView last loaded.
 */
package com.gprinter.sample;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gprinter.aidl.GpService;
import com.gprinter.command.EscCommand;
import com.gprinter.command.GpCom;
import com.gprinter.sqlite.MyDatabaseHepler;
import com.gprinter.view.MyListview;
import com.calnerix.sample.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.commons.lang.ArrayUtils;

public class HistoryDetailsActivity extends Activity {

	private MyDatabaseHepler dbhHepler;
	private SQLiteDatabase db;
	private static final String TABLE_NAME = "history";
	private TextView customer_tv, date_tv, num_tv, price_tv, order_tv,
			real_total, renum_tv, reprice_tv, print_tv;
	private MyListview goodlist, pricelist, numberlist, totallist, regoodlist,
			repricelist, renumberlist, retotallist;
	/**
	 * Raw column values of the shown row; list columns hold comma-separated values that initView
	 * splits into the parallel arrays below, and sendReceipt reads both the raw and the split
	 * forms.
	 */
	private String orderString, customerString, goodString, numberString,
			priceString, totalString, pricetotalString, dateString,
			regoodString, renumberString, repriceString, retotalString,
			repricetotalString;
	private String goodnumberString, regoodnumberString;

	private String[] arraygood;
	private String[] arrayprice;
	private String[] arraynumber;
	private String[] arraytotal;
	private String realpricetotal;
	private String address, phone, bank, mobile, banknum, name;
	/**
	 * Stays null when the shown order has no returns; sendReceipt uses it to decide whether to
	 * print the returns block.
	 */
	private String[] arrayretotal = null;
	private String[] arrayregood;
	private String[] arrayreprice;
	private String[] arrayrenumber;
	/**
	 * Index of the shown order in orderList; id is the parsed form of the ID extra and is what
	 * BeforeOrder and NextOrder move.
	 */
	private String ID;
	private int id;
	/**
	 * Boundary message; while it is non-null a message was already shown at the current end, so
	 * repeated swipes there stay silent until a move succeeds.
	 */
	private Toast toast;
	private LinearLayout rejected_ll, re_ll;

	/**
	 * Set when the service binds and cleared when it disconnects; sendReceipt checks it for null
	 * before sending.
	 */
	private GpService mGpService = null;
	private PrinterServiceConnection conn = null;
	private int mPrinterIndex = 0;
	public int rell;
	/**
	 * 999 and the empty string are the initial values that onServiceConnected treats as no port
	 * configured.
	 */
	public int CONNECTPORT = 999;
	public String CONNECTADD = "";
	public int CONNECTTYPE = 999;
	private List<String> orderList = new ArrayList<String>();
	/**
	 * An instance field starting at 0, so the setup block in onCreate runs once for each new
	 * instance.
	 */
	private int FRESH = 0;
	/**
	 * Down and up x positions shared by dispatchTouchEvent to measure a swipe.
	 */
	private float x1 = 0, x2 = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (FRESH == 0) {
			connection();
			// Window features must be requested before setContentView, which follows this block.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			orderString = getIntent().getStringExtra("ORDER");
			customerString = getIntent().getStringExtra("CUSTOMER");
			ID = getIntent().getStringExtra("ID");
			// Integer.parseInt throws NumberFormatException on a missing or non-numeric extra, so
			// callers must pass ID as text the way HistoryActivity does.
			id = Integer.parseInt(ID);
			// Must run before initView, which queries db and reads orderList.
			initDatabase();
			FRESH = 1;
		}
		setContentView(R.layout.history_details_activity);

		initView();
	}

	private void initDatabase() {

		dbhHepler = new MyDatabaseHepler(getApplicationContext());
		db = dbhHepler.getWritableDatabase();
		// Same table and sort as the list screen, so orderList.get(id) returns the order shown at
		// that position there.
		Cursor cursor = db.query(TABLE_NAME, null, null, null, null, null,
				"orders desc");
		while (cursor.moveToNext()) {
			String orderString = cursor.getString(cursor
					.getColumnIndex("orders"));
			orderList.add(orderString);
		}
		cursor.close();
	}

	private void connection() {
		conn = new PrinterServiceConnection();
		// Binding by the print service's action starts the service if needed; mGpService is only
		// filled later, asynchronously, in onServiceConnected.
		Intent intent = new Intent("com.gprinter.aidl.GpPrintService");
		bindService(intent, conn, Context.BIND_AUTO_CREATE); // bindService
	}

	void connectToDevice() {
		try {
			// Opens the port described by the CONNECT fields and stores the result in rell; a
			// remote failure is only logged.
			rell = mGpService.openPort(CONNECTPORT, CONNECTTYPE, CONNECTADD, 0);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	private void initView() {

		// Runs on first show and again after each order change, so it re-finds views, re-sets
		// listeners and rebuilds every adapter for the current orderString.
		goodlist = (MyListview) findViewById(R.id.good_list);
		pricelist = (MyListview) findViewById(R.id.price_list);
		numberlist = (MyListview) findViewById(R.id.number_list);
		totallist = (MyListview) findViewById(R.id.total_list);
		customer_tv = (TextView) findViewById(R.id.customer_tv);
		date_tv = (TextView) findViewById(R.id.date_tv);
		num_tv = (TextView) findViewById(R.id.num_tv);
		price_tv = (TextView) findViewById(R.id.total_tv);
		real_total = (TextView) findViewById(R.id.real_total);
		Log.e("test", "size=" + orderList.size());
		Log.e("test", "id=" + id);
		Log.e("test", "order=" + orderString);
		findViewById(R.id.before_tv).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BeforeOrder();

			}
		});
		findViewById(R.id.next_tv).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NextOrder();
			}
		});
		findViewById(R.id.history_tv).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();

			}
		});
		findViewById(R.id.print_tv).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendReceipt();
			}
		});

		// Selects rows whose orders column equals orderString; if several match, the loop leaves
		// the last row's values in the fields, and if none match the fields keep whatever they
		// held before.
		Cursor cursor = db.query(TABLE_NAME, null, "orders=?",
				new String[] { orderString }, null, null, null);
		while (cursor.moveToNext()) {

			customerString = cursor.getString(cursor.getColumnIndex("customer"));
			goodString = cursor.getString(cursor.getColumnIndex("goods"));
			numberString = cursor.getString(cursor.getColumnIndex("number"));
			priceString = cursor.getString(cursor.getColumnIndex("price"));
			totalString = cursor.getString(cursor.getColumnIndex("total"));
			dateString = cursor.getString(cursor.getColumnIndex("date"));
			goodnumberString = cursor.getString(cursor
					.getColumnIndex("goodnumber"));
			pricetotalString = cursor.getString(cursor
					.getColumnIndex("pricetotal"));
			regoodString = cursor.getString(cursor.getColumnIndex("regoods"));
			repriceString = cursor.getString(cursor.getColumnIndex("reprice"));
			renumberString = cursor
					.getString(cursor.getColumnIndex("renumber"));
			retotalString = cursor.getString(cursor.getColumnIndex("retotal"));
			regoodnumberString = cursor.getString(cursor
					.getColumnIndex("regoodnumber"));
			repricetotalString = cursor.getString(cursor
					.getColumnIndex("repricetotal"));
			realpricetotal = cursor.getString(cursor
					.getColumnIndex("realpricetotal"));
			address = cursor.getString(cursor.getColumnIndex("address"));
			phone = cursor.getString(cursor.getColumnIndex("phone"));
			mobile = cursor.getString(cursor.getColumnIndex("mobile"));
			bank = cursor.getString(cursor.getColumnIndex("bank"));
			name = cursor.getString(cursor.getColumnIndex("name"));
			banknum = cursor.getString(cursor.getColumnIndex("banknum"));

		}
		cursor.close();
		Log.e("lxy", "cu=" + customerString);
		// A null or empty customer shows a placeholder text instead of the name.
		if (customerString == "" || TextUtils.isEmpty(customerString)) {

			customer_tv.setText("未填写");
		} else {
			customer_tv.setText(customerString);
		}
		// The pattern [,] is a one-comma character class, so "a,b,c" gives three entries;
		// String.split drops trailing empty entries, so "a,b," gives two. sendReceipt reads these
		// four arrays index by index and expects them to be the same length.
		arraygood = goodString.split("[,]");
		arrayprice = priceString.split("[,]");
		arraynumber = numberString.split("[,]");
		arraytotal = totalString.split("[,]");

		date_tv.setText(dateString);
		num_tv.setText(goodnumberString);
		price_tv.setText(pricetotalString);
		real_total.setText(realpricetotal);
		ArrayAdapter<String> goodadapter = new ArrayAdapter<String>(this,
				R.layout.item_history_detail, R.id.history_detail, arraygood);
		ArrayAdapter<String> priceadapter = new ArrayAdapter<String>(this,
				R.layout.item_history_detail, R.id.history_detail, arrayprice);
		ArrayAdapter<String> numberadapter = new ArrayAdapter<String>(this,
				R.layout.item_history_detail, R.id.history_detail, arraynumber);
		ArrayAdapter<String> totaladapter = new ArrayAdapter<String>(this,
				R.layout.item_history_detail, R.id.history_detail, arraytotal);

		pricelist.setAdapter(priceadapter);
		goodlist.setAdapter(goodadapter);
		numberlist.setAdapter(numberadapter);
		totallist.setAdapter(totaladapter);
		Log.e("lxy", "num1=" + numberString);
		Log.e("lxy", "num=" + arraynumber);

		if (retotalString == "" || TextUtils.isEmpty(retotalString)) {
			// no returns on this order; drop those of a previously shown one
			arrayretotal = null;
			findViewById(R.id.rejected_ll).setVisibility(View.GONE);
			findViewById(R.id.re_ll).setVisibility(View.GONE);
		} else {
			Log.e("lxy", "re=" + retotalString);
			// These views are looked up only in this branch, so regoodlist and its siblings stay
			// null until an order with returns has been shown.
			rejected_ll = (LinearLayout) findViewById(R.id.rejected_ll);
			rejected_ll.setVisibility(View.VISIBLE);
			regoodlist = (MyListview) findViewById(R.id.regood_list);
			repricelist = (MyListview) findViewById(R.id.reprice_list);
			renumberlist = (MyListview) findViewById(R.id.renumber_list);
			retotallist = (MyListview) findViewById(R.id.retotal_list);
			re_ll = (LinearLayout) findViewById(R.id.re_ll);
			re_ll.setVisibility(View.VISIBLE);
			renum_tv = (TextView) findViewById(R.id.renum_tv);
			reprice_tv = (TextView) findViewById(R.id.retotal_tv);
			arrayregood = regoodString.split("[,]");
			arrayrenumber = renumberString.split("[,]");
			arrayreprice = repriceString.split("[,]");
			arrayretotal = retotalString.split("[,]");

			ArrayAdapter<String> regoodAdapter = new ArrayAdapter<String>(this,
					R.layout.item_history_detail, R.id.history_detail,
					arrayregood);
			ArrayAdapter<String> repriceAdapter = new ArrayAdapter<String>(
					this, R.layout.item_history_detail, R.id.history_detail,
					arrayreprice);
			ArrayAdapter<String> renumberAdapter = new ArrayAdapter<String>(
					this, R.layout.item_history_detail, R.id.history_detail,
					arrayrenumber);
			ArrayAdapter<String> retotalAdapter = new ArrayAdapter<String>(this,
					R.layout.item_history_detail, R.id.history_detail,
					arrayretotal);
			regoodlist.setAdapter(regoodAdapter);
			repricelist.setAdapter(repriceAdapter);
			renumberlist.setAdapter(renumberAdapter);
			retotallist.setAdapter(retotalAdapter);
			renum_tv.setText(regoodnumberString);
			reprice_tv.setText(repricetotalString);

		}

	}

	/**
	 * Tracks the binding to the print service; a successful bind is the only place mGpService gets
	 * a value.
	 */
	class PrinterServiceConnection implements ServiceConnection {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.i("ServiceConnection", "onServiceDisconnected() called");
			mGpService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {

			mGpService = GpService.Stub.asInterface(service);
			// Opens a port automatically only when all three CONNECT fields differ from their
			// initial values.
			if (CONNECTPORT != 999 && CONNECTTYPE != 999 && CONNECTADD != "") {
				connectToDevice();
			}
		}
	}

	/**
	 * 写命令打印
	 */
	void sendReceipt() {

		// Builds the whole receipt as ESC/POS commands in memory first; nothing reaches the
		// printer until the single sendEscCommand call at the end.
		EscCommand esc = new EscCommand();
		esc.addPrintAndLineFeed();
		esc.addPrintAndLineFeed();

		esc.addSelectJustification(EscCommand.JUSTIFICATION.CENTER);// 设置打印居中
		esc.addSelectPrintModes(EscCommand.FONT.FONTA, EscCommand.ENABLE.OFF,
				EscCommand.ENABLE.ON, EscCommand.ENABLE.ON,
				EscCommand.ENABLE.OFF); // 设置为倍高倍宽

		esc.addText("  某    店  \n"); // 打印文字
		esc.addPrintAndLineFeed();

		esc.addSelectPrintModes(EscCommand.FONT.FONTA, EscCommand.ENABLE.OFF,
				EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF,
				EscCommand.ENABLE.OFF);// 取消倍高倍宽

		esc.addSelectJustification(EscCommand.JUSTIFICATION.LEFT);// 设置打印左对齐

		esc.addText("--------------------------------\n"); // 打印文字
		esc.addText("时间: " + dateString + "\n");
		esc.addText("--------------------------------\n"); // 打印文字
		esc.addText("客户: " + customerString + "\n");
		esc.addText("--------------------------------\n"); // 打印文字
		esc.addText("名称        数量    单价    金额\n");
		esc.addText("--------------------------------\n"); // 打印文字
		// Each row fits name, quantity, unit price and amount into 16 + 8 + 8 = 32 columns,
		// counting every name character as two columns. Example: a two-character name with
		// quantity 10 on the first row gives 16 - 4 - 2 = 10 spaces; price 3.5 gets 8 - 3 = 5
		// leading spaces, and the amount is padded the same way. Rows after the first get one more
		// space before the quantity. When a value is too long the count goes negative, no spaces
		// are added and the line runs longer.
		for (int i = 0; i < arraytotal.length; i++) {
			String good = arraygood[i];
			int goodlenth = good.length();
			String price = arrayprice[i];
			int pricelenth = price.length();
			String number = arraynumber[i];
			int numlenth = number.length();
			String total = arraytotal[i];
			int totallenth = total.length();
			esc.addText(good);// 打印文字
			if (i == 0) {
				for (int j = 0; j < 16 - goodlenth * 2 - numlenth; j++) {
					esc.addText(" ");
				}
			} else {
				for (int j = 0; j < 17 - goodlenth * 2 - numlenth; j++) {
					esc.addText(" ");
				}
			}
			esc.addText(number);// 打印文字

			for (int l = 0; l < 8 - pricelenth; l++) {
				esc.addText(" ");
			}
			esc.addText(price);// 打印文字
			for (int m = 0; m < 8 - totallenth; m++) {
				esc.addText(" ");
			}
			esc.addText(total + "\n");// 打印文字
		}

		esc.addText("--------------------------------\n");
		// 打印文字
		int numlength = goodnumberString.length();
		int pricelength = pricetotalString.length();
		esc.addText("进货     总数: " + goodnumberString);
		// Spacing between the count and the amount label: count 12 and amount 300.5 give 9 - 2 - 5
		// = 2 spaces.
		for (int i = 0; i < 9 - numlength - pricelength; i++) {
			esc.addText(" ");
		}
		esc.addText("总金额: ");
		esc.addText(pricetotalString + "\n");// 打印文字
		esc.addText("--------------------------------\n");
		// The returns block is printed only when initView set arrayretotal; its rows use the same
		// padding as the goods rows and are indexed over arrayretotal's length.
		if (arrayretotal != null) {
			esc.addText("名称        数量    单价    金额\n");
			esc.addText("--------------------------------\n");
			for (int i = 0; i < arrayretotal.length; i++) {
				String good = arrayregood[i];
				int goodlenth = good.length();
				String price = arrayreprice[i];
				int pricelenth = price.length();
				String number = arrayrenumber[i];
				int numlenth = number.length();
				String total = arrayretotal[i];
				int totallenth = total.length();
				esc.addText(good);// 打印文字
				if (i == 0) {
					for (int j = 0; j < 16 - goodlenth * 2 - numlenth; j++) {
						esc.addText(" ");
					}
				} else {
					for (int j = 0; j < 17 - goodlenth * 2 - numlenth; j++) {
						esc.addText(" ");
					}
				}
				esc.addText(number);// 打印文字

				for (int l = 0; l < 8 - pricelenth; l++) {
					esc.addText(" ");
				}
				esc.addText(price);// 打印文字
				for (int m = 0; m < 8 - totallenth; m++) {
					esc.addText(" ");
				}
				esc.addText(total + "\n");// 打印文字
			}

			esc.addText("--------------------------------\n");
			// 打印文字
			int renumlength = regoodnumberString.length();
			int repricelength = repricetotalString.length();
			esc.addText("退货     总数: " + regoodnumberString);
			for (int i = 0; i < 9 - renumlength - repricelength; i++) {
				esc.addText(" ");
			}
			esc.addText("总金额: ");
			esc.addText(repricetotalString + "\n");// 打印文字;
			esc.addText("--------------------------------\n");

		}
		esc.addSelectPrintModes(EscCommand.FONT.FONTA, EscCommand.ENABLE.OFF,
				EscCommand.ENABLE.ON, EscCommand.ENABLE.ON,
				EscCommand.ENABLE.OFF); // 设置为倍高倍宽
		esc.addSelectJustification(EscCommand.JUSTIFICATION.LEFT);// 设置打印左对齐
		esc.addText("共计:");
		esc.addSelectPrintModes(EscCommand.FONT.FONTA, EscCommand.ENABLE.OFF,
				EscCommand.ENABLE.ON, EscCommand.ENABLE.ON,
				EscCommand.ENABLE.OFF);
		esc.addSelectJustification(EscCommand.JUSTIFICATION.RIGHT);
		esc.addText(realpricetotal + "\n");// 打印文字
		esc.addSelectPrintModes(EscCommand.FONT.FONTA, EscCommand.ENABLE.ON,
				EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF,
				EscCommand.ENABLE.OFF); // 取消倍高倍宽
		esc.addSelectJustification(EscCommand.JUSTIFICATION.LEFT);// 设置打印左对齐
		esc.addText("--------------------------------\n"); // 打印文字
		esc.addText("地址: " + address + "\n");
		esc.addText("店电: " + phone + "\n");
		esc.addText("手机: " + mobile + "(微信)\n");
		esc.addText(bank + ": " + banknum + "\n");
		esc.addText("户名: " + name + "\n");
		esc.addText("  商品出售后，如发生质量问题，凭借信誉卡，本市的在三天内调换，外地的在七天内调换。断款后不换，凭单换货。\n");

		esc.addPrintAndFeedLines((byte) 3);

		// The command builder yields boxed bytes; they are unboxed and Base64-encoded because
		// sendEscCommand takes the command as a string.
		Vector<Byte> datas = esc.getCommand();
		Byte[] Bytes = datas.toArray(new Byte[datas.size()]);
		String str = Base64.encodeToString(ArrayUtils.toPrimitive(Bytes),
				Base64.DEFAULT);
		// Binding completes asynchronously after onCreate, so the service may not be there yet
		// when the user prints.
		if (mGpService == null) {
			Toast.makeText(getApplicationContext(), "打印服务未连接",
					Toast.LENGTH_SHORT).show();
			return;
		}
		try {
			int rel = mGpService.sendEscCommand(mPrinterIndex, str);
			// The returned int is used as an ordinal of ERROR_CODE; any result other than SUCCESS
			// shows its text and opens the connect screen so the user can set up a printer.
			GpCom.ERROR_CODE r = GpCom.ERROR_CODE.values()[rel];
			if (r != GpCom.ERROR_CODE.SUCCESS) {
				Toast.makeText(getApplicationContext(),
						GpCom.getErrorText(r), Toast.LENGTH_SHORT).show();
				openPortDialogueClicked();
			}
		} catch (RemoteException e) {
			e.printStackTrace();
			Toast.makeText(getApplicationContext(), "打印失败",
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the bindService call in connection(), which created conn during onCreate.
		unbindService(conn);
		dbhHepler.close();
	}

	/**
	 * 连接打印机
	 */
	public void openPortDialogueClicked() {

		// Opens the printer connection screen as a separate Activity.
		Intent i = new Intent(HistoryDetailsActivity.this,
				PrinterConnectDialog.class);
		startActivity(i);

	}

	/**
	 * A horizontal drag of more than 10 pixels to the right shows the previous order, and one to
	 * the left shows the next. The scroll and the lists take every touch, so the Activity reads
	 * the drag as it dispatches the touch, then hands the touch on to them.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {

		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			x1 = event.getX();
		}
		if (event.getAction() == MotionEvent.ACTION_UP) {

			x2 = event.getX();
			// A drag of exactly 10 pixels or less in either direction changes nothing.
			if (x2 - x1 > 10) {
				BeforeOrder();
			} else if (x1 - x2 > 10) {
				NextOrder();
			}
		}
		Log.e("test", "点了么");
		return super.dispatchTouchEvent(event);
	}

	private void BeforeOrder() {
		// Keeps id between 0 and orderList.size() - 1; at id 0 a move back shows the first-record
		// message once and leaves the order unchanged.
		if (id - 1 >= 0) {
			 id--;
			 orderString = orderList.get(id);
			// Clearing the toast re-arms the boundary message for the next time an end is reached.
			toast = null;
			initView();
		} else {
			if (toast == null) {
				toast = Toast.makeText(getApplicationContext(), "已经是第一条记录",
						Toast.LENGTH_SHORT);
				toast.show();
			}
		}
	}

	private void NextOrder() {
		if ((id + 1) < orderList.size()) {
			 id++;
			 orderString = orderList.get(id);
			toast = null;
			initView();
		} else {
			if (toast == null) {
				toast = Toast.makeText(getApplicationContext(), "已经是最后一条记录",
						Toast.LENGTH_SHORT);
				toast.show();
			}
		}
	}
}
