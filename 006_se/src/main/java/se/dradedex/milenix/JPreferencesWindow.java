/*
 * Builds a non-modal preferences dialog for the MileNix frame, with combo boxes for language,
 * look-and-feel and thread count and check boxes for general options, laid out with RiverLayout.
 * The combo box contents come from static helpers that run during field initialisation, before the
 * constructor body. OK hands the dialog and the properties read from
 * MileNixFrame.defaultProjectFile to PropertyBinder, then writes that file back. Cancel re-reads
 * the file and syncs its values into the widgets. Language and look-and-feel changes go to Config
 * and the parent frame as soon as they are selected, without waiting for OK.
 */
package se.dradedex.milenix;

import com.enterprisedt.util.debug.Level;
import com.enterprisedt.util.debug.Logger;
import com.incors.plaf.alloy.AlloyLookAndFeel;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.UIManager;

import se.dradedex.component.ControlPanel;
import se.dradedex.component.JSmartDialog;
import se.dradedex.component.RiverLayout;
import se.dradedex.util.Debug;
import se.dradedex.util.IO;
import se.dradedex.util.Item;
import se.dradedex.util.JComponentHolder;
import se.dradedex.util.LanguageMapper;
import se.dradedex.util.PropertyBinder;

public class JPreferencesWindow extends JSmartDialog implements JComponentHolder {
	MileNixFrame	parent;

	JCheckBox debugMode = new JCheckBox();
	JCheckBox checkForUpdates = new JCheckBox();
	JCheckBox useLayoutHints = new JCheckBox();
	JCheckBox restorePreviousSettings = new JCheckBox();
	JCheckBox autoWriteCommentsToFile = new JCheckBox();
	JComboBox	language = new JComboBox(fillLanguages());
	JComboBox	lookAndFeel = new JComboBox(fillLookAndFeels());

	ControlPanel skins = new ControlPanel();
	ControlPanel editing = new ControlPanel();
	ControlPanel guides = new ControlPanel();
	JCheckBox showWarnings = new JCheckBox();

	ControlPanel	multipleProcessors = new ControlPanel();
	JLabel	nThreadsLabel = new JLabel();
	JComboBox	nThreads = new JComboBox(fillNThreads());

	JLabel	languageLabel = new JLabel();
	JLabel	lookAndFeelLabel = new JLabel();

