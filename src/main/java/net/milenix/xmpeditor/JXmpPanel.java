/*
 * A Swing panel for viewing and editing four XMP text properties (creator, keywords, rights and
 * rights URL) of the selected album object. setAlbumObject first saves any pending edits, then
 * adds or removes the panel as a custom tab of the edit panel, and hands the new object's
 * XmpManager and this panel to BeanBinder.getProperties. Edits are written back when a field loses
 * focus or the selection changes, and only if some field differs from the manager's current value.
 * Each field's popup menu offers an action that copies its text to every sibling object. That
 * action calls a setter looked up by name, on a SwingWorker thread.
 */
package net.milenix.xmpeditor;

import com.adobe.xmp.XMPException;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.text.JTextComponent;

import org.jdesktop.swingworker.SwingWorker;

import se.dradedex.component.RiverLayout;
import se.dradedex.explorer.JPropertyPanel.JSmallLabel;
import se.dradedex.explorer.JPropertyPanel.JSmallTextField;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.EditListener;
import se.dradedex.milenix.Icons;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.PluginContext;
import se.dradedex.milenix.XmpManager;
import se.dradedex.util.BeanBinder;
import se.dradedex.util.Debug;
import se.dradedex.util.JComponentHolder;
import se.dradedex.util.annotations.Text;
import se.dradedex.util.annotations.ToolTipText;

/**
 * Panel for editing XMP properties.
 */
public class JXmpPanel extends JPanel implements EditListener, JComponentHolder {
	  
    private static final int LEN = 14;
    
    /** Currently selected AlbumObject */
    private AlbumObject ao;
    private PluginContext context;
    /**
     * True while this panel is added as a custom tab, so that the tab is added and removed only
     * once each.
     */
    private boolean showing = false;
    
    @Text(value = "edit.creator", postfix = ":")
    private JLabel creatorLabel = new JSmallLabel();
    JSmallTextField creator = new JSmallTextField(LEN);
    
    @Text(value = "edit.keywords", postfix = ":")
    @ToolTipText("edit.keywordsToolTip")
    private JLabel keywordsLabel = new JSmallLabel();
    @ToolTipText("edit.keywordsToolTip")
    JSmallTextField keywords = new JSmallTextField(LEN);
    
    @Text(value = "edit.rights", postfix = ":")
    private JLabel rightsLabel = new JSmallLabel();
    JSmallTextField rights = new JSmallTextField(LEN);

    @Text(value = "edit.rightsURL", postfix = ":")
    private JLabel rightsURLLabel = new JSmallLabel();
    JSmallTextField rightsURL = new JSmallTextField(LEN);

    /**
     * The four actions differ only in which field and which XmpManager setter name they pass to
     * applyToAll. The setter is found by reflection, so a renamed setter fails only when the
     * action runs, and the error is shown through the worker's error dialog.
     */
    @Text("ui.applyToAll")
    Action applyCreatorToAll = new AbstractAction() {
    	{
    		// An anonymous class cannot declare a constructor, so the icon is set in an instance
    		// initializer.
    		putValue(Action.SMALL_ICON, Icons.getIcon("small.folder"));
    	}
    	
    	@Override
    	public void actionPerformed(ActionEvent e) {
    		applyToAll(creator, "setCreator");
    	}
    };

    @Text("ui.applyToAll")
    Action applyKeywordsToAll = new AbstractAction() {
    	{
    		putValue(Action.SMALL_ICON, Icons.getIcon("small.folder"));
    	}
    	
    	@Override
    	public void actionPerformed(ActionEvent e) {
    		applyToAll(keywords, "setKeywords");
    	}
    };

    @Text("ui.applyToAll")
    Action applyRightsToAll = new AbstractAction() {
    	{
    		putValue(Action.SMALL_ICON, Icons.getIcon("small.folder"));
    	}
    	
    	@Override
    	public void actionPerformed(ActionEvent e) {
    		applyToAll(rights, "setRights");
    	}
    };

    @Text("ui.applyToAll")
    Action applyRightsURLToAll = new AbstractAction() {
    	{
    		putValue(Action.SMALL_ICON, Icons.getIcon("small.folder"));
    	}
    	
    	@Override
    	public void actionPerformed(ActionEvent e) {
    		applyToAll(rightsURL, "setRightsURL");
    	}
    };
    
