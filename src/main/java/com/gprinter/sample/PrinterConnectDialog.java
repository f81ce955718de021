/*
 * Lets the user choose a port type and address for printer 0 and open it through the print
 * service, which is bound without waiting in onCreate and released in onDestroy. The OK button
 * runs connectToDevice, which turns the form into PortParameters and writes them to
 * PortParamDataBase before the open is tried. Only a SUCCESS result stores the ConnectPort
 * preferences and closes the screen.
 */
package com.gprinter.sample;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.gprinter.aidl.GpService;
import com.gprinter.command.GpCom;
import com.gprinter.io.PortParameters;
import com.gprinter.save.PortParamDataBase;
import com.calnerix.sample.R;

/**
 * Connects printer 0: the port type and address are chosen here, stored in PortParamDataBase and
 * in the "ConnectPort" preferences that MainActivity reads at start to reconnect.
 */
public class PrinterConnectDialog extends Activity {

	/**
	 * Set by PrinterServiceConnection once the bind completes and cleared if the service dies;
	 * connectToDevice calls through it, so the bind must have finished first.
	 */
	private GpService mGpService = null;
	private PrinterServiceConnection conn = null;
	/**
	 * Always 0 here, and it serves as the status index, the database key and the stored
	 * ConnectPort value.
	 */
	private int mPrinterIndex = 0;
	private RadioGroup rgPort;
	private EditText etIpAddress, etPortNumber;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_port_configuration);
		connection();
		rgPort = (RadioGroup) findViewById(R.id.rgPort);
		etIpAddress = (EditText) findViewById(R.id.etIpAddress);
		etPortNumber = (EditText) findViewById(R.id.etPortNumber);
		// MainActivity passes the state of printers 0 to 2; HistoryDetailsActivity passes none.
		boolean[] state = getIntent().getBooleanArrayExtra(MainActivity.CONNECT_STATUS);
		// Without this extra the status line keeps its layout text; with it, the array must have
		// an entry at mPrinterIndex.
		if (state != null) {
			((TextView) findViewById(R.id.tvPortInfo)).setText("打印机：" + mPrinterIndex
					+ " 连接状态：" + (state[mPrinterIndex] ? "打印机已连接" : "打印机断开"));
		}
		findViewById(R.id.btOk).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				connectToDevice();
			}
		});
	}

	/**
	 * bindService returns at once; mGpService is filled in later, when onServiceConnected runs.
	 */
	private void connection() {
		conn = new PrinterServiceConnection();
		Intent intent = new Intent("com.gprinter.aidl.GpPrintService");
		bindService(intent, conn, Context.BIND_AUTO_CREATE);
	}

	class PrinterServiceConnection implements ServiceConnection {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mGpService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mGpService = GpService.Stub.asInterface(service);
		}
	}

	void connectToDevice() {
		String address = etIpAddress.getText().toString();
		if (TextUtils.isEmpty(address)) {
			Toast.makeText(getApplicationContext(), "请输入地址", Toast.LENGTH_SHORT).show();
			return;
		}
		PortParameters param = new PortParameters();
		// Any other id, including -1 when no button is checked, falls through to ETHERNET.
		int checked = rgPort.getCheckedRadioButtonId();
		param.setPortType(checked == R.id.rbBluetooth ? PortParameters.BLUETOOTH
				: checked == R.id.rbUsb ? PortParameters.USB : PortParameters.ETHERNET);
		param.setAddress(address);
		String port = etPortNumber.getText().toString();
		// The port field is read only for Ethernet with a non-empty field; otherwise openPort gets
		// whatever number PortParameters already holds.
		if (param.getPortType() == PortParameters.ETHERNET && !TextUtils.isEmpty(port)) {
			param.setPortNumber(Integer.parseInt(port));
		}
		// Written before the open, so a failed attempt still replaces the row for "0".
		new PortParamDataBase(this).insertPortParam("" + mPrinterIndex, param);
		try {
			int rel = mGpService.openPort(mPrinterIndex, param.getPortType(), address,
					param.getPortNumber());
			// openPort's result is used as an index into ERROR_CODE, and the toast is shown for
			// failures as well as success.
			GpCom.ERROR_CODE r = GpCom.ERROR_CODE.values()[rel];
			Toast.makeText(getApplicationContext(), GpCom.getErrorText(r), Toast.LENGTH_SHORT)
					.show();
			if (r == GpCom.ERROR_CODE.SUCCESS) {
				getSharedPreferences("ConnectPort", Context.MODE_PRIVATE).edit()
						.putInt("ConnectPort", mPrinterIndex)
						.putInt("ConnectType", param.getPortType())
						.putString("ConnectAdd", address).commit();
				finish();
			}
		} catch (RemoteException e) {
			// A remote failure is only logged: no toast appears and the screen stays open.
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unbindService(conn);
	}
}
