/*
 * NB-IoT modem bean that adds signal text, network state, a communication ID and a temporary-use
 * flag, plus updateValidate, which decides whether the device counts as authorized. updateValidate
 * checks the given serial number against the bean's own, asks NewAuth about the device, and for
 * one virtual device type also requires an authorization server to answer OK before marking the
 * bean valid. Once past its early returns, it refreshes NewAuth's authorization data.
 */
package cn.alvarex.otherModem.bean;

import cn.alvarex.jdsmsserver.web.NewAuth;
import cn.alvarex.otherModem.common.Utils;
import cn.alvarex.otherModem.nbiot.authorize.AuthorizeInfo;
import cn.alvarex.otherModem.nbiot.authorize.NbIoTAuthorize;

import org.apache.log4j.Logger;

public class NbIoTBean extends ModemBean{

    public static final Logger log = Logger.getRootLogger();
    
    private String signal;
    private boolean networkNormal;
    private String communicationID;
    private boolean tmpUsing;
    

    /**
     * After super() it re-applies ModemBean's defaults and adds NB-IoT ones: signal "99.99", an
     * empty communication ID, network not normal and not in temporary use.
     */
    public NbIoTBean() {
        super();
        this.setAT(false);
        this.setSignal("99.99");
        this.setBaudrate(9600);
        this.setPortID("");
        this.setSerialNumber("");
        this.setUsingStatus("0");
        this.setTmpUsing(false);
        this.setGatewayID("");
        this.setDeviceType("");
        this.setCommunicationID("");
        this.setAT(false);
        this.setNetworkNormal(false);
    }    

    public void updateValidate (String serialNumber) {
        // A blank serial number, or one that differs from the bean's own, is logged and ends the
        // method, leaving validate and the authorization refresh untouched.
        if (Utils.isEmptyStr(serialNumber) || !serialNumber.equals(this.getSerialNumber())) {
            this.log.error("设备" + this.getGatewayID() + "序列号有冲突。。。");
            return;
        }
        boolean tk = false;
        boolean wk = false;
        // Without a device type the method returns silently and also skips the refresh.
        if (Utils.isEmptyStr(this.getDeviceType())) {
            return;
        }
        tk = NewAuth.checkDeviceAuth(this.getSerialNumber());
        // 虚拟设备还需经授权服务器确认
        if (tk && "JD-VITUAL-NBIOT-DEVICE".equals(this.getDeviceType())) {     
            AuthorizeInfo authorizeInfo = new AuthorizeInfo();
            authorizeInfo.setSerialNum(this.getSerialNumber());
            authorizeInfo.setGatewayId(this.getGatewayID());
            String token = NbIoTAuthorize.generateToken();
            String para = NbIoTAuthorize.generatePara(authorizeInfo);
            String ok ="isAuthorized";
            String json = NbIoTAuthorize.getAuthorizeInfoFromServer(token, ok, para);
            if ("OK".equals(json)) {
                wk = true;
            } else {
                this.log.error("授权服务器响应："+json);
            }
        } else {
            // For other types, or after a failed local check, no server answer is needed, so tk
            // alone decides.
            wk = true;
        }
        // This only ever sets validate to true; a failed check leaves an earlier true value in
        // place.
        if (tk && wk) {
            this.setValidate(true);
        }
        // The refresh runs whether or not the device was validated, and its exceptions are logged
        // rather than thrown.
        try {

            NewAuth.updateAuthorizeTemp();

        } catch (Exception e) {
            this.log.error("设备" + this.getGatewayID() + "授权异常", e);
        }
    }
    
    public String getSignal() {
        return signal;
    }

   
    public void setSignal(String signal) {
        this.signal = signal;
    }

  
    public boolean isNetworkNormal() {
        return networkNormal;
    }

    
    public void setNetworkNormal(boolean networkNormal) {
        this.networkNormal = networkNormal;
    }

    
    public String getCommunicationID() {
        return communicationID;
    }

   
    public void setCommunicationID(String communicationID) {
        this.communicationID = communicationID;
    }

    
    public boolean isTmpUsing() {
        return tmpUsing;
    }

    
    public void setTmpUsing(boolean tmpUsing) {
        this.tmpUsing = tmpUsing;
    }
}
