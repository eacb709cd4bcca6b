package cn.alvarex.jdsmsserver;

import cn.alvarex.OutboundMessage;

import java.util.ArrayList;
import java.util.List;

public class test {

	 private static final int memoryLimit = (int) (Runtime.getRuntime().maxMemory() * 0.5);

	public static void main(String[] args) {
		 try{
			// The argument sets only the initial capacity, so the list is empty and neither loop
			// body runs.
			List<OutboundMessage> lms=new ArrayList<OutboundMessage>(500000000);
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
