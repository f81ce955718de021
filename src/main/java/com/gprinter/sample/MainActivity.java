/*
 * Runs a sales-slip screen on which the user enters purchase rows and return rows (name, quantity,
 * price), sees each row amount and the sums update on every keystroke, and then prints the slip as
 * ESC commands through a bound print service or stores it in the local SQLite "history" table.
 * onCreate binds the service, reads the saved connection values, finds the views and starts a
 * one-second clock thread whose date and time also go into the printed header. Two text watchers
 * recompute all rows, append a blank row once the last one is complete, and clear the issaved
 * flag. Print and save clicks first copy the complete rows into snapshot lists, and sendReceipt
 * and saveData read only those lists plus the sums. A successful print also saves the slip, unless
 * it was already saved since the last edit.
 */
package com.gprinter.sample;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gprinter.aidl.GpService;
import com.gprinter.command.EscCommand;
import com.gprinter.command.EscCommand.ENABLE;
import com.gprinter.command.EscCommand.FONT;
import com.gprinter.command.EscCommand.JUSTIFICATION;
import com.gprinter.command.GpCom;
import com.gprinter.io.PortParameters;
import com.gprinter.save.PortParamDataBase;
import com.gprinter.sqlite.MyDatabaseHepler;
import com.calnerix.sample.R;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.commons.lang.ArrayUtils;

/**
 * Acts as the click listener for the print, save, history and new buttons, and as the Runnable of
 * the clock thread started in initview.
 */
