package com.gprinter.sample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calnerix.sample.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private MainActivity activity;

	@Before
	public void start() {
		PrinterHost.bindPrinterService();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startShowsTheOrderFormAndTheClock() throws Exception {
		assertEquals(10, ((LinearLayout) activity.findViewById(R.id.buy_ll)).getChildCount());
		assertEquals(4, ((LinearLayout) activity.findViewById(R.id.rejected_ll)).getChildCount());
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(text(R.id.date_tv).isEmpty());
		assertFalse(text(R.id.time_tv).isEmpty());
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
