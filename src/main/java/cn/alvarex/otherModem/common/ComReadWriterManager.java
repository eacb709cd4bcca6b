/*
 * Keeps one ComReadWriter per id string. It is created on the first lookup and reused after that,
 * so a port's receive buffer lives across calls. The list is a plain ArrayList with no
 * synchronization.
 */
package cn.alvarex.otherModem.common;

import java.util.ArrayList;
import java.util.List;

public class ComReadWriterManager {

	private List<ComReadWriter> readWriters = new ArrayList<>();

	public ComReadWriterManager() {
	}

	/**
	 * A null or empty id returns null. Otherwise a linear search runs, and a missing id creates
	 * and registers a new reader/writer.
	 */
	public ComReadWriter getReadWriter(String idInfo) {
		if (idInfo == null) {
			return null;
		}
		if (idInfo.length() < 1) {
			return null;
		}
		ComReadWriter ret = null;
		for (int i = 0; i < readWriters.size(); i++) {
			if (readWriters.get(i).getIdInfo().equals(idInfo)) {
				ret = readWriters.get(i);
				break;
			}
		}
		if (ret == null) {
			ret = new ComReadWriter();
			ret.setIdInfo(idInfo);
			readWriters.add(ret);
		}
		return ret;
	}

	/**
	 * Removes only the first match. getReadWriter never adds a duplicate id, so there is at most
	 * one.
	 */
	public void removeReadWriter(String idInfo) {
		for (int i = 0; i < readWriters.size(); i++) {
			if (readWriters.get(i).getIdInfo().equals(idInfo)) {
				readWriters.remove(i);
				break;
			}
		}
	}
	
	public void clear() {
		readWriters.clear();
	}
	
}