    public JPreferencesWindow(MileNixFrame parent) {
		super(parent, false);		// non-modal dialog!
		this.parent = parent;
        try {
            jbInit();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }
    private void jbInit() throws Exception {
    	Container c = getContentPane();
		c.setLayout(new RiverLayout());

		setTexts();
		// These defaults hold until Cancel or PropertyBinder syncs stored values in; index 0 of
		// nThreads is one thread.
		useLayoutHints.setSelected(true);
		restorePreviousSettings.setSelected(true);
		showWarnings.setSelected(true);
		checkForUpdates.setSelected(true);
		nThreads.setSelectedIndex(0);
		debugMode.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The checkbox acts through the log.level system property, and the logger level is
				// then read back from it: checked gives Level.getLevel("DEBUG"), unchecked gives
				// Level.OFF.
				System.setProperty("log.level", debugMode.isSelected() ? "DEBUG" : "OFF");
				
				String logLevel = System.getProperty("log.level");
				if (logLevel == null || logLevel.equals("OFF")) {
					Logger.setLevel(Level.OFF);
				} else {
					Logger.setLevel(Level.getLevel(logLevel));					
				}			
			}
		});
		
		Action okAction = new AbstractAction(Msg.getString("ok")) {
			public void actionPerformed(ActionEvent e) {
				// OK saves and Cancel reverts, but both only hide the dialog, so this instance and
				// its widget state are reused the next time it is shown.
				JPreferencesWindow.this.savePreferences();
				JPreferencesWindow.this.setVisible(false);
			}
		};
		Action cancelAction = new AbstractAction(Msg.getString("cancel")) {
			public void actionPerformed(ActionEvent e) {
				JPreferencesWindow.this.cancelPreferences();
				JPreferencesWindow.this.setVisible(false);
			}
		};

		registerActions(okAction, cancelAction);
		
		language.addActionListener(new JPrefsPanel_language_actionAdapter(this));
		lookAndFeel.addActionListener(new JPrefsPanel_lookAndFeel_actionAdapter(this));

		// In RiverLayout constraints, "br" starts a new row, "p" starts a new paragraph, "tab"
		// aligns to a tab stop and "hfill" stretches horizontally.
		c.add("br hfill", languageLabel);
		c.add("tab", language);

		c.add("br hfill", lookAndFeelLabel);
		c.add("tab", lookAndFeel);

		c.add("br hfill", nThreadsLabel);
		c.add("tab", nThreads);
		if (Runtime.getRuntime().availableProcessors() < 2) {
			multipleProcessors.setEnabled(false);
		}

		c.add("p hfill", checkForUpdates);
		c.add("br hfill", showWarnings);
		c.add("br hfill", debugMode);

		skins.add("hfill", useLayoutHints);
		skins.add("br hfill", restorePreviousSettings);
		c.add("br hfill", skins);

		editing.add("hfill", autoWriteCommentsToFile);
		c.add("br hfill", editing);
    }

    /**
     * Reads every caption from Msg again, so calling it after a language switch relabels the
     * dialog.
     */
    public void setTexts() {
		languageLabel.setText(Msg.getString("prefs.language"));
		lookAndFeelLabel.setText(Msg.getString("prefs.lookAndFeel"));
		debugMode.setText(Msg.getString("ui.debugMode"));
		debugMode.setToolTipText(Msg.getString("ui.debugModeToolTip"));
		checkForUpdates.setText(Msg.getString("ui.checkForUpdates"));
		checkForUpdates.setToolTipText(Msg.getString("ui.checkForUpdatesToolTip"));
		useLayoutHints.setText(Msg.getString("ui.useLayoutHints"));
		useLayoutHints.setToolTipText(Msg.getString("ui.useLayoutHintsToolTip"));
		restorePreviousSettings.setText(Msg.getString("ui.restorePreviousSettings"));
		restorePreviousSettings.setToolTipText(Msg.getString("ui.restorePreviousSettingsToolTip"));
		autoWriteCommentsToFile.setText(Msg.getString("prefs.autoWriteCommentsToFile"));
		skins.setTitle(Msg.getString("prefs.skinsBorder"));
		editing.setTitle(Msg.getString("prefs.imageEditingBorder"));
		guides.setTitle(Msg.getString("prefs.guidesBorder"));
		showWarnings.setText(Msg.getString("prefs.showWarnings"));
		multipleProcessors.setTitle(Msg.getString("prefs.multipleProcessorsBorder"));
		nThreadsLabel.setText(Msg.getString("prefs.nThreadsLabel"));
    }

    final void savePreferences() {
    	FileOutputStream fos = null;
        try {
        	Properties defaults = new Properties();
        	// Starting from the stored file keeps keys this dialog does not bind; with no file,
        	// only the bound values are written.
        	if (MileNixFrame.defaultProjectFile.exists()) defaults = IO.readPropertyFile(MileNixFrame.defaultProjectFile);
			PropertyBinder.getProperties(this, defaults);
			// If reading or binding throws, fos stays null and the file is not reopened for
			// writing.
			fos = new FileOutputStream(MileNixFrame.defaultProjectFile);
			defaults.store(fos, "MileNix Project");	
        }
        catch(Exception ex) {
			Debug.showErrorDialog(this, ex);
			parent.statusBar.setText(ex.getMessage());
        }
        finally {
			IO.close(fos);
        }
    }

    final void cancelPreferences() {
        try {
        	Properties defaults = new Properties();
        	// Cancel discards unsaved widget changes by reloading what OK last wrote.
        	if (MileNixFrame.defaultProjectFile.exists()) defaults = IO.readPropertyFile(MileNixFrame.defaultProjectFile);
			PropertyBinder.syncUI(defaults, this);
        }
        catch(Exception ex) {
			Debug.showErrorDialog(this, ex);
			parent.statusBar.setText(ex.getMessage());
        }
    }

    /**
     * Runs while fields initialise, so the texts directory under progDir must exist and be
     * listable when the dialog is built.
     */
    private static Object[] fillLanguages()
    {
    	File dir = new File(Config.getConfig().progDir, "texts");
    	File[] files = dir.listFiles(new FileFilter() {
			public boolean accept(File file) {
				return file.getName().endsWith(".properties");
			}
    	});
    	
    	Object[] result = new Object[files.length + 1];
    
    	for (int i = 0; i < files.length; ++i)
    	{
    		String name = files[i].getName();
    		// The first underscore splits off the code, e.g. "texts_sv.properties" gives "sv", and
    		// a name with no underscore counts as English ("en").
    		int underscoreIndex = name.indexOf('_');
    		String iso2;
    		if (underscoreIndex == -1)
    		{
    			iso2 = "en";
    		}
    		else
    		{
        		iso2 = name.substring(underscoreIndex + 1, name.lastIndexOf('.'));
    		}
    		result[i + 1] = new Item(iso2, LanguageMapper.getFullName(iso2));
		}
		
		// Sorting starts at index 1, so slot 0 stays free for the system-default entry added
		// after; the Items must be comparable with each other.
		Arrays.sort(result, 1, result.length);
		
		result[0] = new Item("default", Msg.getString("prefs.systemDefault"));
    	
    	return result;
    }

    private static Object[] fillLookAndFeels()
    {
    	UIManager.LookAndFeelInfo[] lafInfo = UIManager.getInstalledLookAndFeels();

    	// Two extra slots go first: the system look-and-feel, then Alloy; the installed ones
    	// follow, so the system one may also appear again in the list.
    	Object[] result = new Object[lafInfo.length + 2];
    	
    	result[0] = new Item(UIManager.getSystemLookAndFeelClassName(), Msg.getString("prefs.systemDefault"));
    	result[1] = new Item("com.incors.plaf.alloy.AlloyLookAndFeel", "Alloy");
    	
    	for (int i = 0; i < lafInfo.length; ++i)
    	{
			result[i + 2] = new Item(lafInfo[i].getClassName(), lafInfo[i].getName());
    	}
    	
    	return result;
    }	

	private static Object[] fillNThreads() {
		// One entry per processor, counting from 1: four processors give 1, 2, 3, 4.
		Object[] result = new Object[Runtime.getRuntime().availableProcessors()];
		for (int i = 0; i < result.length; i++) {
			result[i] = new Integer(i + 1);
		}
		return result;
	}
    
    void language_actionPerformed(ActionEvent e) {
		Item lang = (Item)language.getSelectedItem();
		String newLang = (String)lang.value;
		Config config = Config.getConfig();
		// Acts only when the chosen code differs from Config, so selecting the current language
		// again does not relabel the frame.
		if (!config.getLanguage().equals(newLang))
		{
			config.setLanguage(newLang);
			parent.setTexts();
		}
    }
	
    void lookAndFeel_actionPerformed(ActionEvent e) {
		String laf = (String)((Item)lookAndFeel.getSelectedItem()).value;
		Config config = Config.getConfig();
		if (!config.getNewLookAndFeel().equals(laf))
		{
			// Config records the new class name before it is applied, so it keeps the choice even
			// if setLookAndFeel throws.
			config.setNewLookAndFeel(laf);
			try {
				UIManager.setLookAndFeel(laf);
				// After the switch, existing components are refreshed, the dialog is resized to
				// the new look's preferred sizes, and the parent is laid out again; any failure
				// goes only to the status bar.
				AlloyLookAndFeel.updateAllUIs();
				pack();
				parent.validate();
			}
			catch (Exception ex)
			{
				parent.statusBar.setText(ex.toString());
			}
		}
    }
}
