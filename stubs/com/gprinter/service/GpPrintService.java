/*
 * Stand-in for the printer maker's print service and its printers (a device): bound with the
 * action "com.gprinter.aidl.GpPrintService". A printer is open once openPort had an address;
 * what is sent to printer N is appended to printer<N>.bin in the app's files directory.
 */
package com.gprinter.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Base64;

import com.gprinter.aidl.GpService;
import com.gprinter.command.GpCom.ERROR_CODE;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class GpPrintService extends Service {

	private final Set<Integer> openPrinters = new HashSet<Integer>();

	private final GpService.Stub binder = new GpService.Stub() {

		@Override
		public int openPort(int printerId, int portType, String address, int portNumber) {
			if (address == null || address.isEmpty()) {
				return ERROR_CODE.INVALID_DEVICE_PARAMETERS.ordinal();
			}
			openPrinters.add(printerId);
			return ERROR_CODE.SUCCESS.ordinal();
		}

		@Override
		public int getPrinterConnectStatus(int printerId) {
			return openPrinters.contains(printerId) ? 3 : 0;
		}

		@Override
		public int sendEscCommand(int printerId, String base64) {
			if (!openPrinters.contains(printerId)) {
				return ERROR_CODE.PORT_IS_NOT_OPEN.ordinal();
			}
			File file = new File(getFilesDir(), "printer" + printerId + ".bin");
			try (FileOutputStream out = new FileOutputStream(file, true)) {
				out.write(Base64.decode(base64, Base64.DEFAULT));
			} catch (IOException e) {
				return ERROR_CODE.FAILED.ordinal();
			}
			return ERROR_CODE.SUCCESS.ordinal();
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
}
