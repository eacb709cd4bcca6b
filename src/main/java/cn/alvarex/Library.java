/*
 * Static accessors that return a fixed description string and the LIBRARY_VERSION constant, with
 * no state.
 */
package cn.alvarex;

/**
 * Name and version of the SMS library, shown in the start banner and on the status page.
 */
public class Library {

	private static final String LIBRARY_VERSION = "1.0";

	public static String getLibraryDescription() {
		return "JDSMSServer: SMS gateway server (GSM modems, LoRa, NB-IoT, BeiDou)";
	}

	public static String getLibraryVersion() {
		return LIBRARY_VERSION;
	}
}
