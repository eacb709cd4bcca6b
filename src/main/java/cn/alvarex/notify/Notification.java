/*
 * Base for gateway event notifications, holding only the source gateway that each subclass passes
 * up through its constructor.
 */
package cn.alvarex.notify;

import cn.alvarex.AGateway;

public class Notification
    implements Comparable<Object>
{

    public Notification(AGateway gateway)
    {
        setGateway(gateway);
    }

    public AGateway getGateway()
    {
        return gateway;
    }

    public void setGateway(AGateway gateway)
    {
        this.gateway = gateway;
    }

    /**
     * Every call returns 0, so any two notifications compare as equal.
     */
    public int compareTo(Object o)
    {
        return 0;
    }

    private AGateway gateway;
}
