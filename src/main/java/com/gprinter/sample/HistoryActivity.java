/*
 * Lists saved orders from the history table, sorted by the orders column descending, and opens
 * HistoryDetailsActivity for the tapped row. The rows are read twice: once eagerly into parallel
 * order and customer lists that the tap handler uses, and once through a cursor adapter that fills
 * each list item. The details screen rebuilds its own order list with the same sort, so the tapped
 * position sent as the ID extra indexes the same order there.
 */
package com.gprinter.sample;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.gprinter.sqlite.MyDatabaseHepler;
import com.calnerix.sample.R;

import java.util.ArrayList;
import java.util.List;

public class HistoryActivity extends Activity {

	private MyDatabaseHepler dbhHepler;
	private SQLiteDatabase db;
	private static final String TABLE_NAME = "history";
	private ListView history_lv;
	private float x1 = 0, x2 = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, as Android refuses window features requested after the
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_history);
		initDatabase();
		initView();
	}

	private void initDatabase() {

		dbhHepler = new MyDatabaseHepler(getApplicationContext());
		db = dbhHepler.getWritableDatabase();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		dbhHepler.close();
	}

	private void initView() {

		history_lv = (ListView) findViewById(R.id.history_lv);

		findViewById(R.id.history_tv).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Both this list and the details screen's orderList rely on this sort; changing it in one
		// place alone would make positions point at different orders.
		Cursor cursor = db.query(TABLE_NAME, null, null, null, null, null,
				"orders desc");
		final List<String> orderList = new ArrayList<String>();
		final List<String> customerList = new ArrayList<String>();
		while (cursor.moveToNext()) {
			String orderString = cursor.getString(cursor
					.getColumnIndex("orders"));
			String customerString = cursor.getString(cursor
					.getColumnIndex("customer"));
			orderList.add(orderString);
			Log.e("lxy", "cu=" + customerString);
			customerList.add(customerString);
			Log.e("test", "order=" + orderString);
		}
		Log.e("test", "lsit=" + orderList);
		// The loop left the cursor after its last row, which does not matter because the adapter
		// moves it to each item's position itself; startManagingCursor ties the cursor's lifetime
		// to this Activity.
		startManagingCursor(cursor);
		// Columns map to views in order, so the date column fills the view with id orders_tv.
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(this,
				R.layout.item_history, cursor, new String[] { "customer", "date",
						"realpricetotal" }, new int[] { R.id.customer_tv,
						R.id.orders_tv, R.id.totalprice_tv });

		history_lv.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		history_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				Log.e("test", "order2=" + orderList.get(position));
				Log.e("test", "po=" + position);
				Intent intent = new Intent(HistoryActivity.this,
						HistoryDetailsActivity.class);
				// 根据 positon 经行逻辑处理
				intent.putExtra("ORDER", orderList.get(position));
				intent.putExtra("CUSTOMER", customerList.get(position));
				intent.putExtra("ID", String.valueOf(position));
				startActivity(intent);
			}
		});
	}

	/**
	 * Only logs the direction of a horizontal drag of more than 10 pixels, and only sees touches
	 * that no view in the layout consumed.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			x1 = event.getX();
		}
		if (event.getAction() == MotionEvent.ACTION_UP) {

			x2 = event.getX();
			if (x2 - x1 > 10) {
				Log.e("test", "zuohua");
			} else if (x1 - x2 > 10) {
				Log.e("test", "youhua");
			}
		}
		return super.onTouchEvent(event);
	}
}
