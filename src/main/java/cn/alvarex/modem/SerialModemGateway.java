/*
 * Drives a modem on a serial port, passing port name and baud rate up to ModemGateway and copying
 * each status change into the SerialModemBean that DeviceInfoCache holds under the device name.
 * The second constructor takes its whole configuration from such a bean. startGateway marks
 * STARTING, runs the base start and, on a GatewayException, turns the message into a status
 * instead of letting the exception reach the caller. stopGateway marks STOPPING before the base
 * stop.
 */
package cn.alvarex.modem;

import cn.alvarex.GatewayException;
import cn.alvarex.TimeoutException;
import cn.alvarex.helper.AGatewayHelper;
import cn.alvarex.helper.Logger;
import cn.alvarex.jdsmsserver.web.DeviceInfoCache;
import cn.alvarex.jdsmsserver.web.SerialModemBean;

import java.io.IOException;

public class SerialModemGateway extends ModemGateway {

    public SerialModemGateway(String id, String device, int bauds,
                              String manufacturer, String model) {
        super(ModemGateway.ModemTypes.SERIAL, id, device, bauds, manufacturer, model);
    }

    @Override
    public void setStatus(AGatewayHelper.GatewayStatuses status) {
        super.setStatus(status);
        // Looked up by the device name alone; when no bean is cached for it, the change is logged
        // as an error and only the gateway's own status changes.
        SerialModemBean bean = DeviceInfoCache.getInstance().get(getModemDevice());
        if(bean!=null){
        	bean.setStatus(getStatus());
        }else{
        	Logger.getInstance().logError("设备状态更新失败。 ", null, null);
        }
    }

    
    public SerialModemGateway(SerialModemBean bean) {
        // Port name and baud rate fill the two slots that the network variant fills with address
        // and port.
        super(ModemGateway.ModemTypes.SERIAL, bean.getGatewayID(), bean.getPort(), bean.getBaudrate(), bean.getManufacturer(), bean.getModel());
        setProtocol(bean.getProtocol());

        // Only "yes", in any case, enables inbound; any other text disables it, and a null value
        // would throw.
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
    public void startGateway() throws TimeoutException, GatewayException,
            IOException, InterruptedException {
        // Set first, so the cached bean shows STARTING during the attempt.
        setStatus(AGatewayHelper.GatewayStatuses.STARTING);
        try {
            super.startGateway();
        } catch (GatewayException e) {
            e.printStackTrace();
            if(e instanceof GatewayException){
                // A message containing "NoSuchPort" gives NOPORT, "PortInUse" gives OCCUPY, and
                // any other GatewayException gives STOPPED.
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
            // The caller sees a normal return even though the start failed.
            return ;
        }//捕获通讯失败异常
        // Runs only after a start that threw no GatewayException.
        judgeAuthorize();
    }

    @Override
    public void stopGateway() throws TimeoutException, GatewayException,
            IOException, InterruptedException {
        // Marked before the base stop runs, so observers see STOPPING while it proceeds.
        setStatus(AGatewayHelper.GatewayStatuses.STOPPING);
        super.stopGateway();
    }
}
