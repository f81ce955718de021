/*
 * Stand-in for the printer maker's ESC/POS command builder (outside code): the commands this
 * app uses, as the bytes an ESC/POS printer reads; text is encoded in GBK.
 */
package com.gprinter.command;

import java.nio.charset.Charset;
import java.util.Vector;

public class EscCommand {

	public enum ENABLE {
		OFF, ON
	}

	public enum FONT {
		FONTA
	}

	/** The ordinal is the n of ESC a n. */
	public enum JUSTIFICATION {
		LEFT, CENTER, RIGHT
	}

	private static final byte ESC = 0x1B;
	private static final byte LF = 0x0A;
	private final Vector<Byte> command = new Vector<Byte>();

	/** LF */
	public void addPrintAndLineFeed() {
		command.add(LF);
	}

	/** ESC a n */
	public void addSelectJustification(JUSTIFICATION justification) {
		add(ESC, (byte) 'a', (byte) justification.ordinal());
	}

	/** ESC ! n: bit 0 font, 3 emphasized, 4 double height, 5 double width, 7 underline. */
	public void addSelectPrintModes(FONT font, ENABLE emphasized, ENABLE doubleHeight,
			ENABLE doubleWidth, ENABLE underline) {
		int n = font.ordinal() | emphasized.ordinal() << 3 | doubleHeight.ordinal() << 4
				| doubleWidth.ordinal() << 5 | underline.ordinal() << 7;
		add(ESC, (byte) '!', (byte) n);
	}

	public void addText(String text) {
		add(text.getBytes(Charset.forName("GBK")));
	}

	/** ESC d n */
	public void addPrintAndFeedLines(byte lines) {
		add(ESC, (byte) 'd', lines);
	}

	public Vector<Byte> getCommand() {
		return command;
	}

	private void add(byte... bytes) {
		for (byte b : bytes) {
			command.add(b);
		}
	}
}
