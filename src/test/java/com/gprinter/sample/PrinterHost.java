package com.gprinter.sample;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import com.gprinter.service.GpPrintService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part that Android does and Robolectric does not: the manifest's printer service
 * answers the app's bindService for "com.gprinter.aidl.GpPrintService".
 */
final class PrinterHost {

	private PrinterHost() {
	}

	/** Returns the service, whose files directory holds what was printed. */
	static GpPrintService bindPrinterService() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent("com.gprinter.aidl.GpPrintService");
		GpPrintService service = Robolectric.buildService(GpPrintService.class, intent).create().get();
		IBinder binder = service.onBind(intent);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, GpPrintService.class), binder);
		return service;
	}
}
