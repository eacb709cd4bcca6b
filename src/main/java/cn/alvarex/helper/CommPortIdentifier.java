/*
 * Asks the jSSC library for the current serial port names on every call and wraps the array as an
 * Enumeration. Nothing is cached, so newly plugged ports appear on the next call.
 */
package cn.alvarex.helper;

import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;

import jssc.SerialPortList;

/**
 * Lists the serial ports of the machine (names such as /dev/ttyUSB0 or COM3).
 */
public class CommPortIdentifier {

	public static Enumeration<String> getPortIdentifiers() {
		return Collections.enumeration(Arrays.asList(SerialPortList.getPortNames()));
	}
}
