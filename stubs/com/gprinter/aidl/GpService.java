/*
 * Stand-in for the printer maker's service interface (outside code): only the calls this app
 * makes, over a local Binder. GpPrintService in stubs/ implements it.
 */
package com.gprinter.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface GpService extends IInterface {

	/** Returns an ordinal of GpCom.ERROR_CODE. */
	int openPort(int printerId, int portType, String address, int portNumber) throws RemoteException;

	/** 3 when the printer is open, else 0. */
	int getPrinterConnectStatus(int printerId) throws RemoteException;

	/** Sends Base64-encoded ESC/POS bytes; returns an ordinal of GpCom.ERROR_CODE. */
	int sendEscCommand(int printerId, String base64) throws RemoteException;

	abstract class Stub extends Binder implements GpService {
		private static final String DESCRIPTOR = "com.gprinter.aidl.GpService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static GpService asInterface(IBinder binder) {
			// A binder from another process gives null here, unlike an AIDL-generated Stub, which
			// wraps it in a Proxy.
			return binder == null ? null : (GpService) binder.queryLocalInterface(DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
