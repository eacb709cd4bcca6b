/*
 * SIM7020C NB-IoT 模块的替身 (a stand-in for a SIMCom SIM7020C NB-IoT module on a serial port, as
 * cn.alvarex.otherModem.driver.nbiotDriver.SIM7020CNbIoTDriver drives it), for tests and tries only.
 * It answers the AT commands that driver sends (AT, ATE0, AT+CGMM, AT+CGSN, AT+CSQ, AT+CGREG?,
 * AT+CRESET, AT+CMQNEW, AT+CMQCON, AT+CMQCON?, AT+CMQSUB, AT+CMQPUB, AT+CMQDISCON) and does the MQTT
 * part for real against the broker AT+CMQNEW names (mosquitto on 127.0.0.1): AT+CMQPUB publishes the
 * hex-decoded payload, and every message on a subscribed topic comes out as the URC
 *   +CMQPUB: 0,"<topic>",<qos>,<retained>,<dup>,<hex length>,"<hex payload>"
 * setSilent(true) makes the module stop answering, as a hung module does.
 * Start: java -cp <classes> standin.NbIoTModule <tcp port> <IMEI>
 *   then socat PTY,link=/dev/ttyUSB51,raw,echo=0 TCP:127.0.0.1:<tcp port>
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import cn.alvarex.otherModem.common.Utils;

public class NbIoTModule extends SerialHost implements MqttCallback {

	private static final Pattern NEW = Pattern.compile("AT\\+CMQNEW=\"([^\"]+)\",\"(\\d+)\",(\\d+),\\d+");
	private static final Pattern CON = Pattern.compile("AT\\+CMQCON=0,\\d,\"([^\"]+)\",(\\d+),(\\d),\\d.*");
	private static final Pattern SUB = Pattern.compile("AT\\+CMQSUB=0,\"([^\"]+)\",(\\d)");
	private static final Pattern PUB = Pattern.compile("AT\\+CMQPUB=0,\"([^\"]+)\",(\\d),(\\d),(\\d),(\\d+),\"([0-9A-Fa-f]*)\"");

	private final String imei;
	private final ByteArrayOutputStream line = new ByteArrayOutputStream();
	private volatile boolean silent;
	private String broker;
	private int timeout;
	private MqttClient mqtt;

	public NbIoTModule(int port, String imei) throws IOException {
		super(port);
		this.imei = imei;
	}

	public void setSilent(boolean silent) {
		this.silent = silent;
	}

	@Override
	protected void onBytes(byte[] data) {
		synchronized (line) {
			lineBytes(data);
		}
	}

	private void lineBytes(byte[] data) {
		for (byte b : data) {
			if (b == '\r' || b == '\n') {
				String cmd = new String(line.toByteArray(), StandardCharsets.UTF_8).trim();
				line.reset();
				if (!cmd.isEmpty() && !silent) {
					reply(answer(cmd));
				}
			} else {
				line.write(b);
			}
		}
	}

	private void reply(String text) {
		write(("\r\n" + text + "\r\n").getBytes(StandardCharsets.UTF_8));
	}

	private String answer(String cmd) {
		Matcher m;
		if (cmd.equals("AT") || cmd.equals("ATE0")) {
			return "OK";
		} else if (cmd.equals("AT+CGMM")) {
			return "SIM7020C\r\n\r\nOK";
		} else if (cmd.equals("AT+CGSN")) {
			return imei + "\r\n\r\nOK";
		} else if (cmd.equals("AT+CSQ")) {
			return "+CSQ: 22,0\r\n\r\nOK";
		} else if (cmd.equals("AT+CGREG?")) {
			return "+CGREG: 0,1\r\n\r\nOK";
		} else if (cmd.equals("AT+CRESET")) {
			disconnect();
			broker = null;
			new Thread(() -> {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
				}
				reply("READY");
			}).start();
			return "OK";
		} else if ((m = NEW.matcher(cmd)).matches()) {
			broker = "tcp://" + m.group(1) + ":" + m.group(2);
			timeout = Math.max(1, Integer.parseInt(m.group(3)) / 1000);
			return "+CMQNEW: 0\r\n\r\nOK";
		} else if ((m = CON.matcher(cmd)).matches()) {
			if (broker == null) {
				return "ERROR";
			}
			try {
				disconnect();
				mqtt = new MqttClient(broker, m.group(1), new MemoryPersistence());
				mqtt.setCallback(this);
				MqttConnectOptions o = new MqttConnectOptions();
				o.setConnectionTimeout(timeout);
				o.setKeepAliveInterval(Integer.parseInt(m.group(2)));
				o.setCleanSession("1".equals(m.group(3)));
				mqtt.connect(o);
				return "OK";
			} catch (Exception e) {
				mqtt = null;
				return "ERROR";
			}
		} else if (cmd.equals("AT+CMQCON?")) {
			MqttClient c = mqtt;
			if (c != null && c.isConnected()) {
				return "+CMQCON: 0,1,\"" + broker.substring(6) + "\"\r\n\r\nOK";
			}
			return "+CMQCON: 0,0,null\r\n\r\nOK";
		} else if ((m = SUB.matcher(cmd)).matches()) {
			try {
				mqtt.subscribe(m.group(1), Integer.parseInt(m.group(2)));
				return "OK";
			} catch (Exception e) {
				return "ERROR";
			}
		} else if ((m = PUB.matcher(cmd)).matches()) {
			try {
				byte[] payload = Utils.hexStr2ByteArr(m.group(6));
				if (payload.length * 2 != Integer.parseInt(m.group(5))) {
					return "ERROR";
				}
				mqtt.publish(m.group(1), payload, Integer.parseInt(m.group(2)), "1".equals(m.group(3)));
				return "OK";
			} catch (Exception e) {
				return "ERROR";
			}
		} else if (cmd.equals("AT+CMQDISCON=0")) {
			boolean was = mqtt != null;
			disconnect();
			return was ? "OK" : "ERROR";
		}
		return "ERROR";
	}

	private void disconnect() {
		MqttClient c = mqtt;
		mqtt = null;
		if (c != null) {
			try {
				if (c.isConnected()) {
					c.disconnect();
				}
				c.close();
			} catch (Exception e) {
				// already gone
			}
		}
	}

	@Override
	public void messageArrived(String topic, MqttMessage message) {
		String hexPayload = hex(message.getPayload(), 0, message.getPayload().length);
		if (!silent) {
			reply("+CMQPUB: 0,\"" + topic + "\"," + message.getQos() + "," + (message.isRetained() ? 1 : 0) + ","
					+ (message.isDuplicate() ? 1 : 0) + "," + hexPayload.length() + ",\"" + hexPayload + "\"");
		}
	}

	@Override
	public void connectionLost(Throwable cause) {
		mqtt = null;
	}

	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {
	}

	public static void main(String[] args) throws Exception {
		new NbIoTModule(Integer.parseInt(args[0]), args[1]);
		Thread.currentThread().join();
	}
}
