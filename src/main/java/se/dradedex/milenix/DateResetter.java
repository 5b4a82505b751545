/*
 * Keeps retrying to set files' modification times on a background thread until each attempt
 * succeeds. addFile queues a file with its target time, refusing one already queued, and starts
 * the thread if none runs; run retries every half second and ends when the queue empties or it is
 * interrupted.
 */
package se.dradedex.milenix;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

    class DateResetter implements Runnable {
    	Map files = new HashMap();
    	Thread resetThread = null;
    	
    	public void run() {
    		try {
        		while(resetThread == Thread.currentThread()) {
        			Thread.sleep(500);
        			synchronized(files) {
        				Iterator it = files.entrySet().iterator();
        				while(it.hasNext()) {
        					Map.Entry e = (Map.Entry)it.next();
        					File f = (File)e.getKey();
        					Long l = (Long)e.getValue();
        					System.out.println("Attempting on "+f.getName());
							if(f.setLastModified(l.longValue())) {
							    it.remove();
							    System.out.println("We succeeded");
							}
        				}
        				// Clearing resetThread under the lock ends the loop and lets a later
        				// addFile start a new thread.
        				if(files.size() == 0)
        					resetThread = null;
        			}
        		}
    		} catch(InterruptedException e) {
    		} finally {
				synchronized(files) {
					// Cleared only if still this thread, so a newer one started by addFile is not
					// lost.
					if(resetThread == Thread.currentThread())
						resetThread = null;
				}
				System.out.println("Quitting thread");
    		}
    	}
    	
    	public boolean addFile(File f, long lastModified) {
    		synchronized(files) {
    			if(files.containsKey(f))
    				return false;
    			files.put(f, new Long(lastModified));    			
    			if(resetThread == null) {
    				resetThread = new Thread(this, "FileDateResetter");
    				resetThread.start();
    				System.out.println("Starting thread");
    			}
    		}
    		return true;
    	}
    };
