package se.dradedex.milenix;

import java.awt.SystemColor;
import java.util.Map;

import se.dradedex.component.ControlPanel;
import se.dradedex.milenix.event.MileNixAdapter;
import se.dradedex.milenix.event.MileNixEvent;
import se.dradedex.util.PropertyBinder;

/**
 * The baseclass for all Custom Panel created by plugins or in scripts
 *
 */
public class JCustomPanel extends ControlPanel implements EditListener {
    
    protected MileNixContext context;
    protected PluginContext pc;
    protected EditPanel editPanel;
    private Map initiatedValues;
    protected AlbumObject currentAO;

    /** 
     * Creates a new instance of JCustomPanel
     */
    public JCustomPanel(MileNixContext context) {
        this.context = context;
        this.pc = context.getPluginContext();
        // The edit panel is captured once, at construction.
        this.editPanel = pc.getEditPanel();
        
        setBackground(SystemColor.text);
        setOpaque(true);

        /* We might need to get rid of ourself when the skin is changed */
        context.getFrame().addMileNixListener(new MileNixAdapter() {
           // On a skin change the panel detaches itself completely: its tab is removed and it
           // stops receiving edit events.
           public void skinChanged(MileNixEvent e) {
               editPanel.removeCustomTab(JCustomPanel.this);
               editPanel.removeEditListener(JCustomPanel.this);
           }
        });
    } // JCustomPanel() 

    /**
     * Sets the current album object, saving the UI for the previous object
     * and loading the UI for the new one
     *
     * @param ao the new album object to edit
     */
    public void setAlbumObject(AlbumObject ao) {
        // The order matters: saving after currentAO changes would write the old edits into the new
        // object.
        saveUI(); // Save UI for the previous object
        currentAO = ao;
        loadUI(); // Load the UI for the current object
    } // setAlbumObject()

    /**
     * Initiates the UI, called automatically when needed
     */
    private void initUI() {
        // The first call captures the initial values and registers the edit listener, so
        // registration happens only once. Later calls only resync.
        if (initiatedValues == null) {
            /* Get the properties for the first time, but also init other things */
            initiatedValues = PropertyBinder.getProperties(this);
            editPanel.addEditListener(this);
        } else {
            /* Only sync the current changes done outside this pane */
            PropertyBinder.syncUI(initiatedValues, this);
        }
    } // initUI()

    /**
     * Loads the UI components with values from the album object
     */
    protected void loadUI() {
        initUI();
        if (currentAO != null) {
            AlbumObjectProperties props = currentAO.getProperties();
            props.loadUI(this);
        }
    } // loadUI()

    /**
     * You should override this method if you need to do something when
     * properties has finished loading.
     */
    protected void init() {
        // Subclasses that override this should still call loadUI or super.init().
        loadUI();
    } // init()

    /**
     * Saves the UI components to the object
     */
    protected void saveUI() {
        // There is nothing to save before the first object has been set.
        if (currentAO == null) {
            return;
        }
        AlbumObjectProperties props = currentAO.getProperties();
        props.saveUI(this);
    } // saveUI()

} // class
