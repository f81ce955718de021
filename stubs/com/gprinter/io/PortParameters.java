/*
 * Stand-in for the printer maker's port settings (outside code): port type, address and port
 * number, as the connection screen and PortParamDataBase use them.
 */
package com.gprinter.io;

public class PortParameters {

	public static final int BLUETOOTH = 1;
	public static final int USB = 2;
	public static final int ETHERNET = 3;

	private int portType;
	private String address = "";
	private int portNumber;

	public int getPortType() {
		return portType;
	}

	public void setPortType(int portType) {
		this.portType = portType;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public int getPortNumber() {
		return portNumber;
	}

	public void setPortNumber(int portNumber) {
		this.portNumber = portNumber;
	}
}
