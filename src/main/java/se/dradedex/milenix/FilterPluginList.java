/*
 * Keeps one shared, lazily created list of filter plugin class names and can reorder it so a fixed
 * set of known filters come first. sort builds a new list and swaps it in, so a list taken earlier
 * from getFilterClasses no longer shows the order afterwards.
 */
package se.dradedex.milenix;

import java.util.LinkedList;
import java.util.List;

public class FilterPluginList {
    
    private static FilterPluginList instance;

    private List<String> filterClasses = new LinkedList<String>();
    
    private FilterPluginList() {
    }
    
    public void addFilterClass(String filterClass) {
        filterClasses.add(filterClass);
    }

    public List<String> getFilterClasses() {
        return filterClasses;
    }
    
    public static FilterPluginList getInstance() {
        if (instance == null)
            instance = new FilterPluginList();
        return instance;
    }

    /**
     * Named classes go first in the order of the calls below; the rest keep their registered
     * order, and names not registered are skipped.
     */
    public void sort() {
        LinkedList<String> r = new LinkedList<String>();
        
        // Cropping first
        move("net.milenix.filters.CroppingFilterPlugin", r);
        // Red eye second
        move("net.milenix.filters.RedEyeFilterPlugin", r);
        
        // Color adjustment third
        move("net.milenix.filters.ColorAdjustmentFilterPlugin", r);
        
        // Gamma correction fourth
        move("net.milenix.filters.GammaFilterPlugin", r);
        
        // Rotation fifth
        move("net.milenix.filters.RotationFilterPlugin", r);
        
        // Move further down the chain
        move("net.milenix.filters.GrayScaleFilterPlugin", r);
        move("net.milenix.filters.SepiaFilterPlugin", r);
        
        // Add all the rest
        r.addAll(filterClasses);
        
        filterClasses = r;
    }
    
    private void move(String className, LinkedList<String> r) {
        // remove drops only the first occurrence, so a name registered twice keeps its second copy
        // among the rest.
        if (filterClasses.remove(className))
            r.add(className);
    }
}
