/*
 * Runs a standalone check that iterates an empty OutboundMessage list and prints "Success";
 * memoryLimit is set at class load to half the JVM's maximum heap, cast to int.
 */
package cn.alvarex.jdsmsserver;

import cn.alvarex.OutboundMessage;

import java.util.ArrayList;
import java.util.List;

public class test {

	 private static final int memoryLimit = (int) (Runtime.getRuntime().maxMemory() * 0.5);

	public static void main(String[] args) {
		 try{
			// The list is empty, so neither loop
			// body runs.
			List<OutboundMessage> lms=new ArrayList<OutboundMessage>();
			for (OutboundMessage msg : lms) {
					}

			for (OutboundMessage msg : lms) {
			}
			
			System.out.println("Success");
	}
	catch(Exception e){
		e.printStackTrace();
	}

	}

}
