/*
 * Gives tests a working print service. It creates the real GpPrintService and registers its binder
 * as the answer to the app's implicit bind. It can also tell the bound clients the service has
 * died, and it reads what printer 0 wrote. Each bind builds a new service, so earlier port state
 * is dropped.
 */
package com.gprinter.sample;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.gprinter.aidl.GpService;
import com.gprinter.service.GpPrintService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;

/**
 * The host's part that Android does and Robolectric does not: the manifest's printer service
 * answers the app's bindService for "com.gprinter.aidl.GpPrintService".
 */
final class PrinterHost {

	private PrinterHost() {
	}

	/** Binds the printer service and returns it as the app sees it. */
	static GpService bindPrinterService() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent("com.gprinter.aidl.GpPrintService");
		// The binder the test gets back is the same one the app receives, so both act on one
		// service object.
		IBinder binder = Robolectric.buildService(GpPrintService.class, intent).create().get()
				.onBind(intent);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, GpPrintService.class), binder);
		return GpService.Stub.asInterface(binder);
	}

	/** The print service goes away, as Android tells its bound clients when it dies. */
	static void disconnectPrinterService() {
		for (ServiceConnection connection : shadowOf(RuntimeEnvironment.getApplication())
				.getBoundServiceConnections()) {
			// Every bound connection gets onServiceDisconnected with a null name.
			connection.onServiceDisconnected(null);
		}
	}

	/** What printer 0 has printed, decoded as GBK; empty when nothing was. */
	static String printed() throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "printer0.bin");
		// A missing file reads as the empty string, which tests use to assert that nothing was
		// printed.
		return file.exists() ? new String(Files.readAllBytes(file.toPath()), Charset.forName("GBK")) : "";
	}
}
