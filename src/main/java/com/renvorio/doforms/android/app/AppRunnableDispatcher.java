/*
 * Runs one of four actions chosen by a fixed index, so one Runnable type can stand for several
 * scheduled jobs. Index 0 runs the cleanup after failure and 1 the cleanup after verify. Index 2
 * only logs. Any other value runs BackgroundTasks.
 */
package com.renvorio.doforms.android.app;

import android.util.Log;

import com.renvorio.doforms.android.utilities.BackgroundTasks;

public final class AppRunnableDispatcher implements Runnable {
	
	public final int index;
	
	public AppRunnableDispatcher(int index) {

		this.index = index;
		
	}
	
    @Override
    public final void run() {
    	
    	switch (index) {
    
	    	case 0:
	    		
	    		App$10.runCleanupAfterFailure();

	    		break;
		    		
	        case 1:
	        	
	        	App$10$1.runCleanupAfterVerify();
	        	
	        	break;
	        	
	        case 2:
		    	
		    	Log.i("App", "checkIntegrity *");

	    		break;
	    		
	        // Catches every index other than 0, 1 and 2, negative ones included.
	        default:
	        	
	        	BackgroundTasks.instance.execute();
	        	
	        	break;
		        	
    	}
    	
    }
    
}
