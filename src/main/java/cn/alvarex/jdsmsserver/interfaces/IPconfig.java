/*
 * Collects the IPv4 addresses of the host's network interfaces and logs each interface name and
 * address. main runs the lookup once, and any failure is only logged.
 */
package cn.alvarex.jdsmsserver.interfaces;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.apache.log4j.Logger;

public class IPconfig {

	 private static Logger LOG = Logger.getRootLogger();
	public static void main(String[] args) {

		IPconfig ipconfig=new IPconfig();
		try {
			// The returned list is discarded; running main only produces log output.
			ipconfig.getIPs();
		} catch (Exception e) {
			LOG.error("get ip list failed",e);
		}
	}
	
       
	
	/**
	 * Addresses are returned in enumeration order. Non-IPv4 addresses are skipped, and no
	 * interface is filtered out, so loopback addresses are included. An interface without IPv4 is
	 * still logged by name but adds nothing to the list.
	 */
	public List<String> getIPs() throws Exception {
		List<String> ipList=new ArrayList<String>();
		Enumeration<NetworkInterface> ni = NetworkInterface.getNetworkInterfaces();
		while (ni.hasMoreElements()) {
			NetworkInterface netWorkInterface = (NetworkInterface) ni.nextElement();
			
			LOG.info("getIPs()-- the name of net work:"+netWorkInterface.getName());
			Enumeration<InetAddress> inets = netWorkInterface.getInetAddresses();
			LOG.info("getIPs()-- the ips of "+netWorkInterface.getName());
			while (inets.hasMoreElements()) {
				InetAddress ip = inets.nextElement();
				if(ip !=null){
					// 是ip4地址
					if (ip instanceof Inet4Address) {
						LOG.info(netWorkInterface.getName()+":"+ip.getHostAddress());
						ipList.add(ip.getHostAddress());
	
					}
				}
			}
		}


		return ipList;
	
	}

}
