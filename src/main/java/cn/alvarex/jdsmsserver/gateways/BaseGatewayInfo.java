/*
 * Base for gateway descriptions, binding a gateway id, its configuration properties and the owning
 * server, all fixed at construction. Subclasses implement create, which may throw any exception,
 * and getDeviceConfigInfo, which reports device settings as a SerialModemBean. The gateway object
 * and the description start null and are filled through their setters, so getGateway returns null
 * until setGateway is called. The accessors are final, so subclasses cannot change how these
 * values are read.
 */
package cn.alvarex.jdsmsserver.gateways;

import cn.alvarex.AGateway;
import cn.alvarex.jdsmsserver.JDSMSServer;
import cn.alvarex.jdsmsserver.web.SerialModemBean;

import org.apache.commons.configuration.PropertiesConfiguration;

public abstract class BaseGatewayInfo {
    private String gatewayId;
    private PropertiesConfiguration properties;
    private JDSMSServer server;
    private AGateway gateway;
    private String description;

    public BaseGatewayInfo(String gatewayId, PropertiesConfiguration properties, JDSMSServer server) {
        this.gatewayId = gatewayId;
        this.properties = properties;
        this.server = server;
    }

    public BaseGatewayInfo(String gatewayId, PropertiesConfiguration properties, JDSMSServer server, short flag) {
        this.gatewayId = gatewayId;
        this.properties = properties;
        this.server = server;
    }

    public final String getGatewayId() {
        return gatewayId;
    }

    public final PropertiesConfiguration getProperties() {
        return properties;
    }

    public final JDSMSServer getServer() {
        return server;
    }

    public final AGateway getGateway() {
        return gateway;
    }

    public final void setGateway(AGateway gateway) {
        this.gateway = gateway;
    }

    public final String getDescription() {
        return description;
    }

    public final void setDescription(String description) {
        this.description = description;
    }

    public abstract boolean create() throws Exception;

    public abstract SerialModemBean getDeviceConfigInfo();
}
