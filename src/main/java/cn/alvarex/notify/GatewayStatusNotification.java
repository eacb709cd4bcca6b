/*
 * Records a gateway's status change as a pair of old and new GatewayStatuses values. The
 * Notification base stores the gateway before either status is set.
 */
package cn.alvarex.notify;

import cn.alvarex.AGateway;
import cn.alvarex.helper.AGatewayHelper.GatewayStatuses;

public class GatewayStatusNotification extends Notification
{

    public GatewayStatusNotification(AGateway gateway, GatewayStatuses oldStatus, GatewayStatuses newStatus)
    {
        super(gateway);
        setOldStatus(oldStatus);
        setNewStatus(newStatus);
    }

    public GatewayStatuses getOldStatus()
    {
        return oldStatus;
    }

    public void setOldStatus(GatewayStatuses oldStatus)
    {
        this.oldStatus = oldStatus;
    }

    public GatewayStatuses getNewStatus()
    {
        return newStatus;
    }

    public void setNewStatus(GatewayStatuses newStatus)
    {
        this.newStatus = newStatus;
    }

    /**
     * Old and new values are kept exactly as given; they may be equal or null, and the setters can
     * replace either one later.
     */
    private GatewayStatuses oldStatus;
    private GatewayStatuses newStatus;
}
