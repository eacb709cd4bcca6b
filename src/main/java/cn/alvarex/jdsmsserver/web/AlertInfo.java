/*
 * Plain holder for alert settings: an alert count, a sent count, a call number, a ccid, the
 * message text and a maximum limit. Getters and setters read and write these fields, and a copy
 * constructor duplicates another instance field by field.
 */
package cn.alvarex.jdsmsserver.web;

import cn.alvarex.jdsmsserver.ResourceManager;

public class AlertInfo {
	private int alertNumber;
	private int sentNumber;
	private String ccid;
	private String callNumber;
	private String alertMsg;
	private int maxLimitNumber;
	
	/**
	 * Both counts and the limit start at zero and the strings start empty. The message is read
	 * from the settings.other_reminder_content entry of ResourceManager's default bundle, so
	 * building a default instance depends on ResourceManager.
	 */
	public AlertInfo() {
		alertNumber = 0;
		sentNumber = 0;
		callNumber = "";
		ccid = "";
		maxLimitNumber =0;
		alertMsg=ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.other_reminder_content")	;
	}
	
	public AlertInfo(int alertNumber, int sentNumber, String callNumber, String ccid,String alertMsg,int maxLimitNumber) {
		this.alertNumber = alertNumber;
		this.sentNumber = sentNumber;
		this.callNumber = callNumber;
		this.ccid = ccid;
		this.alertMsg=alertMsg;
		this.maxLimitNumber=maxLimitNumber;
	}

	public AlertInfo(AlertInfo copy) {
		this.alertNumber = copy.alertNumber;
		this.sentNumber = copy.sentNumber;
		this.callNumber = copy.callNumber;
		this.ccid = copy.ccid;
		this.alertMsg=copy.alertMsg;
		maxLimitNumber=copy.maxLimitNumber;
	}
	public String getAlertMsg() {
		return alertMsg;
	}

	public void setAlertMsg(String alertMsg) {
		this.alertMsg = alertMsg;
	}

	public int getMaxLimitNumber() {
		return maxLimitNumber;
	}

	/**
	 * Zero or negative limits are rejected: the method returns false and keeps the old value. Only
	 * this setter checks its input, so the constructors can still leave the limit at zero.
	 */
	public boolean setMaxLimitNumber(int maxLimitNumber) {
		if(maxLimitNumber<=0){
			return false;
		}
		this.maxLimitNumber = maxLimitNumber;
		return true;
	}

	public int getAlertNumber() {
		return alertNumber;
	}

	public int getSentNumber() {
		return sentNumber;
	}

	public String getCCID() {
		return ccid;
	}

	public String getCallNumber() {
		return callNumber;
	}

	public void setCallNumber(String callNumber) {
		this.callNumber = callNumber;
	}

	public void setCCID(String ccid) {
		this.ccid = ccid;
	}

	public void setSentNumber(int sentNumber) {
		this.sentNumber = sentNumber;
	}

	public void setAlertNumber(int alertNumber) {
		this.alertNumber = alertNumber;
	}

}