@SuppressLint("ResourceAsColor")
public class MainActivity extends Activity implements OnClickListener,
		Runnable {
	private static final String DEBUG_TAG = "MainActivity";
	/**
	 * Null until onServiceConnected assigns it, and null again after onServiceDisconnected;
	 * sendReceipt and getPrinterConnectStatusClicked check for null before calling it.
	 */
	private GpService mGpService = null;
	private PrinterServiceConnection conn = null;
	/**
	 * Printer slot used for printing; it is only assigned here, so every receipt goes to slot 0.
	 */
	private int mPrinterIndex = 0;
	/**
	 * Intent extra key under which openPortDialogueClicked passes the three-slot connection state
	 * array.
	 */
	public final static String CONNECT_STATUS = "connect.status";
	private TextView title_tv, date_tv, time_tv, print, save_tv, num, tol,
			rejected_num, rejected_tol,bulit_tv,more_tv,rejected_tol1,rejected_tol2,rejected_tol3,real_total,rejected_tol4;
	/**
	 * Screen width in pixels, read in initview; AddRecord gives each of a new row's four columns
	 * width / 4.
	 */
	private int width;
	/**
	 * Both are created on the main thread in initview, so the clock thread can post text to them
	 * and the views are updated on the UI thread.
	 */
	private Handler handlerDate, handlerTime;
	private Thread clock;
	/**
	 * Snapshot lists filled by snapshotRows; numList, priList, tolList and goList grow together,
	 * so index i in each describes the same purchase row, and the four re-prefixed lists do the
	 * same for return rows.
	 */
	private List<String> numList = new ArrayList<String>();
	private List<String> priList = new ArrayList<String>();
	private List<String> tolList = new ArrayList<String>();
	private List<String> goList = new ArrayList<String>();
	private List<String> renumList = new ArrayList<String>();
	private List<String> repriList = new ArrayList<String>();
	private List<String> retolList = new ArrayList<String>();
	private List<String> regoList = new ArrayList<String>();
	/**
	 * Sums rebuilt from scratch by the watchers on every change; rejected_pritotal adds the
	 * negated return amounts, so positive returns make it negative.
	 */
	private int numtotal = 0;
	private int pricetotal = 0;
	private int rejected_numtotal = 0;
	private int rejected_pritotal = 0;
	
	private LinearLayout layout, rejectedlayout;
	/**
	 * Row widgets in screen order. The purchase lists start with the ten fixed rows and the return
	 * lists with four, and AddRecord appends one widget to each list of a group at once, so the
	 * same index always points to the same row.
	 */
	private List<EditText> numberList, priceList, goodList, renumberList,
			repriceList, regoodList;
	private List<TextView> totalList, retotalList;
	private EditText customer, address, phone, mobil, bank, banknum,
			name, discrib, rejected_good1, rejected_num1, rejected_price1,
			rejected_good2, rejected_num2, rejected_price2, rejected_good3,
			rejected_num3, rejected_price3,rejected_good4, rejected_num4, rejected_price4;
	private EditText good1,good2,good3,good4,good5,good6,good7,good8,good9,good10,
				num1,num2,num3,num4,num5,num6,num7,num8,num9,num10,
				pri1,pri2,pri3,pri4,pri5,pri6,pri7,pri8,pri9,pri10;
	private TextView tol1,tol2,tol3,tol4,tol5,tol6,tol7,tol8,tol9,tol10;
	/**
	 * Guards one-time setup in onCreate, which onRefresh calls again on the same instance.
	 * requestWindowFeature must come before setContentView, which the first pass has already
	 * called by the time of a refresh, and the flag also keeps the service binding and port
	 * loading to one time.
	 */
	private int FRESH = 0;
	public SharedPreferences preferences;
	/**
	 * Connection values loaded from the "ConnectPort" preferences in onCreate; 999 and the empty
	 * string are the defaults when nothing is stored, and onServiceConnected compares against them
	 * before opening a port.
	 */
	public int CONNECTPORT = 999;
	public String CONNECTADD = "";
	public int CONNECTTYPE = 999;
	/**
	 * One PortParameters record per printer slot 0 to 2, loaded by initPortParam.
	 */
	private PortParameters[] mPortParam = new PortParameters[3];
	/**
	 * 0 while the slip has edits not yet written to the database. The watchers set it to 0 on
	 * every change and saveData sets it to 1, so a print after a save does not insert the same
	 * slip twice and a second save click only shows a toast.
	 */
	private int issaved = 0;
	/**
	 * Opened by initDatabase, which closes an earlier helper first, and closed in onDestroy; db is
	 * the writable handle used by saveData and QueryData.
	 */
	private MyDatabaseHepler dbhHepler;
	private SQLiteDatabase db;
	private static final String TABLE_NAME = "history";
	private String TOTAL = "total";
	/**
	 * Written by the clock thread once a second and read by sendReceipt for the header, so the
	 * printed time is that of the last tick.
	 */
	private String stringdate, stringtime;
	/**
	 * Scratch values reused inside both watcher loops for the quantity and price text of the row
	 * being read.
	 */
	private String firstString, secondString;
	private int RELOAD = 0;
	/**
	 * Purchase sum plus the negated return sum as text, set by whichever watcher ran last; it is
	 * printed after "共计:" and stored as realpricetotal. Example: purchases of 420 and returns of
	 * -60 give "360".
	 */
	private String realPriceTotal;
	/**
	 * Return code of the last openPort call made by connectToDevice.
	 */
	public int rell = 0;

	@Override
	protected void onResume() {
		super.onResume();
		Log.e("MainActivity", "onResume");
	}

	/**
	 * Also re-run by onRefresh with a null bundle to load a blank layout; each pass reloads the
	 * preferences, finds all views again and reopens the database helper.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (FRESH == 0) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			// bindService returns before the service connects. onServiceConnected runs later on
			// the main thread, after this onCreate has returned, so the preference values read
			// below are already set when it checks them.
			connection();
			initPortParam();
			FRESH = 1;
		}
		setContentView(R.layout.activity_main);

		// The three keys hold the port, type and address used by connectToDevice; missing keys
		// give the defaults 999, 999 and "".
		preferences = getSharedPreferences("ConnectPort",
				Activity.MODE_PRIVATE);
		CONNECTPORT = preferences.getInt("ConnectPort", 999);
		CONNECTTYPE = preferences.getInt("ConnectType", 999);
		CONNECTADD = preferences.getString("ConnectAdd", "");
		
		// initview must come first because it sets save_tv, real_total, width and the two row
		// layouts that the watchers and AddRecord use.
		initview();
		initBuyView();
		initRejectedView();
		// Runs on every onCreate pass, so a refresh replaces the helper.
		initDatabase();
	}

	/**
	 * Closing the previous helper before replacing it keeps a refresh from leaving the old handle
	 * open.
	 */
	private void initDatabase() {
		if (dbhHepler != null) {
			dbhHepler.close();
		}
		dbhHepler = new MyDatabaseHepler(getApplicationContext());
		db = dbhHepler.getWritableDatabase();
	}

	/**
	 * Opens the stored port with the saved port, type and address, passing 0 as the last argument.
	 * It is called only from onServiceConnected after mGpService is set; a RemoteException is
	 * printed and leaves rell unchanged.
	 */
	void connectToDevice() // 连接方式
	{
		try {
			rell = mGpService.openPort(CONNECTPORT, CONNECTTYPE, CONNECTADD,
					0);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads the stored port settings for slots 0, 1 and 2, querying each by its index as a string
	 * key.
	 */
	private void initPortParam() {
		Intent intent = getIntent();
		intent.getBooleanArrayExtra(CONNECT_STATUS);
		for (int i = 0; i < 3; i++) {
			PortParamDataBase database = new PortParamDataBase(this);
			mPortParam[i] = database.queryPortParamDataBase("" + i);
		}
	}

	/**
	 * Finds the header and contact fields, wires the save, history, new and print clicks, creates
	 * the two clock handlers, reads the screen width and starts the clock thread once.
	 */
	private void initview() {
		address = (EditText) findViewById(R.id.address_et);
		phone = (EditText) findViewById(R.id.phone_et);
		mobil = (EditText) findViewById(R.id.mobile_et);

		bank = (EditText) findViewById(R.id.bank_et);
		banknum = (EditText) findViewById(R.id.number_et);
		name = (EditText) findViewById(R.id.name_et);

		title_tv = (TextView) findViewById(R.id.title_tv);
		real_total = (TextView) findViewById(R.id.real_total);
		customer = (EditText) findViewById(R.id.customer_et);
		date_tv = (TextView) findViewById(R.id.date_tv);
		time_tv = (TextView) findViewById(R.id.time_tv);
		save_tv=(TextView)findViewById(R.id.save_tv);
		save_tv.setOnClickListener(this);
		findViewById(R.id.history_tv).setOnClickListener(this);
		
		// 获取时间
		handlerDate = new Handler() {
			public void handleMessage(Message msg) {
				date_tv.setText((String) msg.obj);
			}
		};
		// 获取时间
		handlerTime = new Handler() {
			public void handleMessage(Message msg) {
				time_tv.setText((String) msg.obj);
			}
		};

		findViewById(R.id.new_bulit_tv).setOnClickListener(this);
		layout = (LinearLayout) findViewById(R.id.buy_ll);
		rejectedlayout=(LinearLayout)findViewById(R.id.rejected_ll);
		print = (TextView) findViewById(R.id.print_tv);
		print.setOnClickListener(this);
		
		// The display width in pixels is what AddRecord divides into four equal columns.
		WindowManager wm = this.getWindowManager();
		width = wm.getDefaultDisplay().getWidth();
		// One clock for the activity: a refresh's new handlers are read by the running thread.
		if (clock == null) {
			// Started once per activity. onDestroy interrupts it, which wakes the sleep in run
			// with an exception and ends the loop.
			clock = new Thread(this);
			clock.start();
		}
	}

	/**
	 * Each pass formats the current time twice, stores the strings in stringdate and stringtime,
	 * posts them to the two handlers and sleeps one second; the loop has no exit other than an
	 * exception.
	 */
	@Override
	public void run() {// 使用一个线程来读取当前时间，并发送给主线程
		try {
			while (true) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日");
				SimpleDateFormat sdf1 = new SimpleDateFormat("HH:mm:ss");
				Date curDate = new Date(System.currentTimeMillis());
				stringdate = sdf.format(curDate);
				stringtime = sdf1.format(curDate);
				handlerDate.sendMessage(handlerDate.obtainMessage(100,
						stringdate));
				handlerTime.sendMessage(handlerTime.obtainMessage(100,
						stringtime));
				Thread.sleep(1000);
			}
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Collects the ten fixed purchase rows into fresh lists, index 0 to 9 in screen order, and
	 * attaches the shared watcher to the name, quantity and price fields.
	 */
	private void initBuyView() {
		num = (TextView) findViewById(R.id.num);
		tol = (TextView) findViewById(R.id.total);
		numberList = new ArrayList<EditText>();
		priceList = new ArrayList<EditText>();
		totalList = new ArrayList<TextView>();
		goodList = new ArrayList<EditText>();
		
		good1=(EditText)findViewById(R.id.good_1);
		good2=(EditText)findViewById(R.id.good_2);
		good3=(EditText)findViewById(R.id.good_3);
		good4=(EditText)findViewById(R.id.good_4);
		good5=(EditText)findViewById(R.id.good_5);
		good6=(EditText)findViewById(R.id.good_6);
		good7=(EditText)findViewById(R.id.good_7);
		good8=(EditText)findViewById(R.id.good_8);
		good9=(EditText)findViewById(R.id.good_9);
		good10=(EditText)findViewById(R.id.good_10);
		goodList.add(good1);
		goodList.add(good2);
		goodList.add(good3);
		goodList.add(good4);
		goodList.add(good5);
		goodList.add(good6);
		goodList.add(good7);
		goodList.add(good8);
		goodList.add(good9);
		goodList.add(good10);
		// Names carry no number, but watching them still clears issaved and reruns the sums, so
		// renaming an item marks the slip unsaved.
		for (int i = 0; i < goodList.size(); i++) {
			goodList.get(i).addTextChangedListener(watcher);
		}
		
		num1=(EditText)findViewById(R.id.num_1);
		num2=(EditText)findViewById(R.id.num_2);
		num3=(EditText)findViewById(R.id.num_3);
		num4=(EditText)findViewById(R.id.num_4);
		num5=(EditText)findViewById(R.id.num_5);
		num6=(EditText)findViewById(R.id.num_6);
		num7=(EditText)findViewById(R.id.num_7);
		num8=(EditText)findViewById(R.id.num_8);
		num9=(EditText)findViewById(R.id.num_9);
		num10=(EditText)findViewById(R.id.num_10);
		numberList.add(num1);
		numberList.add(num2);
		numberList.add(num3);
		numberList.add(num4);
		numberList.add(num5);
		numberList.add(num6);
		numberList.add(num7);
		numberList.add(num8);
		numberList.add(num9);
		numberList.add(num10);
		for (int i = 0; i < numberList.size(); i++) {
			numberList.get(i).addTextChangedListener(watcher);
		}
		
		pri1=(EditText)findViewById(R.id.price_1);
		pri2=(EditText)findViewById(R.id.price_2);
		pri3=(EditText)findViewById(R.id.price_3);
		pri4=(EditText)findViewById(R.id.price_4);
		pri5=(EditText)findViewById(R.id.price_5);
		pri6=(EditText)findViewById(R.id.price_6);
		pri7=(EditText)findViewById(R.id.price_7);
		pri8=(EditText)findViewById(R.id.price_8);
		pri9=(EditText)findViewById(R.id.price_9);
		pri10=(EditText)findViewById(R.id.price_10);
		priceList.add(pri1);
		priceList.add(pri2);
		priceList.add(pri3);
		priceList.add(pri4);
		priceList.add(pri5);
		priceList.add(pri6);
		priceList.add(pri7);
		priceList.add(pri8);
		priceList.add(pri9);
		priceList.add(pri10);
		for (int i = 0; i < priceList.size(); i++) {
			priceList.get(i).addTextChangedListener(watcher);
		}
		
		// The total cells get no watcher: the watcher writes into them, and a watcher on them
		// would fire again on its own output.
		tol1=(TextView)findViewById(R.id.total_1);
		tol2=(TextView)findViewById(R.id.total_2);
		tol3=(TextView)findViewById(R.id.total_3);
		tol4=(TextView)findViewById(R.id.total_4);
		tol5=(TextView)findViewById(R.id.total_5);
		tol6=(TextView)findViewById(R.id.total_6);
		tol7=(TextView)findViewById(R.id.total_7);
		tol8=(TextView)findViewById(R.id.total_8);
		tol9=(TextView)findViewById(R.id.total_9);
		tol10=(TextView)findViewById(R.id.total_10);
		totalList.add(tol1);
		totalList.add(tol2);
		totalList.add(tol3);
		totalList.add(tol4);
		totalList.add(tol5);
		totalList.add(tol6);
		totalList.add(tol7);
		totalList.add(tol8);
		totalList.add(tol9);
		totalList.add(tol10);
	}

	/**
	 * Does for the four fixed return rows what initBuyView does for purchases, using rewatcher.
	 * Here only the quantity and price fields are watched, so editing just the name of a fixed
	 * return row leaves issaved and the sums as they were.
	 */
	private void initRejectedView() {
		renumberList = new ArrayList<EditText>();
		repriceList = new ArrayList<EditText>();
		retotalList=new ArrayList<TextView>();
		regoodList=new ArrayList<EditText>();
		rejected_num=(TextView)findViewById(R.id.rejected_num);
		rejected_tol=(TextView)findViewById(R.id.rejected_total);
		
		rejected_good1=(EditText)findViewById(R.id.rejected_good_1);
		rejected_good2=(EditText)findViewById(R.id.rejected_good_2);
		rejected_good3=(EditText)findViewById(R.id.rejected_good_3);
		rejected_good4=(EditText)findViewById(R.id.rejected_good_4);
		regoodList.add(rejected_good1);
		regoodList.add(rejected_good2);
		regoodList.add(rejected_good3);
		regoodList.add(rejected_good4);
		
		
		rejected_num1=(EditText)findViewById(R.id.rejected_num_1);
		rejected_num2=(EditText)findViewById(R.id.rejected_num_2);
		rejected_num3=(EditText)findViewById(R.id.rejected_num_3);
		rejected_num4=(EditText)findViewById(R.id.rejected_num_4);
		renumberList.add(rejected_num1);
		renumberList.add(rejected_num2);
		renumberList.add(rejected_num3);
		renumberList.add(rejected_num4);
		for (int i = 0; i < renumberList.size(); i++) {
			renumberList.get(i).addTextChangedListener(
					rewatcher);
		}
		
		rejected_price1=(EditText)findViewById(R.id.rejected_price_1);
		rejected_price2=(EditText)findViewById(R.id.rejected_price_2);
		rejected_price3=(EditText)findViewById(R.id.rejected_price_3);
		rejected_price4=(EditText)findViewById(R.id.rejected_price_4);
		repriceList.add(rejected_price1);
		repriceList.add(rejected_price2);
		repriceList.add(rejected_price3);
		repriceList.add(rejected_price4);
		for (int i = 0; i < repriceList.size(); i++) {
			repriceList.get(i).addTextChangedListener(
					rewatcher);
		}
		
		rejected_tol1=(TextView)findViewById(R.id.rejected_total_1);
		rejected_tol2=(TextView)findViewById(R.id.rejected_total_2);
		rejected_tol3=(TextView)findViewById(R.id.rejected_total_3);
		rejected_tol4=(TextView)findViewById(R.id.rejected_total_4);
		retotalList.add(rejected_tol1);
		retotalList.add(rejected_tol2);
		retotalList.add(rejected_tol3);
		retotalList.add(rejected_tol4);
		
	}

	

	/**
	 * Binds by action name with BIND_AUTO_CREATE; conn is kept so onDestroy can unbind it.
	 */
	private void connection() // 连接方式
	{
		conn = new PrinterServiceConnection();
		Intent intent = new Intent("com.gprinter.aidl.GpPrintService");
		bindService(intent, conn, Context.BIND_AUTO_CREATE);
	}

	class PrinterServiceConnection implements ServiceConnection {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.i("ServiceConnection", "onServiceDisconnected() called");
			// Clearing the reference makes sendReceipt show its not-connected toast instead of
			// calling the binder.
			mGpService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// asInterface turns the binder into the GpService proxy used by every later call.
			mGpService = GpService.Stub.asInterface(service);
			// A port is opened automatically only when stored connection values exist.
			if (CONNECTPORT != 999 && CONNECTTYPE != 999 && CONNECTADD != "") {
				connectToDevice();
			}
		}

	}

	/**
	 * Asks the service about each of the three slots and marks a slot true only when it reports 3;
	 * a RemoteException leaves that slot false and moves on to the next.
	 */
	public boolean[] getConnectState() {
		boolean[] state = new boolean[3];
		for (int i = 0; i < 3; i++) {
			state[i] = false;
		}
		for (int i = 0; i < 3; i++) {
			try {
				// 3: connected
				if (mGpService.getPrinterConnectStatus(i) == 3) {
					state[i] = true;
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return state;
	}

	/**
	 * Opens PrinterConnectDialog with the current slot states; sendReceipt also calls it after any
	 * failed send.
	 */
	public void openPortDialogueClicked() {
		Log.d(DEBUG_TAG, "openPortConfigurationDialog ");
		Intent intent = new Intent(this, PrinterConnectDialog.class);
		boolean[] state = getConnectState();
		intent.putExtra(CONNECT_STATUS, state);
		startActivity(intent);
	}

	/**
	 * With no service bound, the status is taken as 0, so the toast reports the printer as
	 * disconnected rather than failing.
	 */
	public void getPrinterConnectStatusClicked(View view) {// 判断打印机是否已连接
		try {
			// 获取连接状态
			int status = mGpService == null ? 0 : mGpService.getPrinterConnectStatus(0);
			String text;
			if (status == 3) {
				text = "打印机已连接";
			} else {
				text = "打印机断开";
			}
			Toast.makeText(getApplicationContext(),
					"打印机：" + mPrinterIndex + " 连接状态：" + text, Toast.LENGTH_SHORT)
					.show();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the whole receipt in one ESC command buffer and sends it to printer mPrinterIndex in
	 * a single call.
	 */
	void sendReceipt() {// 打印单据
		// Commands accumulate in this buffer in call order; nothing reaches the printer until
		// getCommand and sendEscCommand at the end.
		EscCommand esc = new EscCommand();
		esc.addPrintAndLineFeed();

		esc.addSelectJustification(JUSTIFICATION.CENTER);
		// A different print mode is used for the title only; the mode call after it turns all four
		// flags off for the body.
		esc.addSelectPrintModes(FONT.FONTA, ENABLE.OFF, ENABLE.ON, ENABLE.ON,
				ENABLE.OFF);
		esc.addText("  示    例  \n");
		esc.addPrintAndLineFeed();

		esc.addSelectPrintModes(FONT.FONTA, ENABLE.OFF, ENABLE.OFF, ENABLE.OFF,
				ENABLE.OFF);
		esc.addSelectJustification(JUSTIFICATION.LEFT);
		// Each rule is 32 characters wide, and the column math below fits every row line into the
		// same 32 columns.
		esc.addText("--------------------------------\n");
		// Uses the time last written by the clock thread, not a fresh reading.
		esc.addText("时间: " + stringdate + "   " + stringtime + "\n");
		esc.addText("--------------------------------\n");
		esc.addText("客户: " + customer.getText().toString() + "\n");
		
		esc.addText("--------------------------------\n");
		esc.addText("名称        数量    单价    金额\n");
		esc.addText("--------------------------------\n");
		// Reads only the snapshot lists, whose equal sizes snapshotRows keeps, so goList, numList
		// and priList have an entry at every index of tolList.
		for (int i = 0; i < tolList.size(); i++) {
			String goodsString = goList.get(i);
			int goodlenth = goodsString.length();
			String numString = numList.get(i);
			int numlenth = numString.length();
			String priceString = priList.get(i);
			int prilength = priceString.length();
			String tolString = tolList.get(i);
			int tollength = tolString.length();
			esc.addText(goodsString);
			// Name and quantity share the first 16 columns, counting each name character as two
			// columns. Example: a two-character name and quantity "12" give 16 - 4 - 2 = 10
			// spaces. When the result is zero or less, no spaces are added and the later columns
			// shift right.
			for (int j = 0; j < 16 - 2 * goodlenth - numlenth; j++) {
				esc.addText(" ");
			}
			esc.addText(numString);
			// Price and amount are each right-aligned in an 8-column field: price "35" gets 6
			// spaces and amount "420" gets 5; longer values get none.
			for (int k = 0; k < 8 - prilength; k++) {
				esc.addText(" ");
			}
			esc.addText(priceString);
			for (int k = 0; k < 8 - tollength; k++) {
				esc.addText(" ");
			}
			esc.addText(tolString + "\n");
		}

		
		esc.addText("--------------------------------\n");
		String numtotalString = String.valueOf(numtotal);
		int numlength = numtotalString.length();
		String pricetotalString = String.valueOf(pricetotal);
		int pricelength = pricetotalString.length();
		esc.addText("进货     总数: " + numtotal);
		for (int i = 0; i < 9 - numlength - pricelength; i++) {
			esc.addText(" ");
		}
		esc.addText("总金额: ");
		esc.addText(pricetotal + "\n");
		
		esc.addText("--------------------------------\n");

		// The return block is printed only when the return sum is non-zero, so return rows whose
		// amounts add up to 0 do not appear.
		if (rejected_pritotal != 0) {
			esc.addText("名称        数量    单价    金额\n");
			esc.addText("--------------------------------\n");
			for (int i = 0; i < retolList.size(); i++) {
				String goodsString = regoList.get(i);
				int goodlenth = goodsString.length();
				String numString = renumList.get(i);
				int numlenth = numString.length();
				String priceString = repriList.get(i);
				int prilength = priceString.length();
				String tolString = retolList.get(i);
				int tollength = tolString.length();
				esc.addText(goodsString);
				for (int j = 0; j < 16 - 2 * goodlenth - numlenth; j++) {
					esc.addText(" ");
				}
				esc.addText(numString);
				for (int k = 0; k < 8 - prilength; k++) {
					esc.addText(" ");
				}
				esc.addText(priceString);
				for (int k = 0; k < 8 - tollength; k++) {
					esc.addText(" ");
				}
				esc.addText(tolString + "\n");
			}
			esc.addText("--------------------------------\n");
			String renumtotalString = String.valueOf(rejected_numtotal);
			int renumlength = renumtotalString.length();
			String repricetotalString = String.valueOf(rejected_pritotal);
			int repricelength = repricetotalString.length();
			esc.addText("退货     总数: " + rejected_numtotal);
			// Same 32-column rule as the purchase totals; the minus sign counts, so a
			// rejected_pritotal of -60 is three characters.
			for (int i = 0; i < 9 - renumlength - repricelength; i++) {
				esc.addText(" ");
			}
			esc.addText("总金额: ");
			esc.addText(rejected_pritotal + "\n");
			esc.addText("--------------------------------\n");

		}
		esc.addSelectPrintModes(FONT.FONTA, ENABLE.OFF, ENABLE.ON, ENABLE.ON,
				ENABLE.OFF);
		esc.addSelectJustification(JUSTIFICATION.LEFT);
		esc.addText("共计:");
		esc.addSelectPrintModes(FONT.FONTA, ENABLE.OFF, ENABLE.ON, ENABLE.ON,
				ENABLE.OFF);
		esc.addSelectJustification(JUSTIFICATION.RIGHT);
		// realPriceTotal is the sum shown in real_total after the last watcher run.
		esc.addText(realPriceTotal + "\n");

		esc.addSelectPrintModes(FONT.FONTA, ENABLE.ON, ENABLE.OFF, ENABLE.OFF,
				ENABLE.OFF);
		esc.addSelectJustification(JUSTIFICATION.LEFT);
		esc.addText("--------------------------------\n");
		// Contact lines are read straight from the fields at print time, not from the snapshot.
		esc.addText("地址: " + address.getText().toString() + "\n");
		esc.addText("店电: " + phone.getText().toString() + "\n");
		esc.addText("手机: " + mobil.getText().toString() + "(微信)\n");
		esc.addText(bank.getText().toString() + ": "
				+ banknum.getText().toString() + "\n");
		esc.addText("户名: " + name.getText().toString() + "\n");
		esc.addText("  商品出售后，如发生质量问题，凭借信誉卡，本市的在三天内调换，外地的在七天内调换。断款后不换，凭单换货。\n");
		esc.addPrintAndFeedLines((byte) 3);
		Vector<Byte> datas = esc.getCommand();
		// getCommand yields boxed bytes; they are unboxed with ArrayUtils.toPrimitive and then
		// Base64 encoded, because sendEscCommand takes the data as a String.
		Byte[] Bytes = datas.toArray(new Byte[datas.size()]);
		byte[] bytes = ArrayUtils.toPrimitive(Bytes);
		String str = Base64.encodeToString(bytes, Base64.DEFAULT);
		int rel;
		// The check comes after the buffer is built, so a missing service only costs the work of
		// building it.
		if (mGpService == null) {
			Toast.makeText(getApplicationContext(), "打印服务未连接",
					Toast.LENGTH_SHORT).show();
			return;
		}
		try {
			rel = mGpService.sendEscCommand(mPrinterIndex, str);
			// The int result is used as an ordinal of GpCom.ERROR_CODE; any value other than
			// SUCCESS shows its error text and opens the connection dialog.
			GpCom.ERROR_CODE r = GpCom.ERROR_CODE.values()[rel];
			if (r != GpCom.ERROR_CODE.SUCCESS) {
				Toast.makeText(getApplicationContext(), GpCom.getErrorText(r),
						Toast.LENGTH_SHORT).show();
				openPortDialogueClicked();
			} else {
				// A successful print stores the slip, unless it was already saved after the last
				// edit.
				if(issaved==0){
					saveData();
				}
			}

		} catch
		(RemoteException e) {
			e.printStackTrace();
			Toast.makeText(getApplicationContext(), "打印失败",
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Writes one row to the history table from the snapshot lists, the summary views and the
	 * contact fields, then marks the slip saved.
	 */
	private void saveData() {// 保存到存储器
		// The compact stamp becomes the orders value that QueryData looks rows up by; the second
		// format fills the readable date column.
		SimpleDateFormat sdfF=new SimpleDateFormat("yyyyMMddHHmmss");
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
		Date curDate = new Date(System.currentTimeMillis());
		String orderString=sdfF.format(curDate);
		String dateString = sdf.format(curDate);
		Log.e("test", "list=" + goList.toString());
		// List.toString gives "[a, b]". Removing the brackets leaves "a, b" for names, while the
		// numeric lists also lose their spaces, so quantities [3, 5] become "3,5".
		String goodString = goList.toString().replace("[", "").replace("]", "");
		Log.e("test", "string=" + goodString);
		String priceString = priList.toString().replace("[", "").replace("]", "").replace(" ", "");
		String numberString = numList.toString().replace("[", "").replace("]", "").replace(" ", "");
		String totalString = tolList.toString().replace("[", "").replace("]", "").replace(" ", "");
		// The stored totals come from the summary views that the watchers last set, not from the
		// int fields.
		String goodnumberString=num.getText().toString();
		String pricetotalString=tol.getText().toString();
		
		String regoodString = regoList.toString().replace("[", "").replace("]", "");
		String repriceString = repriList.toString().replace("[", "").replace("]", "").replace(" ", "");
		String renumberString = renumList.toString().replace("[", "").replace("]", "").replace(" ", "");
		String retotalString = retolList.toString().replace("[", "").replace("]", "").replace(" ", "");
		String regoodnumberString=rejected_num.getText().toString();
		String repricetotalString=rejected_tol.getText().toString();
		
		ContentValues cv = new ContentValues();
		cv.put("orders", orderString);
		Log.e("lxy", "su="+customer.getText().toString());
		// A blank customer field is stored as "未填写", so the column is never left empty.
		if(customer.getText().toString() != "" && !TextUtils.isEmpty(customer.getText().toString())) {
			cv.put("customer", customer.getText().toString());
			Log.e("lxy", "111111");
		}else{
			cv.put("customer", "未填写");
			Log.e("lxy", "22222");
		}
		cv.put("date", dateString);
		cv.put("goods", goodString);
		cv.put("price", priceString);
		cv.put("number", numberString);
		cv.put("total", totalString);
		cv.put("goodnumber", goodnumberString);
		cv.put("pricetotal", pricetotalString);
		
		cv.put("regoods", regoodString);
		cv.put("reprice", repriceString);
		cv.put("renumber", renumberString);
		cv.put("retotal", retotalString);
		cv.put("regoodnumber", regoodnumberString);
		cv.put("repricetotal", repricetotalString);
		cv.put("realpricetotal", realPriceTotal);
		
		cv.put("address", address.getText().toString());
		cv.put("phone", phone.getText().toString());
		cv.put("mobile", mobil.getText().toString());
		cv.put("bank", bank.getText().toString());
		cv.put("name", name.getText().toString());
		cv.put("banknum", banknum.getText().toString());

		db.insert(TABLE_NAME, null, cv);
		Log.e("lxy", "goodString=" + numberString);
		Log.e("lxy", "goodString=" + numList);
		save_tv.setTextColor(Color.BLACK);
		issaved = 1;
	}

	/**
	 * Unbinds the service, stops the clock thread and closes the database helper.
	 */
	@Override
	public void onDestroy() {
		Log.e(DEBUG_TAG, "onDestroy");
		super.onDestroy();
		if (conn != null) {
			unbindService(conn); // unBindService
		}
		clock.interrupt();
		dbhHepler.close();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		// Each click rebuilds the snapshot from the views; only tolList is checked, so a slip with
		// return rows but no complete purchase row also counts as no data.
		case R.id.print_tv:
			snapshotRows();
			// snapshotRows() must run first, because sendReceipt reads only the snapshot lists and
			// not the views.
			if (tolList.size() > 0) {
				sendReceipt();
			} else {
				Toast.makeText(getApplicationContext(), "无数据",
						Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.history_tv:
			Intent intent = new Intent(MainActivity.this, HistoryActivity.class);
			startActivity(intent);
			break;
		case R.id.save_tv:
			snapshotRows();
			// Same check as for printing; a second save without edits in between only shows "已保存".
			if (tolList.size() > 0) {
				if (issaved == 0) {
					saveData();
					// saveData sets the label black, and graying it afterwards marks a slip saved
					// by this button; a slip saved by printing keeps a black label.
					save_tv.setTextColor(Color.GRAY);
				} else {
					Toast.makeText(getApplicationContext(), "已保存",
							Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(getApplicationContext(), "无数据",
						Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.new_bulit_tv:
			// onRefresh reloads the layout for a new blank slip.
			onRefresh();

			break;
		default:
			break;
		}

	}
	
	/**
	 * Scans the whole table keeping the orders value of the last row read, then fetches the goods
	 * of the rows with that value and logs each comma-separated name.
	 */
	private void QueryData(){
		String totString = null;
		String orderssString = null;
		Cursor cursor = db.query(TABLE_NAME, null, null, null,
				null, null, null);
		while (cursor.moveToNext()) {
			String orderString = cursor.getString(cursor.getColumnIndex("orders"));
			Log.e("test", "order="+orderString);
			orderssString = orderString;
		}
		Cursor cursor2 = db.query(TABLE_NAME, null, "orders=?",
				new String[]{orderssString}, null, null, null);
		while (cursor2.moveToNext()) {
			totString = cursor2.getString(cursor2.getColumnIndex("goods"));
			Log.e("test", "total="+totString);
		}
		
		// Stored names are joined with ", ", so splitting on "," keeps a leading space on every
		// item after the first: "a, b" gives "a" and " b".
		String[] arrayStrings=totString.split( ",");
		for (int i = 0; i < arrayStrings.length; i++) {
			Log.e("test", "array="+arrayStrings[i]);
		}
	}
	
	
	/**
	 * Clears the lists and starts the four sums at zero, then re-runs onCreate with a null bundle
	 * to reload the layout and the stored connection values.
	 */
	public void onRefresh() {
		onClear();
		// The sums are reset here because the new layout's fields start empty and no watcher runs
		// until something is typed.
		numtotal = pricetotal = rejected_numtotal = rejected_pritotal = 0;
		// With FRESH already 1, this pass skips the binding and the port loading, and the clock
		// thread keeps running.
		onCreate(null);
	}

	/**
	 * Copies every row whose total cell is non-empty, meaning both quantity and price were filled
	 * in, into the snapshot lists used by sendReceipt and saveData. It starts from empty lists, so
	 * a click that neither prints nor saves leaves no rows behind for the next one.
	 */
	public void snapshotRows() {
		tolList.clear(); priList.clear(); numList.clear(); goList.clear();
		retolList.clear(); repriList.clear(); renumList.clear(); regoList.clear();
		for (int i = 0; i < totalList.size(); i++) {
			if (!TextUtils.isEmpty(totalList.get(i).getText().toString())) {
				tolList.add(totalList.get(i).getText().toString());
				priList.add(priceList.get(i).getText().toString());
				numList.add(numberList.get(i).getText().toString());
				goList.add(goodList.get(i).getText().toString());
			}
		}
		// Return amounts are copied as shown, so retolList holds negative strings such as "-60".
		for (int k = 0; k < retotalList.size(); k++) {
			if (!TextUtils.isEmpty(retotalList.get(k).getText().toString())) {
				retolList.add(retotalList.get(k).getText().toString());
				repriList.add(repriceList.get(k).getText().toString());
				renumList.add(renumberList.get(k).getText().toString());
				regoList.add(regoodList.get(k).getText().toString());
			}
		}
	}

	/**
	 * Shared by every purchase field, including those AddRecord creates; each change recomputes
	 * every row from the views rather than adjusting the sums.
	 */
	TextWatcher watcher = new TextWatcher() {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			numtotal = 0;
			pricetotal = 0;
			RELOAD = 0;
			// Any edit marks the slip unsaved and turns the save label black again.
			issaved=0;
			save_tv.setTextColor(Color.BLACK);
				// numberList.size() is read on every pass, so a row appended by AddRecord during
				// this loop is visited too; because it is empty, its total is cleared.
				for (int t = 0; t < numberList.size(); t++) {
					firstString = numberList.get(t).getText().toString();
					secondString = priceList.get(t).getText().toString();
					// Each row falls into one of three cases: with no quantity the total is
					// cleared; with a quantity but no price the quantity counts toward numtotal
					// but the total is cleared; with both set the product is stored, so 3 at 15
					// gives "45".
					if (!TextUtils.isEmpty(firstString)) {
						int num1 = Integer.parseInt(firstString);
						numtotal = numtotal + num1;
						Log.e("lxy", "num"+num1+",i="+t);
						if (!TextUtils.isEmpty(secondString)) {
							
							// Called for every complete row, but it only appends when the row is
							// the last one. After that the row is no longer last, so a complete
							// last row adds exactly one blank row.
							AddRecord(t);
							int pri = Integer.parseInt(secondString);
							int positionPri = num1 * pri;
							pricetotal = pricetotal + positionPri;
							totalList.get(t).setText(positionPri + "");
						} else {
							totalList.get(t).setText("");
						}
					} else {
						totalList.get(t).setText("");
					}
					

				}
			// realPriceTotal adds the return sum left by the last run of rewatcher.
			num.setText(numtotal + "");
			tol.setText(pricetotal + "");
			int p=pricetotal+rejected_pritotal;
			realPriceTotal=String.valueOf(p);
			real_total.setText(realPriceTotal);
		}

		private void AddRecord(int pos) {
			if (pos == numberList.size() - 1) {
				Log.e("lxy", "jinjinjin");
				LinearLayout addll = new LinearLayout(getApplicationContext());
				LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, 60);
				final EditText numedit = new EditText(getApplicationContext());
				numedit.setBackgroundResource(R.drawable.bg_line);
				numedit.setTextColor(Color.BLACK);
				numedit.setGravity(Gravity.CENTER);
				numedit.setTextSize(14);
				numedit.setInputType(InputType.TYPE_CLASS_NUMBER);
				final EditText priedit = new EditText(getApplicationContext());
				priedit.setBackgroundResource(R.drawable.bg_line);
				priedit.setTextColor(Color.BLACK);
				priedit.setTextSize(14);
				priedit.setGravity(Gravity.CENTER);
				priedit.setInputType(InputType.TYPE_CLASS_NUMBER);
				final EditText goodedit = new EditText(getApplicationContext());
				goodedit.setBackgroundResource(R.drawable.bg_line);
				goodedit.setTextColor(Color.BLACK);
				goodedit.setTextSize(14);
				goodedit.setGravity(Gravity.CENTER);

				final EditText totaltext = new EditText(
						getApplicationContext());
				totaltext.setBackgroundResource(R.drawable.bg_line);
				totaltext.setTextColor(Color.BLACK);
				totaltext.setTextSize(14);
				totaltext.setGravity(Gravity.CENTER);
				// The total cell cannot take focus, so it only shows what the watcher writes into
				// it.
				totaltext.setFocusable(false);
				LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
						width / 4, LinearLayout.LayoutParams.WRAP_CONTENT);
				addll.addView(goodedit, param);
				addll.addView(numedit, param);
				addll.addView(priedit, param);
				addll.addView(totaltext, param);
				goodedit.addTextChangedListener(watcher);
				numedit.addTextChangedListener(watcher);
				priedit.addTextChangedListener(watcher);
				// All four lists get the new row together, keeping the index alignment that
				// snapshotRows relies on.
				goodList.add(goodedit);
				numberList.add(numedit);
				priceList.add(priedit);
				totalList.add(totaltext);
				layout.addView(addll, llParams);
				layout.invalidate();
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	/**
	 * Mirrors watcher for the return rows, except that each amount is stored as its negative.
	 */
	TextWatcher rewatcher = new TextWatcher() {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			rejected_numtotal = 0;
			rejected_pritotal = 0;
			RELOAD = 0;
				save_tv.setTextColor(Color.BLACK);
				issaved=0;
				for (int t = 0; t < renumberList.size(); t++) {
					firstString = renumberList.get(t).getText().toString();
					secondString = repriceList.get(t).getText().toString();
					if (!TextUtils.isEmpty(firstString)) {
						int num1 = Integer.parseInt(firstString);
						rejected_numtotal = rejected_numtotal + num1;
						if (!TextUtils.isEmpty(secondString)) {
							
							AddRecord(t);
							
							int pri = Integer.parseInt(secondString);
							int positionPri = pri * num1;
							// Example: 2 at 30 gives -60 in the row cell and lowers
							// rejected_pritotal by 60.
							int realpositionPri=0-positionPri;
							rejected_pritotal = rejected_pritotal + realpositionPri;
							
							retotalList.get(t).setText(realpositionPri + "");
						} else {
							retotalList.get(t).setText("");
						}
					} else {
						retotalList.get(t).setText("");
					}
					


				}
			rejected_num.setText(rejected_numtotal + "");
			rejected_tol.setText(rejected_pritotal + "");
			// Uses the purchase sum left by the last run of the purchase watcher.
			int p=pricetotal+rejected_pritotal;
			realPriceTotal=String.valueOf(p);
			real_total.setText(realPriceTotal);
		}

		// Uses the same row layout as the purchase AddRecord but adds the row to rejectedlayout;
		// unlike on the fixed return rows, the new name field is watched too.
		private void AddRecord(int pos) {
			if (pos == renumberList.size() - 1) {
				Log.e("test", "jinjinjin");
				LinearLayout addll = new LinearLayout(getApplicationContext());
				LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, 60);
				final EditText numedit = new EditText(getApplicationContext());
				numedit.setBackgroundResource(R.drawable.bg_line);
				numedit.setTextColor(Color.BLACK);
				numedit.setGravity(Gravity.CENTER);
				numedit.setTextSize(14);
				numedit.setInputType(InputType.TYPE_CLASS_NUMBER);
				final EditText priedit = new EditText(getApplicationContext());
				priedit.setBackgroundResource(R.drawable.bg_line);
				priedit.setTextColor(Color.BLACK);
				priedit.setTextSize(14);
				priedit.setGravity(Gravity.CENTER);
				priedit.setInputType(InputType.TYPE_CLASS_NUMBER);
				final EditText goodedit = new EditText(getApplicationContext());
				goodedit.setBackgroundResource(R.drawable.bg_line);
				goodedit.setTextColor(Color.BLACK);
				goodedit.setTextSize(14);
				goodedit.setGravity(Gravity.CENTER);

				final EditText totaltext = new EditText(
						getApplicationContext());
				totaltext.setBackgroundResource(R.drawable.bg_line);
				totaltext.setTextColor(Color.BLACK);
				totaltext.setTextSize(14);
				totaltext.setGravity(Gravity.CENTER);
				totaltext.setFocusable(false);
				LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
						width / 4, LinearLayout.LayoutParams.WRAP_CONTENT);
				addll.addView(goodedit, param);
				addll.addView(numedit, param);
				addll.addView(priedit, param);
				addll.addView(totaltext, param);
				goodedit.addTextChangedListener(rewatcher);
				numedit.addTextChangedListener(rewatcher);
				priedit.addTextChangedListener(rewatcher);
				renumberList.add(numedit);
				repriceList.add(priedit);
				retotalList.add(totaltext);
				regoodList.add(goodedit);
				rejectedlayout.addView(addll, llParams);
				rejectedlayout.invalidate();
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
		
		
	};

	/**
	 * Empties both the snapshot lists and the row-widget lists, before onRefresh's onCreate finds
	 * the fixed rows of the new layout again.
	 */
	private void onClear() {
		tolList.clear();
		priList.clear();
		numList.clear();
		goList.clear();
		retolList.clear();
		repriList.clear();
		renumList.clear();
		regoList.clear();

		// The old row widgets belong to the layout being replaced. initBuyView and
		// initRejectedView then assign new list objects, so emptying these lists also drops the
		// rows that AddRecord appended.
		numberList.clear();
		priceList.clear();
		totalList.clear();
		goodList.clear();
		
		renumberList.clear();
		repriceList.clear();
		retotalList.clear();
		regoodList.clear();
	}
}
