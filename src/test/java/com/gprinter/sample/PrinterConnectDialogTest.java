/*
 * An end-to-end test of connecting printer 0. The main screen opens the connection screen, which
 * refuses an empty address; an Ethernet connect then stores the port both in the ConnectPort
 * preferences and in PortParamDataBase. A service bound afterwards is reopened by the next main
 * screen from those preferences.
 */
package com.gprinter.sample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.calnerix.sample.R;
import com.gprinter.aidl.GpService;
import com.gprinter.io.PortParameters;
import com.gprinter.save.PortParamDataBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PrinterConnectDialogTest {

	@Test
	public void connectingStoresThePortThatTheNextStartReopens() throws Exception {
		PrinterHost.bindPrinterService();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// The dialog is built from the intent the main screen started, so it receives the real
		// CONNECT_STATUS extra.
		main.openPortDialogueClicked();
		PrinterConnectDialog dialog = Robolectric.buildActivity(PrinterConnectDialog.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("打印机：0 连接状态：打印机断开",
				((TextView) dialog.findViewById(R.id.tvPortInfo)).getText().toString());

		// An empty address is refused before anything is stored, and the screen stays open.
		dialog.findViewById(R.id.btOk).performClick();
		assertEquals("请输入地址", ShadowToast.getTextOfLatestToast());
		assertFalse(dialog.isFinishing());

		((RadioGroup) dialog.findViewById(R.id.rgPort)).check(R.id.rbEthernet);
		((EditText) dialog.findViewById(R.id.etIpAddress)).setText("printer.local");
		((EditText) dialog.findViewById(R.id.etPortNumber)).setText("9100");
		dialog.findViewById(R.id.btOk).performClick();
		// The success toast and the finishing screen follow only from a SUCCESS result.
		assertEquals("成功", ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isFinishing());

		SharedPreferences preferences = RuntimeEnvironment.getApplication()
				.getSharedPreferences("ConnectPort", Context.MODE_PRIVATE);
		assertEquals(0, preferences.getInt("ConnectPort", 999));
		assertEquals(PortParameters.ETHERNET, preferences.getInt("ConnectType", 999));
		assertEquals("printer.local", preferences.getString("ConnectAdd", ""));
		// Read back under the key "0", the port number typed for Ethernet is kept.
		PortParameters stored = new PortParamDataBase(main).queryPortParamDataBase("0");
		assertEquals(PortParameters.ETHERNET, stored.getPortType());
		assertEquals("printer.local", stored.getAddress());
		assertEquals(9100, stored.getPortNumber());

		// The newly bound service has no open port, so status 3 afterwards can only come from the
		// main screen reading the preferences.
		GpService restarted = PrinterHost.bindPrinterService();
		Robolectric.buildActivity(MainActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, restarted.getPrinterConnectStatus(0));
	}
}
