/*
 * Single-method callback given the gateway and the stranded segment; callers act on its result.
 */
package cn.alvarex;

/**
 * 长短信的分段无法拼齐时调用。返回true表示可以从网关上删除该分段。
 */
public interface IOrphanedMessageNotification {

	public boolean process(AGateway gateway, InboundMessage msg);

}
