/*
 * Runs as a background thread that repeatedly sleeps, checks each enabled NB-IoT, LoRa and BD
 * device's connection through its driver, and tries to restart those that fail. Status strings on
 * ModemBean drive it: "0" means disabled and "2" means awaiting restart. The check pass writes "2"
 * and the restart pass reads it. A device that keeps failing to restart is switched to "0", so
 * later cycles skip it.
 */
package cn.alvarex.otherModem.thread;

import cn.alvarex.jdsmsserver.JDSMSServer;
import cn.alvarex.otherModem.bean.ModemBean;
import cn.alvarex.otherModem.bigdipper.BDDeviceInfoGetter;
import cn.alvarex.otherModem.driver.ModemDriver;
import cn.alvarex.otherModem.driver.loraDriver.LoRaDriver;
import cn.alvarex.otherModem.modem.Modem;
import cn.alvarex.otherModem.nbiot.NbIoTDeviceInfoGetter;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.log4j.Logger;

/**
 * 看门狗
 * 定时检测设备的连接状态，将状态为2的设备重启.
 */
public class WatchDog extends Thread {
    public static final Logger log = Logger.getRootLogger();

    /**
     * 单例模式
     */
    private WatchDog() {
    }

    /**
     * The nested holder creates the single instance on the first getInstance call; since it is one
     * Thread object, it can be started only once.
     */
    private static class SingletonHolder {
        private static WatchDog instance = new WatchDog();

        static WatchDog get() {
            return instance;
        }
    }

    public static WatchDog getInstance() {
        return SingletonHolder.get();
    }

    @Override
    public void run() {
        JDSMSServer srv = JDSMSServer.getInstance();
        PropertiesConfiguration queueConfig = srv.getProperties();

        while (true) {
            try {
                // The interval setting is in seconds (default 60) and is multiplied to
                // milliseconds; any exception from here through the check loop lands in the catch
                // below and ends that check pass.
                Thread.sleep(queueConfig.getInt("settings.device_check_interval", 60) * 1000);
                {
                    List<ModemBean> modemBeanList = getAllDevices();

                    for (int i = 0; i < modemBeanList.size(); i++) {
                        ModemBean currentDevice = modemBeanList.get(i);
                        if ("0".equals(currentDevice.getUsingStatus())) {
                            log.info("设备" + currentDevice.getGatewayID() + "未启用。。。");
                            continue;
                        }
                        ModemDriver modem = Modem.getDriver(currentDevice.getDeviceType());
                        boolean connectionStatus = modem.connectionOK(currentDevice.getPortID());

                        //需要重启
                        if (!connectionStatus) {
                            log.error("设备连接异常，即将重启！【watchdog】");
                            // Only marks the device; the actual restart happens in the pass below,
                            // in the same cycle.
                            currentDevice.setUsingStatus("2");
                        }

                    }
                }
            } catch (Exception e) {
                log.error("检测设备状态中间的休眠被打断。。。");
            }
            {
                // This pass runs every cycle, even if the check pass above threw, and reads
                // statuses from a freshly built device list.
                List<ModemBean> BDModemBeanList = getAllDevices();
                for (int i = 0; i < BDModemBeanList.size(); i++) {
                    ModemBean currentDevice = BDModemBeanList.get(i);
                    if (!"0".equals(currentDevice.getUsingStatus())) {
                        int restart_counter = 0;
                        while ("2".equals(currentDevice.getUsingStatus())) {
                            log.info("设备" + currentDevice.getGatewayID() + "准备重启。。。");
                            log.info("第" + restart_counter + "次重启设备" + currentDevice.getGatewayID() + "...");
                            ModemDriver modem = Modem.getDriver(currentDevice.getDeviceType());
                            boolean restartStatus = modem.restartDevice(currentDevice.getPortID());
                            //成功
                            if (restartStatus) {
                                log.info("设备" + currentDevice.getGatewayID() + "重启成功...");
                                break;
                            } else {
                                restart_counter++;
                                // Failed attempts count up from zero, so with device_restart_times
                                // set to 3 the fourth failure gives 4 > 3 and the device is
                                // disabled with status "0"; the default allows 3601 attempts.
                                if (restart_counter > queueConfig.getInt("settings.device_restart_times", 3600)) {
                                    log.info("设备" + currentDevice.getGatewayID() + "重启失败");
                                    currentDevice.setUsingStatus("0");
                                    break;
                                }
                            }
                            try {
                                // Unlike the check interval, this setting is used directly as
                                // milliseconds (default 10000).
                                Thread.sleep(queueConfig.getInt("settings.device_restart_sleep_times", 10 * 1000));
                            } catch (InterruptedException e1) {
                                log.error("设备重启等待被打断。。。");
                            }
                        }
                    }
                }
            }

        }
    }


    /**
     * Builds a new list on each call, in the order NB-IoT, LoRa, BD.
     */
    private List<ModemBean> getAllDevices() {
        List<ModemBean> allDevices = new ArrayList<ModemBean>();
        allDevices.addAll(NbIoTDeviceInfoGetter.getInstance().getAll());
        allDevices.addAll(LoRaDriver.getInstance().getAll());
        allDevices.addAll(BDDeviceInfoGetter.getInstance().getAll());
        return allDevices;
    }
}
