/*
 * Runs one album build from the constructor: it sets up an AlbumBean with a source directory,
 * thumbnail size and slides, attaches a listener that prints progress for each image, then calls
 * makeAlbum and exits the JVM.
 */
package se.dradedex.milenix;

import java.io.File;

public class AlbumTest {
    AlbumBean ab = new AlbumBean();

    public AlbumTest() {
        try {
            jbInit();
            
            ab.makeAlbum();
            // Exit is reached only if setup and makeAlbum return normally; otherwise the stack
            // trace is printed and the JVM is not exited here.
            System.exit(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public static void main(String[] args) {
    }
    
    private void jbInit() throws Exception {
    	ab.setDirectory("E:\\Kodak kameran\\Hundfjallet01\\landskap");
    	ab.setThumbSize("120 x 120");
    	ab.setSlides(true);
    	ab.addAlbumBeanListener(new AlbumBeanListener() {
    		public void imageProcessingStarted(AlbumBeanEvent e) {
	        	ab_imageProcessingStarted(e);
	        }
	        public void imageProcessingFinished(AlbumBeanEvent e) {
	        	ab_imageProcessingFinished(e);
	        }
	        public void errorOccured(Throwable e,File f) {
	        }
	    });
    }
    
    void ab_imageProcessingStarted(AlbumBeanEvent e) {
    	System.out.print("Processing "+e.directory+" ("+e.imageNum+"/"+e.imageSum+")...");
    }
    
    void ab_imageProcessingFinished(AlbumBeanEvent e) {
    	System.out.println("Done");
    }
}
