/*
 * Stand-in for the printer maker's result codes (outside code): the ones the stand-in service
 * returns, and a readable text for each.
 */
package com.gprinter.command;

public class GpCom {

	/** The services return the ordinal, so SUCCESS stays first. */
	public enum ERROR_CODE {
		SUCCESS, INVALID_DEVICE_PARAMETERS, PORT_IS_NOT_OPEN, FAILED
	}

	public static String getErrorText(ERROR_CODE code) {
		switch (code) {
		case SUCCESS:
			return "成功";
		case INVALID_DEVICE_PARAMETERS:
			return "端口参数错误";
		case PORT_IS_NOT_OPEN:
			return "打印机未连接";
		default:
			return "打印失败";
		}
	}
}
