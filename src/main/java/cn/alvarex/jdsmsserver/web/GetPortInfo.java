/*
 * Base for device probes; subclasses fill the shared serialmodem bean in handler.
 */
package cn.alvarex.jdsmsserver.web;

/**
 * 用于获取端口信息
 * 
 */
public abstract class GetPortInfo {
	protected SerialModemBean serialmodem = null;

	/**
	 * 获取设备信息
	 */
	public abstract void handler();
}
