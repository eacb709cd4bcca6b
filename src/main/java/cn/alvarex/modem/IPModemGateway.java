/*
 * Drives a modem reached over the network, passing its address and port up to ModemGateway and
 * copying each status change into the SerialModemBean that DeviceInfoCache holds for it. The
 * second constructor takes its whole configuration from such a bean. startGateway marks STARTING,
 * runs the base start and, on a GatewayException, turns the message into a status instead of
 * letting the exception reach the caller. stopGateway marks STOPPING before the base stop.
 */
package cn.alvarex.modem;

import cn.alvarex.GatewayException;
import cn.alvarex.TimeoutException;
import cn.alvarex.helper.AGatewayHelper;
import cn.alvarex.jdsmsserver.web.DeviceInfoCache;
import cn.alvarex.jdsmsserver.web.SerialModemBean;

import java.io.IOException;

public class IPModemGateway extends ModemGateway {

    public IPModemGateway(String id, String ip, int port, String manufacturer,
                          String model) {
        super(ModemGateway.ModemTypes.IP, id, ip, port, manufacturer, model);
    }

    @Override
    public void setStatus(AGatewayHelper.GatewayStatuses status) {
        super.setStatus(status);
        // The cache key is the modem device and parameters joined by a colon; when nothing is
        // cached under it, only the gateway's own status changes.
        SerialModemBean bean = DeviceInfoCache.getInstance().get(getModemDevice()+":"+getModemParms());
        if(bean!=null){
        	bean.setStatus(getStatus());
        }
    }
    
    public IPModemGateway(SerialModemBean bean) {
        super(ModemGateway.ModemTypes.IP, bean.getGatewayID(), bean.getIpAddress(), bean.getIpPort(), bean.getManufacturer(), bean.getModel());
        setProtocol(bean.getProtocol());

        // Only "yes", in any case, enables inbound, so "YES" is true and "no" or "" is false; the
        // bean value must not be null.
        if(bean.getInbound().equalsIgnoreCase("yes")){
            setInbound(true);
        }else{
            setInbound(false);
        }

        if(bean.getOutbound().equalsIgnoreCase("yes")){
            setOutbound(true);
        }else
        {
            setOutbound(false);
        }
        setSimPin(bean.getPin());
        setCustomInitString(bean.getInit_string());
        setSmscNumber(bean.getSmsc_number());
    }


    @Override
    public void startGateway() throws TimeoutException, GatewayException,IOException, InterruptedException{
        DeviceInfoCache.getInstance().get(this.getGatewayId());
        // Set before the base start, so the cached bean already shows STARTING while the
        // connection is tried.
        setStatus(AGatewayHelper.GatewayStatuses.STARTING);
        try {
            super.startGateway();
        } catch (GatewayException e) {
            e.printStackTrace();
            if(e instanceof GatewayException){
                // The status comes from text in the message: one containing "NoSuchPort" gives
                // NOPORT, "PortInUse" gives OCCUPY, anything else STOPPED.
                if (e.getMessage().indexOf("NoSuchPort") != -1) {
                    setStatus(AGatewayHelper.GatewayStatuses.NOPORT);
                }else if(e.getMessage().indexOf("PortInUse") != -1){
                    setStatus(AGatewayHelper.GatewayStatuses.OCCUPY);
                } else {
                    setStatus(AGatewayHelper.GatewayStatuses.STOPPED);
                }
            }else{
                throw e;
            }
            // Returning here makes a failed start look like a normal return to the caller and
            // skips the authorization check.
            return ;
        }//捕获通讯失败异常
        // Reached only after the base start returned without a GatewayException.
        judgeAuthorize();
    }

    @Override
    public void stopGateway() throws TimeoutException, GatewayException,IOException, InterruptedException{
        setStatus(AGatewayHelper.GatewayStatuses.STOPPING);
        super.stopGateway();
    }
}
