/*
 * A single process-wide busy flag: canUse claims it atomically, returning true to only one caller
 * until setbusy(false) releases it.
 */
package cn.alvarex.jdsmsserver;

public class SysLock{


    private static volatile boolean busy = false;  
    
    private static final SysLock instance=new SysLock();
  
    private SysLock(){
    }
    
    public static SysLock getInstance()
    {
        return instance;
    }

    public synchronized boolean canUse() {    
    	if (busy == false){
    		busy = true;
    		return true;
    	}else
    		return false;
    }

    public void setbusy(boolean isbusy) {		
		busy = isbusy;
	}

}