    private void applyToAll(final JTextComponent comp, final String name) {
    	// The text is read once, before the dialog opens, so the value that is applied is the one
    	// shown in the confirmation message.
    	final String value = comp.getText();
		int answer = JOptionPane.showConfirmDialog(this, Msg.get("edit.applyToAllInfo", value), Msg.get("ui.applyToAll"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
		if (answer != JOptionPane.YES_OPTION)
			return;
		// Targets every child of the current object's parent, including the current object itself.
		// Children whose getXmpManager returns null are skipped.
		final AlbumObject parent = ao.getParent();
		// The spinner is started on the event thread here. It is stopped in done(), which runs
		// after the background work ends.
		context.getMileNixContext().getFrame().progressSpinner.workStarted();
		context.getMileNixContext().getFrame().statusBar.setText(Msg.get("edit.applyingProperties"));
		new SwingWorker<Object, Object>() {
			@Override
			protected Object doInBackground() throws Exception {
				// save() does not take this lock, so it serializes only overlapping apply-to-all
				// runs.
				synchronized (JXmpPanel.this) {
					for (AlbumObject child : parent.getChildren()) {
						XmpManager xmp = child.getXmpManager();
						if (xmp != null) {
							// getMethod matches only a public method that takes exactly one
							// String. Each child is saved immediately, so an exception stops the
							// loop after earlier children have already been written.
							Method m = XmpManager.class.getMethod(name, String.class);
							m.invoke(xmp, value);
							xmp.save();
						}
					}
				}
				return null;
			}
			@Override
			protected void done() {
				// Runs on the event thread, and runs whether the background work succeeded or
				// threw, so the spinner started before the worker was executed is always stopped.
				context.getMileNixContext().getFrame().progressSpinner.workDone();
				try {
					get();
				} catch (InterruptedException ex) {
					return;
				} catch (ExecutionException ex) {
					Debug.showErrorDialog(JXmpPanel.this, ex.getCause());
				}
			}
		}.execute();
    }

    public JXmpPanel(PluginContext context) {
    	this.context = context;
        init();
    }
    
    @SuppressWarnings("deprecation")
	public void setAlbumObject(AlbumObject ao) {
    	// Save current properties if they have been modified
    	save();
    	
    	this.ao = ao;
    	if (ao == null || ao.isFolder() && showing) {
    		context.getEditPanel().removeCustomTab(this);
    		showing = false;
    		return;
    	}
    	if (!ao.isFolder() && !showing) {
    		context.getEditPanel().addCustomTab(Msg.get("edit.xmpPanelTitle"), this);
    		showing = true;
    	}
        XmpManager mgr = ao.getXmpManager();
        if (mgr != null)
        	BeanBinder.getProperties(mgr, this);
    }

    /**
     * Every field is written only when at least one differs. For example, creator "" against a
     * null creator counts as unchanged, while keywords "a" against "b" gives a count of 1, which
     * triggers setProperties and then save. An XMPException is rethrown unchecked, and an
     * IOException is reported in a dialog.
     */
    void save() {
    	if (ao == null)
    		return;
    	XmpManager mgr = ao.getXmpManager();
    	if (mgr != null) {
    		try {
        		ModCounter counter = new ModCounter();
				counter.check(creator, mgr.getCreator());
				counter.check(keywords, mgr.getKeywords());
				counter.check(rights, mgr.getRights());
				counter.check(rightsURL, mgr.getRightsURL());
				if (counter.getModCount() > 0) {
					BeanBinder.setProperties(mgr, this);
					mgr.save();
				}
			} catch (XMPException ex) {
				throw new RuntimeException(ex);
			} catch (IOException ex) {
				Debug.showErrorDialog(this, ex);
			}
    	}
    }
    
    private void init() {            

        // Called before any component is added.
        Msg.maintainTranslated(this);
        
        // Create UI
        setOpaque(true);
        setBackground(SystemColor.text);
        setLayout(new RiverLayout(4, 0));

        // A single listener is shared by all four fields. Losing focus saves the edits, so no
        // explicit save button is needed.
        FocusListener fl = new FocusListener() {
			public void focusGained(FocusEvent e) {
			}
			public void focusLost(FocusEvent e) {
				save();
			}
        };
        // Index 0 and index 1 place the action and then a separator ahead of the field's existing
        // popup items.
        creator.getPopupMenu().insert(applyCreatorToAll, 0);
        creator.getPopupMenu().insert(new JSeparator(), 1);
        keywords.getPopupMenu().insert(applyKeywordsToAll, 0);
        keywords.getPopupMenu().insert(new JSeparator(), 1);
        rights.getPopupMenu().insert(applyRightsToAll, 0);
        rights.getPopupMenu().insert(new JSeparator(), 1);
        rightsURL.getPopupMenu().insert(applyRightsURLToAll, 0);
        rightsURL.getPopupMenu().insert(new JSeparator(), 1);
        creator.addFocusListener(fl);
        keywords.addFocusListener(fl);
        rights.addFocusListener(fl);
        rightsURL.addFocusListener(fl);
        
        // In RiverLayout, "br" starts a new row and "hfill" lets the text field stretch across the
        // width.
        add("br", emptyArea(1));
        add("br", creatorLabel);
        add("br hfill", creator);
        add("br", keywordsLabel);
        add("br hfill", keywords);
        add("br", rightsLabel);
        add("br hfill", rights);
        add("br", rightsURLLabel);
        add("br hfill", rightsURL);

        setBackground(SystemColor.text);
        setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
        
        validate();
    }

    private static Component emptyArea(int size) {
		return Box.createRigidArea(new Dimension(size, size));
	}

	/**
	 * Counts fields whose text differs from a given value. A null value is compared as "", so an
	 * empty field never counts as modified against a missing property.
	 */
	static class ModCounter {
		private int modCount = 0;
		public void check(JTextComponent comp, String value) {
			if (value == null)
				value = "";
			if (!comp.getText().equals(value))
				modCount++;
		}
		public int getModCount() {
			return modCount;
		}
	}
}
