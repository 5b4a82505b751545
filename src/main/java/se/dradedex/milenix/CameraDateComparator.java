/*
 * Orders FastFile objects oldest first by camera date, and a nested comparator orders them by
 * their stored rating, lowest first; each takes a flag that flips the order.
 */
package se.dradedex.milenix;

import java.util.Comparator;

import se.dradedex.io.FastFile;

    class CameraDateComparator implements Comparator {
        boolean reverseOrder;

        public CameraDateComparator(boolean reverseOrder) {
            this.reverseOrder = reverseOrder;
        }

        public int compare(Object o1, Object o2) {
            FastFile f1 = (FastFile)o1;
            FastFile f2 = (FastFile)o2;
            long d1 = f1.getCameraDate();
            long d2 = f2.getCameraDate();
            // A camera date of 0 counts as missing, so the file's modification time is used
            // instead.
            if(d1 == 0)
            	d1 = f1.lastModified();
            if(d2 == 0)
            	d2 = f2.lastModified();
            
            
            // Clamping to -1, 0 or 1 before the int cast keeps the sign for gaps too wide for an
            // int; e.g. d1 = 5000, d2 = 2000 gives 3000, then 1, or -1 when reversed.
            long diff = d1-d2;
            if(diff < 0)
                diff = -1;
            if(diff > 0)
                diff = 1;
            if(reverseOrder)
                diff = -diff;
            return (int)diff;
        }
        
        class RatingComparator implements Comparator {
            boolean reverseOrder;

            public RatingComparator(boolean reverseOrder) {
                this.reverseOrder = reverseOrder;
            }

            public int compare(Object o1, Object o2) {
                FastFile f1 = (FastFile)o1;
                FastFile f2 = (FastFile)o2;
                
                AlbumObjectProperties props1 = f1.getProperties();
                AlbumObjectProperties props2 = f2.getProperties();

                Integer rating1 = (Integer)props1.get("rating");
                Integer rating2 = (Integer)props2.get("rating");
                
                // A missing rating counts as 0, so unrated files sort with those rated 0.
                if(rating1 == null)
                	rating1 = 0;
                if(rating2 == null)
                	rating2 = 0;

                int diff = rating1-rating2;
                if(diff < 0)
                    diff = -1;
                if(diff > 0)
                    diff = 1;
                if(reverseOrder)
                    diff = -diff;
                return diff;
            }
        }
    };
