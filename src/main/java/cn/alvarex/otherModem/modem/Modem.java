/*
 * Base type for modems that send outbound messages. getDriver maps a model string to a driver: two
 * fixed model names select the LoRa or BD driver singletons, and any other name is passed to
 * NbIoTDriver.
 */
package cn.alvarex.otherModem.modem;

import cn.alvarex.OutboundMessage;
import cn.alvarex.otherModem.driver.ModemDriver;
import cn.alvarex.otherModem.driver.bigdipperDriver.BDDriver;
import cn.alvarex.otherModem.driver.loraDriver.LoRaDriver;
import cn.alvarex.otherModem.driver.nbiotDriver.NbIoTDriver;

public abstract class Modem{
    public static final ModemDriver getDriver(String model){
        if(model.equals("E32-433T30S")){
            return LoRaDriver.getInstance();
        }else if(model.equals("FB3154S")){
            return BDDriver.getInstance();
        } else{
            return NbIoTDriver.getNbIoTDriver(model);
        }
    }
    public abstract void sendMessage(OutboundMessage msg);
}
