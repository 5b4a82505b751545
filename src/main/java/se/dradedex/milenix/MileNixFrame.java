/*
 * Builds and runs the main album-editing window. It owns the AlbumBean engine, the settings and
 * preferences windows, the explorer, and the menus, toolbar and actions, and it moves settings
 * between them. Settings flow from the UI into the engine through ui2Engine and back through
 * engine2UI, both binding the frame, settings window and main settings panel with BeanBinder.
 * Projects are property files read by loadProject and written by saveProject. cleanProjectSettings
 * holds a baseline that askProjectSave compares with the current settings to decide whether to
 * prompt. doMakeAlbum runs album generation on a separate low-priority thread, and the
 * processThread field doubles as the abort signal checked by the engine listener that newProject
 * installs.
 */
package se.dradedex.milenix;

import edu.stanford.ejalbert.BrowserLauncher;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.filechooser.FileFilter;

import se.dradedex.component.ControlPanel;
import se.dradedex.component.JProgressSpinner;
import se.dradedex.component.JSmartTextArea;
import se.dradedex.component.JStackLabel;
import se.dradedex.explorer.MileNixExplorer;
import se.dradedex.io.ChainedDirectory;
import se.dradedex.io.DualPrintStream;
import se.dradedex.milenix.event.MileNixAdapter;
import se.dradedex.milenix.event.MileNixEvent;
import se.dradedex.milenix.event.MileNixListener;
import se.dradedex.tags.ElementException;
import se.dradedex.util.BeanBinder;
import se.dradedex.util.BeanBinderException;
import se.dradedex.util.Debug;
import se.dradedex.util.IO;
import se.dradedex.util.PrintSafeHashMap;
import se.dradedex.util.PropertyBinder;
import se.dradedex.util.Stopwatch;

/**
 * The main application window for MileNix.
 */
public class MileNixFrame extends EasyJFrame {
	/**
	 * Suffix for project files. The project file chooser's filter and saveProject both rely on it.
	 */
	public static final String PROJECT_EXTENSION = ".jap";
	/**
	 * Name of the project file kept inside an image directory. initProject and scanImageDirectory
	 * look for exactly this name, and setTitle leaves it out of the title.
	 */
	public static final String PROJECT_FILE_NAME = "milenix-settings.jap";
	/**
	 * Per-user defaults project in the home directory. Loading or saving this file also carries
	 * Config and preference settings, not just album settings.
	 */
	static final File defaultProjectFile = new File(System.getProperty("user.home"), ".milenix-defaults" + PROJECT_EXTENSION);
	/**
	 * Created in a field initializer, before the constructor body runs, because useLayoutHints
	 * below wraps one of its check boxes and the constructor syncs preferences into it first.
	 */
	public JPreferencesWindow preferencesWindow = new JPreferencesWindow(this);
	JConsoleFrame console;
	/**
	 * processThread is non-null only while an album job is running. Setting it to null makes the
	 * engine listener abort at the next image event. updateCheckerThread is consulted so the intro
	 * text does not overwrite the update-check status.
	 */
	private Thread processThread, updateCheckerThread;
	Config cfg;
	/**
	 * Baseline of project settings as last loaded, saved or marked clean. It stays null until the
	 * first project is set up, which keeps askProjectSave from prompting during construction.
	 */
	private Properties cleanProjectSettings;
	MileNixFrameIcons icons;
	public MileNixFrameActions actions;
	public JMainSettingsPanel mainSettingsPanel;
	MileNixExplorer albumExplorer;
	public MileNixFrameButtons frameToolbars;
	MileNixFrameMenus frameMenus;
	JShareWindow shareWindow;
	public JSettingsWindow settingsWindow;
	JPublishWizard publishWizard;
	JSkinPreview skinPreview;
	JProgressDialog progressDialog;
	public JStackLabel statusBar;
	public JAccountStatusPanel accountStatusPanel = new JAccountStatusPanel();
	public JProgressSpinner progressSpinner = new JProgressSpinner(16);
	public AlbumBean engine;
	/**
	 * Directory the explorer currently shows. initView rebuilds the album tree only when the
	 * directory field differs from it.
	 */
	private File editDirectory;
	/**
	 * Per-file errors collected during one album run. It is reset at the start of each run and
	 * shown in a dialog afterwards if anything was appended.
	 */
	StringBuffer errorBuffer;
	public DeferredChooser projectChooser;
	private JFileChooser addFileChooser;
	private MileNixAdapter _adapter;
	boolean exitOnClose = true;
	/**
	 * Cleared while a project is loaded or defaults are pushed into the UI, and restored in
	 * finally blocks. Note that a method of the same name, loadHints(), applies skin hint files.
	 */
	boolean loadHints = true;
	/**
	 * Copy-on-write listener list. add and remove replace the whole list instead of changing it in
	 * place, so a fire method iterating the old list is not disturbed.
	 */
	private ArrayList milenixListeners = new ArrayList();
	/**
	 * Must stay declared after preferencesWindow, since field initializers run in declaration
	 * order and this one dereferences preferencesWindow.useLayoutHints.
	 */
	public DummyCheckBox useLayoutHints = new DummyCheckBox(preferencesWindow.useLayoutHints);
	/**
	 * Engine values that a skin's hints overwrote, keyed like the hints. loadHints puts them back
	 * when another skin is chosen and restoring is enabled.
	 */
	private Properties previousSettings = null;
	/**
	 * The hints last applied to the engine. loadHints compares it with current engine values to
	 * see which hinted keys the user has changed since.
	 */
	private Properties appliedHints = null;
	
	/**
	 * Constructs the MileNix main window.
	 * 
	 * @param projectFile a file to load as project. If <code>null</code> the
	 *        default project file will be loaded if it exists.
	 */
	public MileNixFrame(File projectFile) {
		// Registers this frame with the shared context first, so components created below can
		// reach it through MileNixContext.
		MileNixContext.getInstance(this);
		// The defaults file, when present, overrides the preferences window's initial state. An
		// unreadable file is ignored and the preferences keep their built-in values.
		if(defaultProjectFile != null && defaultProjectFile.exists()) {
			try {
				Properties props = IO.readPropertyFile(defaultProjectFile);
				PropertyBinder.syncUI(props, preferencesWindow);
			} catch (IOException e) {
			}
		} else {
			// If this is the first start we get the settings
			// from the Config-object.
			BeanBinder.getProperties(Config.getConfig(), preferencesWindow);
		}
		// The console must exist before init(), because initConsole redirects System.out and
		// System.err into its stream.
		console = new JConsoleFrame(this);
		processThread =null;
		updateCheckerThread = null;
		cfg = Config.getConfig();
		cleanProjectSettings = null;
		icons = MileNixFrameIcons.getInstance();
		// Order matters here: MileNixFrameMenus and MileNixFrameButtons read actions and
		// albumExplorer in their field initializers, so both must exist before those two are
		// created.
		actions = new MileNixFrameActions();
		mainSettingsPanel = new JMainSettingsPanel(this);
		albumExplorer = new MileNixExplorer(this);
		MileNixContext.getInstance().setExplorer(albumExplorer);
		frameToolbars = new MileNixFrameButtons();
		frameMenus = new MileNixFrameMenus();
		shareWindow = new JShareWindow(this);
		settingsWindow = new JSettingsWindow(this);
		skinPreview = new JSkinPreview();
		statusBar = new JStackLabel();
		errorBuffer = new StringBuffer();
		projectChooser = new DeferredChooser(JFileChooser.class);
		// Without this mask processWindowEvent would not receive window events, and closing the
		// window would skip the save and stop-sharing prompts.
		enableEvents(AWTEvent.WINDOW_EVENT_MASK);
		try {
			// A first engine is created so init() has one to bind against. newProject replaces it
			// with a fresh one shortly after.
			engine = new AlbumBean();
			MileNixContext.getInstance().setEngine(engine);
			init();
			SignInManager.getInstance(this).onStart();
			// Without an explicit project file the defaults project is opened. If there is none
			// either, newProject fills the UI from a fresh engine.
			if(projectFile == null && defaultProjectFile.exists())
				projectFile = defaultProjectFile; 
			// Starts the project chooser in the preferred albums folder, but only if that folder
			// exists.
			File myAlbums = new File(preferencesWindow.myAlbumsLocation.getText());
			if(myAlbums.exists())
				projectChooser.setCurrentDirectory(myAlbums);
			
			newProject(projectFile);
			// Startup check is silent unless a newer version is found; see checkForUpdates.
			if (preferencesWindow.checkForUpdates.isSelected()) checkForUpdates(true);
		} catch(Exception e) {
			// Any failure while building the window is only printed, so the frame may come up
			// partly initialized.
			e.printStackTrace();
		}
	}

	/** Overrides <code>JFrame.pack()</code> to pack the settings window instead.
	 */
	public void pack() {
		// Callers that pack this frame resize the settings window instead. Use packThis to size
		// the frame itself.
		settingsWindow.pack();
	}

	/** Packs this frame in an optimal size for viewing the main settings panel and adjusts location.
	 */
	public void packThis() {
		// Lets the layout compute a natural size first, which optimizeFrameSize then overrides.
		super.pack();
		optimizeFrameSize(this);
	}
	
	/**
	 * Sizes a <code>JFrame</code> relative to the screen size and centers it on screen. 
	 */
	private static void optimizeFrameSize(JFrame frame) {
		// Height is at least screen height / 1.6 and at least 540, width is 30 + height * 5 / 4,
		// and both are clamped to the screen. On 1920x1080 a short frame becomes 675 high and 873
		// wide, placed at (523, 202).
		Dimension frameSize = frame.getSize();
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		if(frameSize.height < screenSize.height / 1.6)
			frameSize.height = (int) (screenSize.height / 1.6);
		if(frameSize.height < 540)
			frameSize.height = 540;
		frameSize.width = 30 + (frameSize.height * 5 / 4);
		
		if(frameSize.width > screenSize.width)
			frameSize.width = screenSize.width;
		if(frameSize.height > screenSize.height)
			frameSize.height = screenSize.height;
		
		frame.setSize(frameSize);
		frame.setLocation((screenSize.width - frameSize.width) / 2, 
						  (screenSize.height - frameSize.height) / 2);
	}
	
	/**
	 * Builds the title from the selected project file's last one or two directory names. With no
	 * selected file, only the base title is shown.
	 */
	void setTitle() {
		String title = Msg.getString("ui.windowTitle");
		File f = projectChooser.getSelectedFile();
		if(f != null) {
			// Made absolute so getParentFile works even when the chooser returned a relative path.
			f = new File(f.getAbsolutePath());
			title += " [";
			File parent = f.getParentFile();
			String projectFileName = "";
			// The default project name is left out of the title. For
			// /home/u/trip/milenix-settings.jap the title ends with "[u/trip]"; for
			// /home/u/trip/x.jap it ends with "[u/trip/x.jap]".
			if(!f.getName().equals("milenix-settings.jap"))
				projectFileName = File.separatorChar + f.getName();
			// For a file directly under a root such as /x.jap, the root has no parent. Only its
			// own name, which is empty, is used, giving "[/x.jap]" on Unix.
			if(parent.getParentFile() == null)
				title += parent.getName() + projectFileName + "]";
			else
				title += parent.getParentFile().getName() + File.separatorChar + parent.getName() + projectFileName + "]";
		}
		setTitle(title);
	}

	/**
	 * Returns false only when the user cancels, closes the dialog, or chooses Yes but does not
	 * complete the save dialog. Any other path, including an exception while comparing, lets the
	 * caller continue.
	 */
	boolean askProjectSave(String title) {
		try {
			// A null baseline means no project state has been recorded yet (the window is still
			// being built and its fields are empty), so there is nothing to warn about.
			if(!preferencesWindow.showWarnings.isSelected() || cleanProjectSettings == null)
				return true;
			// Pushes the UI into the engine first so unsaved edits in the fields count as changes.
			ui2Engine();
			// Uses the non-full form, without skin UI values, matching how the baseline is
			// recorded.
			Properties currentProjectSettings = getProjectSettings();
			if (arePropertiesEqual(currentProjectSettings, cleanProjectSettings))
				return true;
			// Yes saves, and a cancelled save dialog aborts the caller. No falls through to return
			// true, discarding the changes. Cancel or closing the dialog returns false.
			int answer = JOptionPane.showConfirmDialog(this, Msg.getString("ui.saveChangesToProjectQuestion"), title, JOptionPane.YES_NO_CANCEL_OPTION);
			switch(answer) {
				case JOptionPane.YES_OPTION:
					return saveProject(false);
				case JOptionPane.NO_OPTION:
					break;
				default:
					return false;
			}
		} catch(Exception ex) {
			ex.printStackTrace(System.err);
		}
		return true;
	}
	/**
	 * Checks if properties are equal. 
	 */
	private boolean arePropertiesEqual(Properties a, Properties b) {
		// Plain Properties.equals, so a difference in any key or value, including keys present on
		// only one side, counts as unsaved changes.
		if(a.equals(b))
			return true;
		
		return false;
	}
	
	/**
	 * Returns true when the share server is not running or has no shares. Otherwise the user must
	 * confirm with OK before the caller may exit.
	 */
	boolean askStopSharing() {
		if(!shareWindow.shareBean.isRunning() || shareWindow.shareBean.getShares().size() == 0)
			return true;
		int answer = JOptionPane.showConfirmDialog(this, Msg.getString("ui.activeSharesWarning"),
		                                           Msg.getString("ui.exitMenu"),
		                                           JOptionPane.OK_CANCEL_OPTION,
		                                           JOptionPane.WARNING_MESSAGE);
		if (answer == JOptionPane.YES_OPTION)
			return true;
		return false;
	}
	
/**
 * Sets translated texts of the components in this frame. 
 */
	void setTexts() {
		// Resets the title to the plain base text. setTitle() adds the project part again the next
		// time it is called.
		setTitle(Msg.getString("ui.windowTitle"));
		frameMenus.setTexts();
		frameToolbars.setTexts();
		albumExplorer.setTexts();
		shareWindow.setTexts();
		preferencesWindow.setTexts();
		mainSettingsPanel.setTexts();
		settingsWindow.setTexts();
		
		preferencesWindow.setTitle(Msg.getString("ui.prefsPanel"));
		settingsWindow.setTitle(Msg.getString("ui.albumSettingsTitle"));
		console.setTitle(Msg.getString("ui.consoleMenu"));
		// progressDialog must already exist. init() creates it before calling this method.
		progressDialog.setTitle(Msg.getString("ui.generatingAlbumInfo"));
		statusBar.setText("");
	}
	
	/**
	 * Looks the tab up by the component's current name and keeps the name in step with the new
	 * title, so a later rename still finds the tab. A component not found as a tab is left alone.
	 */
	private void renameTab(JTabbedPane tabs, JComponent comp, String newName) {
		int index = tabs.indexOfTab(comp.getName());
		if(index != -1) {
			tabs.setTitleAt(index, newName);
			comp.setName(newName);
		}
	}
	
	/**
	 * Removes the specified MileNixListener
	 */
	public synchronized void removeMileNixListener(MileNixListener listener) {
		// Only touches the list when the listener is registered. The survivor list is a clone, so
		// iterations in progress keep their own snapshot.
		if(milenixListeners.contains(listener)) {
			ArrayList list = milenixListeners == null ? new ArrayList(2): (ArrayList)milenixListeners.clone();
			list.remove(listener);
			milenixListeners = list;
		}
	}

	/**
	* This method allow others to subscribe to changes in this object
	*/
	public synchronized void addMileNixListener(MileNixListener listener) {
		// Duplicates are ignored, so each listener is notified at most once per event.
		if(!milenixListeners.contains(listener)) {
			ArrayList list = milenixListeners == null ? new ArrayList(2): (ArrayList)milenixListeners.clone();
			list.add(listener);
			milenixListeners = list;
		}
	}
	
	/**
	 * Iterates over the list object that was current when the call began. Listeners added or
	 * removed during notification take effect from the next event.
	 */
	protected void fireSkinUIDisplayed(MileNixEvent e) {
		Iterator it = milenixListeners.iterator();
		while(it.hasNext()) {
			((MileNixListener) it.next()).skinUIDisplayed(e);
		}
	}
	
	protected void fireSkinUIHidden(MileNixEvent e) {
		Iterator it = milenixListeners.iterator();
		while(it.hasNext()) {
			((MileNixListener) it.next()).skinUIHidden(e);
		}
	}
	
	protected void fireStyleChanged(MileNixEvent e) {
		Iterator it = milenixListeners.iterator();
		while(it.hasNext()) {
			((MileNixListener) it.next()).styleChanged(e);
		}
	}
	
	protected void fireSkinChanged(MileNixEvent e) {
		Iterator it = milenixListeners.iterator();
		while(it.hasNext()) {
			((MileNixListener) it.next()).skinChanged(e);
		}
	}
	
	/**
	 * Called from doMakeAlbum on the calling thread, before the worker thread starts.
	 */
	protected void fireAlbumCreationStarted(MileNixEvent e) {
		Iterator it = milenixListeners.iterator();
		while(it.hasNext()) {
			((MileNixListener) it.next()).albumCreationStarted(e);
		}
	}
	
	/**
	 * Called from the worker thread's finally block, so it fires on success, failure and abort
	 * alike, and not on the Swing event thread.
	 */
	protected void fireAlbumCreationFinished(MileNixEvent e) {
		Iterator it = milenixListeners.iterator();
		while(it.hasNext()) {
			((MileNixListener) it.next()).albumCreationFinished(e);
		}
	}
	
	//Component initialization
	private void init() throws Exception {
		// Output is redirected before anything below may print, so start-up messages land in the
		// console.
		initConsole();
		// The skin preview is installed as the glass pane, drawn over the whole content area, and
		// setPreviewImage feeds it.
		setGlassPane(skinPreview);
		if(!MileNix.isMac()) {
			setIconImage(icons.windowIcon.getImage());
		}
		// Compares version strings character by character, so for example "1.3.1" sorts before
		// "1.4" and exits the program after the error dialog.
		if(System.getProperty("java.version").compareTo("1.4") < 0) {
			JOptionPane.showMessageDialog(this, MessageFormat.format(Msg.getString("ui.javaVersionError"), "1.4"), "MileNix", JOptionPane.ERROR_MESSAGE);
			System.exit(20);
		}
		// Must be created before setTexts below, which sets this dialog's title.
		progressDialog = new JProgressDialog(this, "", true);
		setTexts();
		setJMenuBar(frameMenus.mainMenuBar);
		// Shows directories, so the user can navigate, and files ending in the project extension.
		projectChooser.setFileFilter(new FileFilter() {
			public boolean accept(File file) {
				if(file.isDirectory() || file.getName().endsWith(MileNixFrame.PROJECT_EXTENSION))
					return true;
				return false;
			}
			public String getDescription() {
				return "MileNix Project files (*" + MileNixFrame.PROJECT_EXTENSION + ")";
			}
		});
		
		JPanel contentPane = (JPanel) getContentPane();
		contentPane.setLayout(new BorderLayout());
		// The explorer fills the centre; the status row built by createStatusPanel sits along the
		// bottom.
		contentPane.add(albumExplorer, BorderLayout.CENTER);
		settingsWindow.populateWithDefaultTabs();
		contentPane.add(createStatusPanel(), BorderLayout.SOUTH);
		// If the share server is set to auto-start, it is started on a daemon thread, so a slow
		// start does not hold up window construction and does not keep the JVM alive. The action
		// receives a null event.
		if (shareWindow.shareBean.isAutoStart()) {
			Thread t = new Thread("Web server launcher thread") {
				public void run() {
					shareWindow.startAction.actionPerformed(null);
				}
			};
			t.setDaemon(true);
			t.start();
		}
	}
	
	/**
	 * Lays out the status text on the left, the account status in the middle and the progress
	 * spinner on the right.
	 */
	private JPanel createStatusPanel() {
		JPanel panel = new JPanel(new BorderLayout());
		panel.setBorder(BorderFactory.createEmptyBorder(3, 6, 3, 6));
		statusBar.setFont(new Font("SansSerif", Font.PLAIN, 11));
		panel.add(statusBar, BorderLayout.WEST);
		panel.add(accountStatusPanel, BorderLayout.CENTER);
		panel.add(progressSpinner, BorderLayout.EAST);
		return panel;
	}
	
	private void initConsole() {
		// In debug mode output goes both to the original streams and to the console. Otherwise it
		// goes only to the console, so nothing reaches the terminal.
		boolean debug = preferencesWindow.debugMode.isSelected();
		if(debug) {
			System.setOut(new DualPrintStream(System.out, console.getPrintStream()));
			System.setErr(new DualPrintStream(System.err, console.getPrintStream()));
		} else {
			System.setOut(console.getPrintStream());
			System.setErr(console.getPrintStream());
		}
		log("MileNix 8.0a1 system console.");
		log("This section captures debug prints sent to System.out and System.err");
		log("The top section evaluates BeanShell expressions (interpreted Java)");
		// Shows the platform's menu shortcut modifier by name, so the hint reads correctly on each
		// system.
		log("Press " + KeyEvent.getKeyModifiersText(Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) + "+E to evaluate an expression. (Evaluates selected text if selection is active)");
		log("You have access to the basic MileNix implicit objects such as engine and window");
		log("\nSample expressions:");
		log("4*(3+2); // Basic calculations");
		log("engine.getSkin(); // Use of implicit object");
		log("for (int i=1; i<10; i++) System.out.println(i); // Iterations");
		log("window.messageBox(\"You can interact with any Java object\");\n");
	}

	/**
	 * Points the settings at a directory and uses that directory's own project file if one exists.
	 * Otherwise the current UI values are kept and pushed into the engine. The project file is
	 * selected either way, so a later Save writes into that directory.
	 */
	public void initProject(File inputDirectory) {
		settingsWindow.directory.setText(inputDirectory.getAbsolutePath());
		File projectFile = new File(inputDirectory, PROJECT_FILE_NAME);
		projectChooser.setSelectedFile(projectFile);
		if(projectFile.exists()) {
			loadProject(projectFile);
		} else {
			ui2Engine();
		}
		setTitle();
		initView();
		fixUIdisabling();
	}

	private static void log(String s) {
		System.out.println(s);
	}
	
	/**Shows the about window.
	*
	*/
	void showAboutBox() {
		// Centres the modal about box over this frame using its preferred size. Unlike
		// show(Window), it does not clamp it to the screen.
		JAboutWindow dlg = new JAboutWindow(this);
		Dimension dlgSize = dlg.getPreferredSize();
		Dimension frmSize = getSize();
		Point loc = getLocation();
		dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
		dlg.setModal(true);
		dlg.setVisible(true);
	}
	
	/**Exits the application
	*
	* @param e the event causing this action
	*/
	public void doExit(ActionEvent e) {
		// When exitOnClose is false, an embedded frame does nothing here. The prompts run in
		// order: project save, active shares, plugins. Any refusal stops the exit.
		if (exitOnClose) {
			// With a tray icon present, exiting only hides the window and leaves the application
			// running in the tray.
			if (shareWindow.trayIcon != null) {
				setVisible(false);
				return;
			}
			if (!askProjectSave(Msg.getString("ui.exitMenu"))) return;
			if (!askStopSharing()) return;
			if (!PluginManager.onExit()) return;
			System.exit(0);
		}
	}

	/**Handles exit application via system close button.
	*
	* @param e the event causing this action
	*/
	protected void processWindowEvent(WindowEvent e) {
		// With exitOnClose set, WINDOW_CLOSING is not passed to super, so the frame's default
		// close operation never runs.
		if (exitOnClose && e.getID() == WindowEvent.WINDOW_CLOSING) {
			// Same sequence as doExit: hide when a tray icon exists, otherwise ask about saving,
			// sharing and plugins before exiting.
			if (shareWindow.trayIcon != null) {
				setVisible(false);
				return;
			}
			if (!askProjectSave(Msg.getString("ui.exitMenu")) ) return;
			if (!askStopSharing()) return;
			if (!PluginManager.onExit()) return;
			System.exit(0);
		} else {
			// Other window events, and closing when exitOnClose is false, get the normal JFrame
			// handling.
			super.processWindowEvent (e);
		}
	}
	
	/**
	 * Makes the album, keeping the engine's current append setting.
	 */
	void doMakeAlbum() {
		doMakeAlbum(null);
	}
	
	/**
	 * appendImages null keeps the engine's current mode and uses the panel's make-changes state
	 * for the size check. TRUE appends only changes; FALSE rebuilds everything.
	 */
	void doMakeAlbum(Boolean appendImages) {
		// Warns only when appending and a previous image or thumbnail size is known and differs
		// from the current settings, because appended images would then mix sizes.
		if((appendImages != null ? appendImages.booleanValue() : mainSettingsPanel.isMakeChanges()) && (
			engine.getLastImageSize() != null && !settingsWindow.getImageSize().equals(engine.getLastImageSize()) ||
			engine.getLastThumbSize() != null && !settingsWindow.getThumbsSize().equals(engine.getLastThumbSize())
		)) {
			String def = Msg.getString("ui.ignore");
			String[] options = {def, Msg.getString("ui.rebuildAll"), Msg.getString("ui.useOldSizes"),
			                    Msg.getString("cancel")};
			// Options are 0 ignore, 1 rebuild all, 2 use old sizes, 3 cancel. With warnings turned
			// off res stays 0, so generation proceeds as Ignore. A result of -1 means the dialog
			// was closed, which cancels.
			int res = 0;
			if(preferencesWindow.showWarnings.isSelected())
				res = JOptionPane.showOptionDialog(this,
			                                   	MessageFormat.format(Msg.getString("ui.newSizeWarning"),
			                                	settingsWindow.getImageSize(), settingsWindow.getThumbsSize(),
			                                	engine.getLastImageSize(), engine.getLastThumbSize()),
			                                   Msg.getString("ui.newSizeWarningLabel"),
			                                   JOptionPane.YES_NO_OPTION,
			                                   JOptionPane.WARNING_MESSAGE,
			                                   null,
			                                   options, def);
			// Options: 0 ignore, 1 rebuild all, 2 use old sizes, 3 cancel
			if(res == -1 || res == 3)
				return;
			else if(res == 1)
				appendImages = new Boolean(false);
			else if(res == 2) {
				// Use old sizes puts the previous sizes back into the settings window. ui2Engine
				// later copies them into the engine.
				settingsWindow.setThumbsSize(engine.getLastThumbSize());
				settingsWindow.setImageSize(engine.getLastImageSize());
			}
		}
		// warn becomes true when the effective target differs from the engine's last value: the
		// image directory when output goes to the same directory, otherwise the output directory.
		boolean warn = false;

		String imageDir = settingsWindow.getDirectory();
		String outputDir = settingsWindow.getOutputDirectory();
		if(settingsWindow.getSameDirectory()) {
			if(!imageDir.equals(engine.getDirectory()))
				warn = true;
		}
		else if(!outputDir.equals(engine.getOutputDirectory()))
			warn = true;
		// A separate output directory with neither scaled-image links nor copied originals gets
		// its own warning. Any answer other than 1 stops, and with warnings off res stays 1 and
		// generation continues.
		if (!imageDir.equals(outputDir) && !settingsWindow.getLinkScaled() && !settingsWindow.getCopyOriginals()) {
			int res = 1;
			if(preferencesWindow.showWarnings.isSelected())
				res = messageBox(Msg.getString("ui.externalLinksWarning"), 19, Msg.getString("ui.makeAlbum"));
			if(res != 1)
				return;
		}
		// The changed-target confirmation is shown even when warnings are turned off.
		if(warn) {
			int res = messageBox(MessageFormat.format(Msg.getString("ui.makeAlbumInfo"), outputDir), 3, Msg.getString("ui.makeAlbum"));
			if(res != 1)
				return;
		}
		// Holds the initialization monitor while settings are transferred and the worker is
		// started, so this cannot overlap any other code synchronized on the same monitor.
		synchronized(MileNix.initializedOkMonitor) {
			try {
				ui2Engine();
				if (appendImages != null)
					engine.setAppendImages(appendImages.booleanValue());
				// The chosen thread count is applied only on multi-core machines. Otherwise the
				// engine keeps its own setting.
				if (Runtime.getRuntime().availableProcessors() > 1)
					engine.setNThreads(((Integer)preferencesWindow.nThreads.getSelectedItem()).intValue());
				fireAlbumCreationStarted(new MileNixEvent(this));
				// If a job is already running, processThread is cleared instead of starting a
				// second one. The listener from newProject then sees null and aborts that job at
				// its next image event.
				if(processThread == null) {
					processThread = new Thread() {
						public void run() {
							try {
								// A fresh buffer per run, so errors from an earlier run are not
								// shown again.
								errorBuffer = new StringBuffer();
								Stopwatch timer = new Stopwatch();
								timer.start();
								engine.makeAlbum();
								System.out.println("Elapsed time: " + timer);
								if(preferencesWindow.closeProgressDialog.isSelected()) {
									progressDialog.setVisible(false);
								} else {
									progressDialog.setDialogToFinishedState();
								}
								// Cleared only after makeAlbum returns, so the status listener
								// does not abort the finished run.
								processThread = null;
								if(JDonateDialog.shouldShow())
									javax.swing.SwingUtilities.invokeLater(new Runnable() {
										public void run() {
											new JDonateDialog(MileNixFrame.this).setVisible(true);
										}
									});
							} catch(Throwable t) {
								// Cleared first so the listener stops any further processing.
								// Rethrowing t routes it to the catch clause for its type.
								processThread = null;
								try {
									throw t;
								} catch(ParameterException ex) {
									messageBox(ex.getMessage(), 32);
								    statusBar.setText(ex.getMessage());
								} catch(UnsupportedEncodingException ex) {
									messageBox(
										MessageFormat.format(
													Msg.getString("ui.unsupportedEncodingError"),
													engine.getTextEncoding()
										),
										32
									);
									statusBar.setText(ex.toString());
								} catch(IOException ex) {
									messageBox(ex.getMessage(), 32);
									statusBar.setText(ex.getMessage());
								} catch(OperationAbortedException ex) {
									statusBar.setText(Msg.getString("ui.operationAborted"));
								} catch(ElementException ex) {
									Debug.showCopyableError(MileNixFrame.this, ex, Msg.getString("ui.scriptingError"));
								} catch(Throwable t2) {
									Debug.showStackTraceDialog(MileNixFrame.this, t2);
								}
							} finally {
								// Runs in every case, so listeners always see the end of a run,
								// and the UI is refreshed from values the engine may have changed.
								// The quick mode keeps the skin combo's listener from firing.
								fireAlbumCreationFinished(new MileNixEvent(this));
								engine2UI(true);
							}
							// Reached only when the try completes or a catch handles the error.
							// Per-file errors that errorOccured collected are shown in a
							// scrollable read-only text area.
							if(errorBuffer.length() > 0) {
								JScrollPane sp = new JScrollPane();
								JTextArea ta = new JSmartTextArea(errorBuffer.toString());
								ta.setEditable(false);
								sp.getViewport().add(ta, null);
								JOptionPane.showMessageDialog(MileNixFrame.this, sp, Msg.getString("ui.errorsDuringAlbumGeneration"), JOptionPane.WARNING_MESSAGE);
							}
						}
					};
					// Low priority keeps the UI responsive during long runs. The abort flag is
					// reset before start so a previous abort does not stop this run.
					processThread.setPriority(Thread.MIN_PRIORITY);
					progressDialog.abort = false;
					processThread.start();
					progressDialog.updateStateAndSetVisible(true);
				} else {
					processThread = null;
				}
			} catch(BeanBinderException ex) {
				Debug.showErrorDialog(this, ex);
			}
		}
	}
	
	/**
	 * Sets the enabled state on the component and, recursively, on every JComponent child, so a
	 * composite field is disabled as a whole. Non-JComponent children are left unchanged.
	 */
	private static void enableComponents(JComponent comp, boolean enable) {
		comp.setEnabled(enable);
		Component[] components = comp.getComponents();
		for(int i=0; i < components.length; i++) {
			if(components[i] instanceof JComponent) {
				enableComponents((JComponent) components[i], enable);
			}
		}
	}
	
	/**
	 * Does nothing until both a skin and a style are selected.
	 */
	void setPreviewImage() {
		String skin = mainSettingsPanel.getSelectedSkin();
		String style = mainSettingsPanel.getSelectedStyle();
		if(skin == null || style == null) {
			return;
		}
		setPreviewImage(skin, style);
	}
	
	void setPreviewImage(String skin, String style) {
		// Prefers a per-style preview under styles/, named after the style's base name with .jpg,
		// then the skin's general preview.jpg, and finally a text notice when neither exists.
		File skinDir = cfg.chainedSkinsDir.getFile(skin);
		File f = new File(skinDir, "styles/" + IO.baseName(style) + ".jpg");
		if(!f.exists())
			f = new File(skinDir, "preview.jpg");
		if(f.exists())
			skinPreview.setImage(f);
		else
			skinPreview.setText(Msg.getString("ui.noPreviewAvailable"));
	}

	/**
	 * Runs a script file through the engine. A missing file is silently skipped, and failures are
	 * reported to the user instead of being thrown.
	 */
	void executeScript(File f) {
		if(f.exists()) {
			try {
				engine.processBeanShellFile(f);
			} catch(ElementException ex) {
				Debug.showCopyableError(this, ex, Msg.getString("ui.scriptingError"));
				ex.printStackTrace(System.out);
			} catch(OperationAbortedException ex) {
				statusBar.setText(Msg.getString("ui.operationAborted"));
			} catch(Exception ex) {
				Debug.showErrorDialog(this, ex);
			}
		}
	}
	
	public boolean isSkinUISelected() {
		return settingsWindow.isSkinUISelected();
	}
	
	public void setSkinUI(ControlPanel ui) {
		settingsWindow.setSkinUI(ui);
	}
	
	/**
	 * Asks about unsaved changes first, titled New for the defaults project and Open for anything
	 * else. Cancelling leaves the current engine and project untouched.
	 */
	void newProject(File projectFile) {
		if(!askProjectSave(defaultProjectFile.equals(projectFile)? 
		                   Msg.getString("ui.newProjectMenu") : 
		                   Msg.getString("ui.openProjectMenu"))) {
		      return;
		}
		// Every project gets a fresh engine, published to the context together with a matching
		// object factory, so objects created later use the new engine.
		engine = new AlbumBean();
		MileNixContext.getInstance().setEngine(engine);
		MileNixContext.getInstance().setAlbumObjectfactory(new AlbumObjectFactory(engine));
		// The progress dialog receives engine events directly; the anonymous listener below drives
		// the status bar.
		engine.addAlbumBeanListener(progressDialog);
		engine.addAlbumBeanListener(new AlbumBeanListener() {
			public void imageProcessingStarted(AlbumBeanEvent e) {
				statusBar.setText(MessageFormat.format(Msg.getString("ui.albumGenerationProgress"),
				                                         new Object[]{new Integer(e.imageNum), new Integer(e.imageSum), e.directory}));
				// A null processThread is the abort signal set by doMakeAlbum's failure path or by
				// a second make request.
				if(processThread == null) {
					e.abortProcessing();
					statusBar.setText(Msg.getString("ui.processingAborted"));
				}
			}

			public void imageProcessingFinished(AlbumBeanEvent e) {
				statusBar.setText(MessageFormat.format(Msg.getString("ui.albumGenerationProgress"),
				                                      new Object[]{new Integer(e.imageNum),
				                                                   new Integer(e.imageSum),
				                                                   e.directory})
				                  + " - " + Msg.getString("ui.albumGenerationDone"));
				if(processThread == null) {
					e.abortProcessing();
					statusBar.setText(Msg.getString("ui.processingAborted"));
				}
			}

			public void errorOccured(Throwable t, File f) {
				// In debug mode runtime exceptions propagate out of the engine instead of being
				// collected.
				if (t instanceof RuntimeException && preferencesWindow.debugMode.isSelected())
					throw (RuntimeException)t;
				// Writes the heading once per run, before the first file entry. Each entry is
				// "file name: message".
				if (errorBuffer.length()==0)
					errorBuffer.append(Msg.getString("ui.fileProcessingError")+"\n");
				String msg = t.getMessage();
				// Runtime exceptions and exceptions without a message use toString, so the
				// exception class name appears in the report.
				if (msg==null || t instanceof RuntimeException)
					msg = t.toString();
				errorBuffer.append(f.getName() + ": " + msg + "\n");
			}
		});
		
		File skinDir = cfg.chainedSkinsDir.getFile(engine.getSkin());
		// fillCombo appends, so the style combo is filled only while empty. Later, a new skin
		// refills it through the skin combo's listener.
		if (mainSettingsPanel.style.getItemCount() == 0)
			fillCombo(mainSettingsPanel.style, new File(skinDir, "styles"), new StyleFileFilter());


		// No file is selected until loadProject or a save picks one. fixUIdisabling therefore
		// disables Save for a fresh or defaults-only project.
		projectChooser.setSelectedFile(null);
		setTitle();
		if(projectFile != null) {
			loadProject(projectFile);
		}
		else {
			try {
				// Pushes the fresh engine's defaults into the UI with the flag down. Hints are
				// then applied explicitly, the result is pushed back, and the baseline is recorded
				// so the new project starts clean.
				loadHints = false;
				try {
					engine2UI();
				} finally {
					loadHints = true;
				}
				loadHints();
				ui2Engine();
				cleanProjectSettings = getProjectSettings();
			} catch(Exception ex) {
			}
		}
		// Shows the intro text unless the update checker is still running and using the status
		// bar.
		if (updateCheckerThread == null || !updateCheckerThread.isAlive())
			statusBar.setText(Msg.getString("ui.introInfo"));
	}
	
	/**
	 * A missing directory leaves the combo unchanged. Otherwise names are added after any items
	 * already present.
	 */
	static void fillCombo(JComboBox combo, File dir, java.io.FileFilter filter) {
		if(!dir.isDirectory())
			return;
		fillCombo(combo, new ChainedDirectory(dir), filter);
	}
	
	static void fillCombo(JComboBox combo, ChainedDirectory dir, java.io.FileFilter filter) {
		File[] files = dir.listFiles(filter);
		// Case-insensitive sort by file name, so "b.css" and "A.css" are listed as "A.css",
		// "b.css".
		Arrays.sort(files, new Comparator() {
			public int compare(Object o1, Object o2) {
				return String.CASE_INSENSITIVE_ORDER.compare(((File)o1).getName(), ((File)o2).getName());
			}
		});
		for (int i = 0; i < files.length; i++)
			combo.addItem(files[i].getName());
	}

	/**
	 * Shows the save dialog when forced or when no project file is selected yet, and returns false
	 * only if that dialog is not approved. Otherwise it saves to the selected file and returns
	 * true.
	 */
	boolean saveProject(boolean alwaysSaveAs) {
		if(alwaysSaveAs || projectChooser.getSelectedFile() == null) {
			int returnVal = projectChooser.showSaveDialog(MileNixFrame.this);
			if(returnVal == JFileChooser.APPROVE_OPTION) {
				saveProject(projectChooser.getSelectedFile());
				return true;
			}
		} else {
			saveProject(projectChooser.getSelectedFile());
			return true;
		}
		return false;
	}

	/**
	 * Loads the image directory's own project file if there is one. Otherwise, or if the directory
	 * is missing, nothing changes.
	 */
	public void scanImageDirectory() {
		File dir = new File(settingsWindow.getDirectory());
		if(!dir.isDirectory())
			return;
		File projectFile = new File(dir, PROJECT_FILE_NAME);
		if(projectFile.exists()) {
			loadProject(projectFile);
		}
	}

	/**
	 * Only keys present in before are checked. A key missing from after counts as changed. A null
	 * before yields an empty set, so nothing is treated as changed.
	 */
	private Set getChangedKeys(Properties before, Properties after) {
		Set changedKeys = new HashSet();
		if (before == null)
			return changedKeys;
		for (Iterator it = before.keySet().iterator(); it.hasNext(); ) {
			String key = (String)it.next();
			if (!before.getProperty(key).equals(after.getProperty(key)))
				changedKeys.add(key);
		}
		return changedKeys;
	}

	/**
	 * Copies from allSettings just the wanted keys that actually exist there. Wanted keys with no
	 * current value are left out.
	 */
	private Properties filterProperties(Properties allSettings, Set keysToKeep) {
		Properties filtered = new Properties();
		for (Iterator it = keysToKeep.iterator(); it.hasNext(); ) {
			String key = (String)it.next();
			if (allSettings.containsKey(key))
				filtered.put(key, allSettings.get(key));
		}
		return filtered;
	}

	/**
	 * Applies the selected skin's hints.jap to the engine. When enabled, it first restores values
	 * that the previous skin's hints had replaced. Does nothing when layout hints are turned off
	 * in the preferences.
	 */
	void loadHints() {
		if (!preferencesWindow.useLayoutHints.isSelected())
			return;
		try {
			// Syncs the UI into the engine first so the comparison and restore below work on
			// current values.
			ui2Engine();
			// Restore previous settings
			if (preferencesWindow.restorePreviousSettings.isSelected() && previousSettings != null) {
				// Skip keys whose values no longer match the applied hints,
				// as the user has changed them since.
				Set changedKeys = getChangedKeys(appliedHints, BeanBinder.getProperties(engine));
				// For example, if the old hints set a key to 3 and the user then changed it to 5,
				// the key is no longer restored. Keys still at 3 get their pre-hint value back.
				for (Iterator it = changedKeys.iterator(); it.hasNext(); ) {
					String key = (String)it.next();
					previousSettings.remove(key);
				}
				BeanBinder.setProperties(engine, previousSettings);
			}

			// The hints file belongs to the skin selected in the panel, which may differ from the
			// engine's skin until the next ui2Engine.
			File skinDir = cfg.chainedSkinsDir.getFile(mainSettingsPanel.getSelectedSkin());
			File hintsFile = new File(skinDir, "hints.jap");
			if(!hintsFile.exists()) {
				// A skin without hints clears the record of applied hints and previous values and
				// resets skin variables to an empty map.
				appliedHints = null;
				previousSettings = null;
				engine.setSkinVariables(new PrintSafeHashMap());
				engine2UI(true);
				return;
			}
			Properties hints = IO.readPropertyFile(hintsFile);
			// filter out filterX user variables
			for (Iterator it = engine.getUserVariables().entrySet().iterator(); it.hasNext(); ) {
				Map.Entry e = (Map.Entry)it.next();
				if (((String)e.getKey()).startsWith("filter"))
					it.remove();
			}
			
			// The current values of exactly the keys the hints are about to overwrite are
			// recorded, so switching skin again can restore them.
			if (preferencesWindow.restorePreviousSettings.isSelected()) {
				// Save currently set keys
				Properties allSettings = BeanBinder.getProperties(engine, false);
				// Keep the current values of the keys that the hints set
				previousSettings = filterProperties(allSettings, hints.keySet());
			}
			BeanBinder.setProperties(engine, hints);
			appliedHints = hints;
			// Hint user variables are merged into the existing ones: a hint key overwrites a
			// matching name and other variables are kept.
			Map userVariables = engine.getUserVariables();
			userVariables.putAll(AlbumUtils.getUserVariables(hints));
			engine.setUserVariables(userVariables);
			engine.setSkinVariables(AlbumUtils.getSkinVariables(hints));
			engine2UI(true);
		} catch(IOException ex) {
			// An unreadable hints file is not reported. The UI is only refreshed from the engine.
			engine2UI();
		} catch(Exception ex) {
			statusBar.setText(ex.getMessage());
			Debug.showErrorDialog(this, ex);
		}
	}

	/**
	 * Renames the image directory within its parent. Returns false, changing nothing, if the file
	 * system refuses.
	 */
	public boolean renameImageDirectory(String newImageDirectoryName) throws IOException {
		File currentImageDirectory = new File(settingsWindow.directory.getText());
		File newImageDirectory = new File(currentImageDirectory.getParent(), newImageDirectoryName);
		File currentProjectFile = projectChooser.getSelectedFile();
		File projectFile = currentProjectFile;
		if (!currentImageDirectory.renameTo(newImageDirectory)) {
			return false;
		}
		settingsWindow.directory.setText(newImageDirectory.getAbsolutePath());
		// If the project file lives inside the renamed directory, its path moves too. The chooser,
		// the recent-files entry and the title follow it.
		if (currentProjectFile != null && currentProjectFile.getParentFile().equals(currentImageDirectory)) {
			projectFile = new File(newImageDirectory, currentProjectFile.getName());
			projectChooser.setSelectedFile(projectFile);
			frameMenus.fileMenuRecentFilesMenu.replaceFile(currentProjectFile, projectFile);
			setTitle();
		}
		// The project file on disk gets its "directory" entry rewritten to the new absolute path,
		// so reopening it finds the images.
		if (projectFile != null && projectFile.exists()) {
			Properties props = IO.readPropertyFile(projectFile);
			props.setProperty("directory", newImageDirectory.getAbsolutePath());
			FileOutputStream fos = new FileOutputStream(projectFile);
			try {
				props.store(fos, "MileNix Project");
			} finally {
				IO.close(fos);
			}
		}
		// The engine and explorer are updated; initView sees the changed directory text and
		// rebuilds the tree.
		ui2Engine();
		initView();
		return true;
	}
	
	/**
	 * Sets engine properties and updates UI.
	 */
	public void loadProject(File projectFile) {
		try {
			// The defaults file is loaded without a save prompt. Any other file first asks about
			// unsaved changes and stops on Cancel.
			if (!projectFile.equals(defaultProjectFile) &&
			    !askProjectSave(Msg.getString("ui.openProjectMenu"))) {
			      return;
			}
			Properties props = IO.readPropertyFile(projectFile);
			BeanBinder.setProperties(engine, props);
			engine.setSkinVariables(AlbumUtils.getSkinVariables(props));
			engine.setUserVariables(AlbumUtils.getUserVariables(props));
			// Fall back to the project file's directory if the image directory is missing
			File imageDirectory = new File(engine.getDirectory());
			// If a non-default project names an image directory that no longer exists, the project
			// file's own folder is used. For example, /a/trip/milenix-settings.jap pointing at a
			// missing /old/trip uses /a/trip.
			if (engine.getDirectory().length() > 0 &&
			    !projectFile.equals(defaultProjectFile) &&
			    !imageDirectory.exists()) {
				engine.setDirectory(projectFile.getParentFile().getAbsolutePath());
			}
			
			// Loading the defaults file also updates Config and the preferences window, and it is
			// not entered in the recent list or selected in the chooser.
			if(projectFile.equals(defaultProjectFile)) {
				BeanBinder.setProperties(Config.getConfig(), props);
				PropertyBinder.syncUI(props, preferencesWindow);
			} else {
				frameMenus.fileMenuRecentFilesMenu.addFile(projectFile);
				projectChooser.setSelectedFile(projectFile);
				setTitle();
				statusBar.setText(Msg.getString("ui.projectLoaded") + " " + projectFile.getAbsolutePath());
			}
			// The flag stays down through the UI sync and is restored in the finally block, even
			// when loading fails.
			loadHints = false;
			engine2UI();
			ui2Engine();
			initView();
			try {
				// A failure to build the baseline is only printed. The project stays loaded, but
				// askProjectSave then compares against the previous baseline.
				cleanProjectSettings = getProjectSettings();
			} catch(Exception ex) {
				System.out.println(ex);
			}
		} catch(IOException ex) {
			engine2UI();
			Debug.showErrorDialog(this, ex);
		} catch(Exception ex) {
			statusBar.setText(ex.getMessage());
			Debug.showErrorDialog(this, ex);
		} finally {
			loadHints = true;
		}
	}
	
	/**
	 * Appends the project extension when missing, so "trip" is written as "trip.jap" and
	 * "trip.jap" is kept as it is. Returns false and shows an error if anything fails.
	 */
	public boolean saveProject(File projectFile) {
		String fileName = projectFile.getName();
		if(!fileName.endsWith(PROJECT_EXTENSION))
			fileName += PROJECT_EXTENSION;
		projectFile = new File(projectFile.getParentFile(), fileName);
		FileOutputStream fos = null;
		try {
			ui2Engine();
			// The baseline uses non-full settings, the same form askProjectSave compares. It is
			// updated after the file is written.
			Properties props = getProjectSettings(true);
			// The defaults file also stores Config values and preferences, and drops the image
			// directory so defaults are not tied to one folder.
			if(projectFile.equals(defaultProjectFile)) {
				BeanBinder.getProperties(Config.getConfig(), props);
				PropertyBinder.getProperties(preferencesWindow, props);
				props.remove("directory");
			} else {
				// Saving any other file enters it in the recent list, enables Save and makes it
				// the current project for later saves and the title.
				frameMenus.fileMenuRecentFilesMenu.addFile(projectFile);
				frameMenus.fileMenuSaveItem.setEnabled(true);
				projectChooser.setSelectedFile(projectFile);
				setTitle();
			}
			fos = new FileOutputStream(projectFile);
			props.store(fos, "MileNix Project");
			// The baseline is taken only after the write succeeds, so a failed save keeps the
			// project marked as changed.
			cleanProjectSettings = getProjectSettings();
			statusBar.setText(Msg.getString("ui.projectSaved") + " " + projectFile.getAbsolutePath());
		} catch(Exception ex) {
			Debug.showErrorDialog(this, ex);
			statusBar.setText(ex.getMessage());
			return false;
		} finally {
			IO.close(fos);
		}
		return true;
	}
	
	/**
	 * Takes the current settings as the saved ones, so that no save is asked for.
	 */
	public void markAsClean() {
		try {
			// A failure to read the settings leaves the old baseline in place.
			cleanProjectSettings = getProjectSettings();
		} catch(Exception e) {
			e.printStackTrace(System.err);
		}
	}

	/**
	 * Centers a window over another.
	 */
	public static void centerRelativeTo(Window win, Window relativeTo) {
		// Relies on Window.setLocationRelativeTo, which centres win over relativeTo, or on the
		// screen when relativeTo is null.
		win.setLocationRelativeTo(relativeTo);
	}

	private Properties getProjectSettings() throws Exception {
		return getProjectSettings(false);
	}
	
	/**
	 * Flattens engine settings into plain properties. The map-valued entries are replaced by one
	 * "user.<name>" key per table row, so a variable title=Trip becomes user.title=Trip. With full
	 * true and a skin UI present, skin controls are added as "skin.<name>" keys.
	 */
	private Properties getProjectSettings(boolean full) throws Exception {
		Properties props = BeanBinder.getProperties(engine);
		props.remove("userVariables");
		props.remove("skinVariables");
		// User variables are taken from the settings table, not the engine, so edits not yet
		// synced still count.
		Iterator it = settingsWindow.userVariablesTable.getMap().entrySet().iterator();
		while(it.hasNext()) {
			Map.Entry item = (Map.Entry) it.next();
			props.setProperty("user." + item.getKey(), item.getValue().toString());
		}
		if(settingsWindow.skinUI == null || !full)
			return props;
		it = PropertyBinder.getProperties(settingsWindow.skinUI).entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry item = (Map.Entry)it.next();
			props.setProperty("skin." + item.getKey(), item.getValue().toString());
		}
		return props;
	}
	
	void engine2UI() {
		engine2UI(false);
	}

	/**
	 * Quick mode detaches the skin combo's listener while values are written, so setting the skin
	 * does not trigger its selection handling.
	 */
	void engine2UI(boolean quick) {
		try {
			if(quick) {
				mainSettingsPanel.skin.removeActionListener(mainSettingsPanel.skinSelectedActionListener);
			}
			// All three objects receive engine properties through BeanBinder, so public bean
			// properties on each, including DummyCheckBox fields, are updated.
			Object[] uis = {this, settingsWindow, mainSettingsPanel};
			BeanBinder.getProperties(engine, uis);
			if(quick) {
				mainSettingsPanel.skin.addActionListener(mainSettingsPanel.skinSelectedActionListener);
			}
			settingsWindow.userVariablesTable.clear();
			// A TreeMap gives the user-variables table alphabetical order.
			Map vars = new TreeMap(engine.getUserVariables());
			settingsWindow.userVariablesTable.putAll(vars);
			settingsWindow.userVariablesTable.updateUI();
			// User variables are synced first, then skin variables. A name present in both ends
			// with the skin variable's value in the skin UI.
			if(settingsWindow.skinUI != null) {
				PropertyBinder.syncUI(vars, settingsWindow.skinUI);
				PropertyBinder.syncUI(engine.getSkinVariables(), settingsWindow.skinUI);
			}
			// The view and enabled states are refreshed every time, since the directory and the
			// checkbox values may have changed.
			initView();
			fixUIdisabling();
			repaint();
		} catch(Exception ex) {
			Debug.showErrorDialog(this, ex);
			statusBar.setText(ex.getMessage());
		}
	}

	/**
	 * Copies UI state into the engine. If a skin UI exists, its values replace the skin variables
	 * wholesale. The user-variables table replaces the user variables. The preferences window is
	 * applied last, so its values win for any property it shares with the other UIs.
	 */
	public void ui2Engine() throws BeanBinderException {
		Object[] uis = {this, settingsWindow, mainSettingsPanel};
		BeanBinder.setProperties(engine, uis);
		if(settingsWindow.skinUI != null) {
			engine.setSkinVariables(PropertyBinder.getProperties(settingsWindow.skinUI));
		}
		engine.setUserVariables(settingsWindow.userVariablesTable.getMap());
		BeanBinder.setProperties(engine, preferencesWindow);
	}
	
	/**
	 * Recomputes enabled states from current UI values; call it after any change to the directory
	 * or linking options.
	 */
	void fixUIdisabling() {
		frameMenus.fileMenuSaveItem.setEnabled(projectChooser.getSelectedFile() != null);
		// With output into the image directory, the separate output directory controls and the
		// copy-originals option are disabled.
		enableComponents(settingsWindow.outputDirectoryLabel, !settingsWindow.getSameDirectory());
		enableComponents(settingsWindow.outputDirectory, !settingsWindow.getSameDirectory());
		enableComponents(settingsWindow.copyOriginals, !settingsWindow.getSameDirectory());
		settingsWindow.imageSize.setEnabled(!settingsWindow.getLinkOriginals());
		// Overrides the recursive call above for the box itself: copying originals is also
		// disabled while scaled images are linked.
		settingsWindow.copyOriginals.setEnabled(!settingsWindow.getLinkScaled() && !settingsWindow.getSameDirectory());
		directorySelected();
	}
	
	/**
	 * Make, view and slideshow actions and sharing of the current album are enabled only when an
	 * image directory is set and either output goes there or an output directory is named.
	 */
	void directorySelected() {
		if((settingsWindow.getDirectory().length() > 0) &&
			(settingsWindow.getSameDirectory() || settingsWindow.getOutputDirectory().length() > 0)) {
			shareWindow.setShareCurrentEnabled(true);
			actions.makeAction.setEnabled(true);
			actions.makeAllAction.setEnabled(true);
			actions.makeChangesAction.setEnabled(true);
			actions.viewAlbumAction.setEnabled(true);
			actions.slideShowAction.setEnabled(true);
		} else {
			shareWindow.setShareCurrentEnabled(false);
			actions.makeAction.setEnabled(false);
			actions.makeAllAction.setEnabled(false);
			actions.makeChangesAction.setEnabled(false);
			actions.viewAlbumAction.setEnabled(false);
			actions.slideShowAction.setEnabled(false);
		}
	}

	/**
	 * Rebuilds the explorer's root folder, the general settings' album object and the context
	 * factory only when the directory text changes. Repeated calls for the same directory keep the
	 * current view.
	 */
	public void initView() {
		File f = new File(settingsWindow.directory.getText());
		if(editDirectory == null || !editDirectory.equals(f)) {
			editDirectory = f;
			AlbumObjectFactory factory = new AlbumObjectFactory(engine);
			MileNixContext.getInstance().setAlbumObjectfactory(factory);
			AlbumObject root = factory.createInstance(f);
			albumExplorer.setRootFolder(root);
			settingsWindow.generalSettings.setAlbumObject(root);
			albumExplorer.viewFolder(root);
		}
	}
	
	void checkForUpdates(final boolean onStartup) {
		// Runs the network check off the event thread. The status text is pushed on start and
		// popped in finally, so it is removed on every path.
		updateCheckerThread = new Thread("UpdateChecker") {
			public void run() {
				try {
					statusBar.pushText(Msg.getString("ui.updateCheckInfo"));
					String padVersion = MileNixSite.getTrueInstance().getClientVersion();
					// The version is compared as a version number against this build's own
					// version; equal or lower counts as current.
					if (new se.dradedex.util.VersionNumber(padVersion).compareTo(new se.dradedex.util.VersionNumber("8.0a1")) <= 0) {
						// On startup a current version shows nothing; from the Help menu the user
						// gets a confirmation.
						if (!onStartup) {
							String msg = Msg.getString("ui.versionIsCurrentInfo");
							JOptionPane.showMessageDialog(
								MileNixFrame.this,
								msg,
								Msg.getString("ui.checkForUpdates"),
								JOptionPane.INFORMATION_MESSAGE
							);
						}
						return;
					}
					String msg = MessageFormat.format(
						Msg.getString("ui.newUpdateAvailable"),
						padVersion
					);
					int answer = JOptionPane.showConfirmDialog(
						MileNixFrame.this,
						msg,
						Msg.getString("ui.checkForUpdatesTitle"),
						JOptionPane.YES_NO_OPTION,
						JOptionPane.INFORMATION_MESSAGE
					);
					// Only a Yes answer opens the release history page in the browser.
					if (answer == JOptionPane.YES_OPTION)
						BrowserLauncher.openURL("http://albumsite.example/history.jsp");
				} catch(Exception ex) {
					// Errors are shown only for a check the user asked for; a startup check fails
					// silently.
					if (!onStartup) {
						JOptionPane.showMessageDialog(
							MileNixFrame.this,
							ex.toString(),
							Msg.getString("ui.checkForUpdatesTitle"),
							JOptionPane.ERROR_MESSAGE
						);
					}
				} finally {
					statusBar.popText(Msg.getString("ui.updateCheckInfo"));
				}
			}
		};
		updateCheckerThread.start();
	}
	
	/**
	 * Brings an open window forward. A closed one is packed, limited to the screen size and
	 * centred over this frame. For example, 800x600 over a 1000x700 frame at (100, 50) lands at
	 * (200, 100).
	 */
	public void show(Window win) {
		if (win.isShowing())
			win.toFront();
		else {
			win.pack();
			Dimension windowPreferedSize = win.getPreferredSize();
			Dimension assignedSize = min(windowPreferedSize, Toolkit.getDefaultToolkit().getScreenSize());
			Rectangle appBounds = getBounds();
			win.setSize(assignedSize);
			int xpos = (appBounds.width - assignedSize.width) / 2 + appBounds.x;
			int ypos = (appBounds.height - assignedSize.height) / 2 + appBounds.y;
			win.setLocation(xpos, ypos);
			win.setVisible(true);
		}
	}
	
	/**
	 * Takes width and height separately, so the result may combine the width of one and the height
	 * of the other.
	 */
	private Dimension min(Dimension d1, Dimension d2) {
		int minWidth = d1.width < d2.width ? d1.width : d2.width;
		int minHeight = d1.height < d2.height ? d1.height : d2.height;
		return new Dimension(minWidth, minHeight);
	}

	public AlbumBean getEngine() {
		return engine;
	}
	/**
	 * Returns the skin UI.
	 */
	public ControlPanel getSkinUI() {
		return settingsWindow.skinUI;
	}

	public boolean isExitOnClose() {
		return exitOnClose;
	}
	
	/**
	 * @param exitOnClose <code>true</code> to exit
	 *        when this frame is closed. This is <code>true</code> by default.
	 */
	public void setExitOnClose(boolean exitOnClose) {
		this.exitOnClose = exitOnClose;
	}
	
	/**
	* Class used to facilitate binding between JCheckBox
	* and property of MileNixFrame
	*/
	public class DummyCheckBox {
		/**
		 * Reads and writes go straight to the wrapped box, so the frame's property and the
		 * preferences window always show the same state.
		 */
		JCheckBox cb;
		
		public DummyCheckBox(JCheckBox cb) {
			this.cb = cb;
		}
		
		public boolean isSelected() {
			return cb.isSelected();
		}
		
		public void setSelected(boolean selected) {
			cb.setSelected(selected);
		}
		
	}
	
	/**
	 * Exposes the selected state of a JCheckBox.
	 */
	public class CheckBoxProxy {
		/**
		 * Same delegation as DummyCheckBox.
		 */
		private JCheckBox cb;
		
		public CheckBoxProxy(JCheckBox cb) {
			this.cb = cb;
		}
		public boolean isSelected() {
			return cb.isSelected();
		}
		public void setSelected(boolean selected) {
			cb.setSelected(selected);
		}
	}
	
	/**
	 * Builds the menu bar. Its field initializers read albumExplorer and actions from the
	 * enclosing frame.
	 */
	class MileNixFrameMenus {
		final JMenuBar mainMenuBar = new JMenuBar();
		final JMenu fileMenu = new JMenu();
		final JMenuItem fileMenuNewItem = new JMenuItem();
		final JMenuItem fileMenuOpenItem = new JMenuItem();
		/**
		 * Recent projects are kept in a properties file in the user's home directory.
		 */
		final JFileListMenu fileMenuRecentFilesMenu = new JFileListMenu(new File(System.getProperty("user.home"), ".milenix-recent-projects.properties"));
		final JMenuItem fileMenuCloseItem = new JMenuItem();
		final JMenuItem fileMenuSaveItem = new JMenuItem();
		final JMenuItem fileMenuSaveAsItem = new JMenuItem();
		final JMenuItem fileMenuSaveAsDefaultItem = new JMenuItem();
		final JMenuItem fileMenuExitItem = new JMenuItem();
		final JMenu editMenu = new JMenu();
		final JMenu viewMenu = new JMenu();
		/**
		 * The view toggles are built from the explorer's actions, and buildMenu later gives them
		 * the explorer menu items' button models, so both menus show one selected state.
		 */
		final JMenuItem viewMenuLargeThumbnailsItem = new JCheckBoxMenuItem(albumExplorer.largeThumbnailsAction);
		final JMenuItem viewMenuHideExcludedItem = new JCheckBoxMenuItem(albumExplorer.hideExcludedAction);
		final JMenu viewMenuOrderBySubMenu = new JMenu();
		final JMenu viewMenuOrderFoldersBySubMenu = new JMenu();
		final JMenuItem viewMenuRefreshItem = new JMenuItem(actions.refreshAction);
		final JMenu albumMenu = new JMenu();
		final JMenuItem albumMenuMakeAllItem = new JMenuItem(actions.makeAllAction);
		final JMenuItem albumMenuMakeChangesItem = new JMenuItem(actions.makeChangesAction);
		final JMenuItem albumMenuViewAlbumItem = new JMenuItem(actions.viewAlbumAction);
		final JMenuItem albumMenuSettingsItem = new JMenuItem(actions.showAlbumSettingsWindow);
		final JMenu toolsMenu = new JMenu();
		final JMenuItem toolsMenuRunSlideshowItem = new JMenuItem(actions.slideShowAction);
		final JMenuItem toolsMenuShareMenuItem = new JMenuItem(actions.showShareWindowAction);
		final JMenuItem toolsMenuPublishMenuItem = new JMenuItem(actions.showPublishWindowAction);
		final JMenu openDirectoriesMenu = new JMenu();
		final JMenuItem openSkinDirectoryMenuItem = new JMenuItem();
		final JMenuItem openImageDirectoryMenuItem = new JMenuItem();
		final JMenuItem openOutputDirectoryMenuItem = new JMenuItem();
		final JMenu toolsMenuExternalToolsSubMenu = new JExternalToolsMenu(MileNixFrame.this);
		final JMenuItem toolsMenuPreferencesMenuItem = new JMenuItem(actions.showPreferencesWindowAction);
		final JMenu helpMenu = new JMenu();
		final JMenuItem helpMenuCheckForUpdates = new JMenuItem();
		final JMenuItem helpMenuTopicsItem = new JMenuItem();
		final JMenuItem helpMenuWebItem = new JMenuItem();
		final JMenuItem helpMenuSupportingItem = new JMenuItem();
		final JMenuItem helpMenuAboutItem = new JMenuItem();
		
		MileNixFrameMenus() {
			// Exit goes through doExit, so it prompts exactly like the window close button.
			fileMenuExitItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					doExit(e);
				}
			});
		
			helpMenuTopicsItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0, false));
			helpMenuTopicsItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					try {
						// Uses the help installed beside the program when present, otherwise the
						// online help. Failures are shown in a message box.
						File localHelp = new File(cfg.progDir, "help/index.html");
						if(localHelp.exists()) {
							BrowserLauncher.openLocal(localHelp);
						} else {
							BrowserLauncher.openURL("http://albumsite.example/help");
						}
					} catch(IOException ex) {
						messageBox(ex.getMessage(), 32);
					}
				}
			});
			helpMenuWebItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					try {
						BrowserLauncher.openURL("http://albumsite.example");
					} catch(IOException ex) {
						messageBox(ex.getMessage(), 32);
					}
				}
			});
			helpMenuSupportingItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					try {
						BrowserLauncher.openURL("http://albumsite.example/supporting.jsp");
					} catch(IOException ex) {
						messageBox(ex.getMessage(), 32);
					}
				}
			});
			helpMenuAboutItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					showAboutBox();
				}
			});
			fileMenuNewItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask(), false));
			fileMenuNewItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// New project resets to the defaults project, or to a blank engine, and then
					// opens the new-project dialog. If the user cancels the save prompt, the
					// dialog still opens over the unchanged project.
					newProject(defaultProjectFile.exists() ? defaultProjectFile : null);
					JNewProjectDialog dialog = new JNewProjectDialog(MileNixFrame.this);
					show(dialog);
				}
			});
			// The Close shortcut is assigned only on Mac, where closing a document window is
			// expected on that key.
			if (MileNix.isMac())
				fileMenuCloseItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_W, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask(), false));
			fileMenuCloseItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					newProject(defaultProjectFile.exists()? defaultProjectFile : null);
				}
			});
			fileMenuOpenItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask(), false));
			fileMenuOpenItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Loads only if the dialog is approved. loadProject itself asks about unsaved
					// changes.
					int returnVal = projectChooser.showOpenDialog(MileNixFrame.this);
					if(returnVal == JFileChooser.APPROVE_OPTION) {
						loadProject(projectChooser.getSelectedFile());
					}
				}
			});
			fileMenuSaveItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask(), false));
			fileMenuSaveItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Save does nothing without a selected file; fixUIdisabling keeps the item
					// disabled in that case.
					if(projectChooser.getSelectedFile() != null)
						saveProject(projectChooser.getSelectedFile());
				}
			});
			fileMenuSaveAsItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					int returnVal = projectChooser.showSaveDialog(MileNixFrame.this);
					if(returnVal == JFileChooser.APPROVE_OPTION) {
						saveProject(projectChooser.getSelectedFile());
					}
				}
			});
			// Writes the current settings as the defaults project, which saveProject extends with
			// Config and preference values.
			fileMenuSaveAsDefaultItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					saveProject(defaultProjectFile);
				}
			});
			openSkinDirectoryMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.ALT_MASK, false));
			openSkinDirectoryMenuItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					try {
						File skinDir = cfg.chainedSkinsDir.getFile(engine.getSkin());
						BrowserLauncher.openLocal(skinDir);
					} catch(IOException ex) {
					}
				}
			});
			openImageDirectoryMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_I, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.ALT_MASK, false));
			openImageDirectoryMenuItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					try {
						// Syncs the UI first so the folder opened is the one currently typed, not
						// the last saved. Browser launch failures are ignored.
						ui2Engine();
						BrowserLauncher.openLocal(new File(engine.getDirectory()));
					} catch(IOException ex) {
					}
				}
			});
			openOutputDirectoryMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.ALT_MASK, false));
			openOutputDirectoryMenuItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					try {
						ui2Engine();
						// Opens the engine's interpreted output directory, resolved by the engine
						// from the current settings.
						BrowserLauncher.openLocal(engine.getInterpretedOutputDirectory());
					} catch(IOException ex) {
					}
				}
			});
			fileMenuRecentFilesMenu.addFileListMenuListener(new FileListMenuListener() {
				public void fileSelected(ActionEvent e) {
					JFileMenuItem item = (JFileMenuItem)e.getSource();
					// Recent entries open like any project, with the usual save prompt.
					loadProject(item.getFullPath());
				}
			});
			helpMenuCheckForUpdates.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					checkForUpdates(false);
				}
			});
			buildMenu();
		}
		
		/**
		 * Assembles the menus. On Mac, Exit, Preferences and About are left out of the menus here.
		 */
		private void buildMenu() {
			fileMenu.add(fileMenuNewItem);
			fileMenu.addSeparator();
			fileMenu.add(fileMenuOpenItem);
			fileMenu.add(fileMenuRecentFilesMenu);
			fileMenu.add(fileMenuCloseItem);
			fileMenu.addSeparator();
			fileMenu.add(fileMenuSaveItem);
			fileMenu.add(fileMenuSaveAsItem);
			fileMenu.addSeparator();
			fileMenu.add(fileMenuSaveAsDefaultItem);
			if (!MileNix.isMac()) {
				fileMenu.addSeparator();
				fileMenu.add(fileMenuExitItem);
			}
			
			editMenu.add(albumExplorer.pasteAction);
			editMenu.addSeparator();
			editMenu.add(albumExplorer.selectAllAction);
			editMenu.add(albumExplorer.invertSelectionAction);
		
			// Shares the button model with the explorer's own menu item, so both menus stay in the
			// same checked state.
			viewMenuLargeThumbnailsItem.setModel(albumExplorer.largeThumbnailsMenuItem.getModel());
			viewMenu.add(viewMenuLargeThumbnailsItem);
			viewMenuHideExcludedItem.setModel(albumExplorer.hideExcludedMenuItem.getModel());
			viewMenu.add(viewMenuHideExcludedItem);
			viewMenu.addSeparator();
			viewMenu.add(viewMenuOrderBySubMenu);
			// The explorer fills both ordering submenus itself.
			albumExplorer.populateOrderingSubMenu(viewMenuOrderBySubMenu);
			viewMenu.add(viewMenuOrderFoldersBySubMenu);
			albumExplorer.populateFolderOrderingSubMenu(viewMenuOrderFoldersBySubMenu);
			viewMenu.addSeparator();
			viewMenu.add(viewMenuRefreshItem);
			
			albumMenu.add(albumMenuMakeAllItem);
			albumMenu.add(albumMenuMakeChangesItem);
			albumMenu.add(albumMenuViewAlbumItem);
			albumMenu.addSeparator();
			albumMenu.add(albumMenuSettingsItem);
			
			toolsMenu.add(toolsMenuRunSlideshowItem);
			toolsMenu.add(toolsMenuShareMenuItem);
			toolsMenu.add(toolsMenuPublishMenuItem);
			toolsMenu.addSeparator();
			toolsMenu.add(openDirectoriesMenu);
			openDirectoriesMenu.add(openImageDirectoryMenuItem);
			openDirectoriesMenu.add(openOutputDirectoryMenuItem);
			openDirectoriesMenu.add(openSkinDirectoryMenuItem);
			toolsMenu.add(toolsMenuExternalToolsSubMenu);
			toolsMenu.addSeparator();
			toolsMenu.add(actions.showConsoleWindowAction);
			if (!MileNix.isMac()) {
				toolsMenu.addSeparator();
				toolsMenu.add(toolsMenuPreferencesMenuItem);
			}
			
			helpMenu.add(helpMenuTopicsItem);
			helpMenu.addSeparator();
			helpMenu.add(helpMenuCheckForUpdates);
			helpMenu.addSeparator();
			helpMenu.add(helpMenuWebItem);
			helpMenu.add(helpMenuSupportingItem);
			if (!MileNix.isMac()) {
				helpMenu.addSeparator();
				helpMenu.add(helpMenuAboutItem);
			}
		
			mainMenuBar.add(fileMenu);
			mainMenuBar.add(editMenu);
			mainMenuBar.add(viewMenu);
			mainMenuBar.add(albumMenu);
			mainMenuBar.add(toolsMenu);
			mainMenuBar.add(helpMenu);
		}

		/**
		 * Sets translated texts of the components in this menu. 
		 */
		void setTexts() {
			fileMenu.setText(Msg.getString("ui.fileMenu"));
			fileMenuOpenItem.setText(Msg.getString("ui.openProjectMenu"));
			fileMenuNewItem.setText(Msg.getString("ui.newProjectMenu") + "...");
			fileMenuCloseItem.setText(Msg.getString("ui.closeProjectMenu"));
			fileMenuSaveItem.setText(Msg.getString("ui.saveProjectMenu"));
			fileMenuSaveAsItem.setText(Msg.getString("ui.saveProjectAsMenu"));
			fileMenuSaveAsDefaultItem.setText(Msg.getString("ui.saveAsDefaultMenu"));
			fileMenuRecentFilesMenu.setText(Msg.getString("ui.recentProjectsMenu"));
			fileMenuExitItem.setText(Msg.getString("ui.exitMenu"));
			
			helpMenu.setText(Msg.getString("ui.helpMenu"));
			helpMenuTopicsItem.setText(Msg.getString("ui.helpTopicsMenu"));
			helpMenuWebItem.setText(Msg.getString("ui.milenixOnTheWebMenu"));
			helpMenuSupportingItem.setText(Msg.getString("ui.supportingMileNixMenu"));
			helpMenuAboutItem.setText(Msg.getString("ui.aboutMenu"));
			helpMenuCheckForUpdates.setText(Msg.getString("ui.checkForUpdatesMenu"));
			
			toolsMenu.setText(Msg.getString("ui.toolsMenu"));
			toolsMenuShareMenuItem.setText(Msg.getString("ui.sharePanel") + "...");
			toolsMenuPublishMenuItem.setText(Msg.getString("ui.publishPanel") + "...");
			openDirectoriesMenu.setText(Msg.getString("ui.openDirectoriesMenu"));
			openSkinDirectoryMenuItem.setText(Msg.getString("ui.skinDirectoryMenu"));
			openImageDirectoryMenuItem.setText(Msg.getString("ui.imageDirectoryLabel"));
			openOutputDirectoryMenuItem.setText(Msg.getString("ui.outputDirectory"));
			toolsMenuExternalToolsSubMenu.setText(Msg.getString("ui.externalToolsMenu"));
			// Actions take their label and tooltip through the standard Action keys, so one change
			// updates every component that shows the action.
			actions.showConsoleWindowAction.putValue("Name", Msg.getString("ui.consoleMenu"));
			toolsMenuPreferencesMenuItem.setText(Msg.getString("ui.prefsPanel") + "...");
			
			albumMenu.setText(Msg.getString("ui.albumMenu"));
			actions.makeChangesAction.putValue("Name", Msg.getString("ui.makeChanges"));
			actions.makeChangesAction.putValue("ShortDescription", Msg.getString("ui.makeAlbumToolTip"));
			actions.makeAllAction.putValue("Name", Msg.getString("ui.makeAll"));
			actions.makeAllAction.putValue("ShortDescription", Msg.getString("ui.rebuildAllToolTip"));
			albumMenuViewAlbumItem.setText(Msg.getString("ui.preview"));
			albumMenuSettingsItem.setText(Msg.getString("ui.settings") + "...");

			
			editMenu.setText(Msg.getString("ui.edit"));
			
			viewMenu.setText(Msg.getString("ui.view"));
			viewMenuOrderBySubMenu.setText(Msg.getString("edit.orderBy"));
			viewMenuOrderFoldersBySubMenu.setText(Msg.getString("edit.orderFoldersBy"));
		}
	}

	/**
	 * The main toolbar.
	 */
	public class MileNixFrameButtons {
		/**
		 * Two toolbars that the explorer places itself; init() hands both over at the end.
		 */
		private JToolBar leftToolbar, rightToolbar;
		private JButton addButton, newFolderButton,
		                slideShowToolButton, rotateLeftButton,
		                rotateRightButton, includeButton, 
		                excludeButton, commentButton;
		JButton signInOutButton;
		
		/**
		 * Buttons wrap explorer or frame actions, so their enabled state follows those actions.
		 */
		MileNixFrameButtons() {
			addButton = new JToolBarButton(actions.addAction);
			newFolderButton = new JToolBarButton(albumExplorer.newFolderAction);
			slideShowToolButton = new JToolBarButton(actions.slideShowAction);
			rotateLeftButton = new JToolBarButton(albumExplorer.rotateLeftAction, false);
			rotateRightButton = new JToolBarButton(albumExplorer.rotateRightAction);
			includeButton = new JToolBarButton(albumExplorer.includeSelectedAction);
			excludeButton = new JToolBarButton(albumExplorer.excludeSelectedAction);
			commentButton = new JToolBarButton(albumExplorer.commentAction);
			signInOutButton = new JToolBarButton(actions.signInAction);
			init();
		}
		
		public JComponent getLeftToolbar() {
			return leftToolbar;
		}
		
		public JComponent getRightToolbar() {
			return rightToolbar;
		}
		
		private void init() {
			leftToolbar = new JToolBar();
			leftToolbar.setFloatable(false);
			rightToolbar = new JToolBar();
			rightToolbar.setFloatable(false);
			Class cl = this.getClass();
			addButton.setIcon(IconRepository.getIcon("toolbar.add"));
			newFolderButton.setIcon(IconRepository.getIcon("toolbar.folder-new"));
			rotateLeftButton.setIcon(IconRepository.getIcon("toolbar.rotate-left"));
			// The segment positions give the two rotate buttons the client properties that mark
			// them as the first and last part of a single segmented control.
			rotateLeftButton.putClientProperty("JButton.segmentPosition", "first");
			rotateRightButton.setIcon(IconRepository.getIcon("toolbar.rotate-right"));
			rotateRightButton.putClientProperty("JButton.segmentPosition", "last");
			includeButton.setIcon(IconRepository.getIcon("toolbar.include"));
			excludeButton.setIcon(IconRepository.getIcon("toolbar.exclude"));
			commentButton.setIcon(IconRepository.getIcon("toolbar.edit"));
			// The slideshow icon is loaded from the classpath next to this class, unlike the
			// others, which come from IconRepository.
			ImageIcon slideShowIcon = new ImageIcon(cl.getResource("button_images/presentation.png"));
			slideShowToolButton.setIcon(slideShowIcon);

			leftToolbar.add(addButton);
			leftToolbar.add(newFolderButton);
			rightToolbar.add(rotateLeftButton);
			rightToolbar.add(rotateRightButton);
			rightToolbar.add(includeButton);
			rightToolbar.add(excludeButton);
			rightToolbar.add(commentButton);
			// Glue pushes the buttons added after it to the right end of the toolbar.
			rightToolbar.add(Box.createHorizontalGlue());
			// On Mac each toolbar gets a fixed 36-pixel height strut and a grey bottom rule.
			if (MileNix.isMac()) {
				leftToolbar.add(Box.createVerticalStrut(36));
				rightToolbar.add(Box.createVerticalStrut(36));
				Color c = new Color(165, 165, 165);
				leftToolbar.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, c));
				rightToolbar.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, c));
			}
			rightToolbar.add(slideShowToolButton);
			rightToolbar.add(signInOutButton);
			albumExplorer.addLeftToolbar(leftToolbar);
			albumExplorer.addRightToolbar(rightToolbar);
		}
		
		void setTexts() {
			actions.addAction.putValue("Name", Msg.getString("add"));
			actions.addAction.putValue("ShortDescription", Msg.getString("ui.addImagesTooltip"));
			actions.refreshAction.putValue("Name", Msg.getString("edit.update"));
			actions.slideShowAction.putValue("Name", Msg.getString("edit.runSlideshow"));
			// The slideshow button shows only its icon; the action's name is used by the menu
			// item.
			slideShowToolButton.setText("");
			slideShowToolButton.setToolTipText(Msg.getString("edit.runSlideshowToolTip"));
		}
		
	}
	
	/**
	 * Actions shared by the menus and toolbar. Several only forward to the explorer's actions of
	 * the same purpose.
	 */
	public class MileNixFrameActions {
		Action parentFolderAction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				albumExplorer.parentFolderAction.actionPerformed(e);
			}
		};
		Action addAction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				// The chooser is built once and reused. Its approve listener is added only at
				// creation, so selections are never handed over twice.
				if (addFileChooser == null) {
					addFileChooser = new JFileChooser();
					addFileChooser.setDialogTitle(Msg.getString("ui.addImagesTooltip"));
					addFileChooser.setDialogType(JFileChooser.CUSTOM_DIALOG);
					addFileChooser.setMultiSelectionEnabled(true);
					addFileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
					addFileChooser.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							if (e.getActionCommand().equals(JFileChooser.APPROVE_SELECTION)) {
								File[] selectedFiles = addFileChooser.getSelectedFiles();
								if (selectedFiles != null && selectedFiles.length > 0) {
									List files = Arrays.asList(selectedFiles);
									// Selected files and folders are passed to the explorer as one
									// list.
									albumExplorer.explorer.handleFileAdd(files);
								}
							}
						}
					});
				}
				addFileChooser.showDialog(MileNixFrame.this, Msg.getString("add"));
			}
		};
		
		Action refreshAction = new AbstractAction() {
			{
				putValue("AcceleratorKey", KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0));
			}
			public void actionPerformed(ActionEvent e) {
				albumExplorer.refreshAction.actionPerformed(e);
			}
		};
		Action slideShowAction = new AbstractAction() {
			{
				putValue("AcceleratorKey", KeyStroke.getKeyStroke(KeyEvent.VK_F11, 0));
			}
			public void actionPerformed(ActionEvent e) {
				albumExplorer.slideShowAction.actionPerformed(e);
			}
		};
		
		/**
		 * Make actions start disabled; directorySelected enables them once a usable directory is
		 * set.
		 */
		public Action makeAction = new AbstractAction() {
			{
				setEnabled(false);
			}
			public void actionPerformed(ActionEvent e) {
				doMakeAlbum(null);
			}
		};
		/**
		 * F9 appends changes (TRUE), Shift+F9 rebuilds everything (FALSE), and makeAction keeps
		 * the engine's current mode (null).
		 */
		Action makeChangesAction = new AbstractAction() {
			{
				setEnabled(false);
				putValue("AcceleratorKey", KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0));
			}
			public void actionPerformed(ActionEvent e) {
				doMakeAlbum(new Boolean(true));
			}
		};
		Action makeAllAction = new AbstractAction() {
			{
				// Sets the icon shown for this action.
				putValue("SmallIcon", icons.enginesIcon);
				setEnabled(false);
				putValue("AcceleratorKey", KeyStroke.getKeyStroke(KeyEvent.VK_F9, KeyEvent.SHIFT_MASK));
			}
			public void actionPerformed(ActionEvent e) {
				doMakeAlbum(new Boolean(false));
			}
		};
		Action viewAlbumAction = new AbstractAction() {
			{
				putValue("SmallIcon", icons.viewIcon);
				setEnabled(false);
				putValue("AcceleratorKey", KeyStroke.getKeyStroke(KeyEvent.VK_F12, 0));
			}
			public void actionPerformed(ActionEvent e) {
				try {
					// A relative output directory is resolved against the image directory. Images
					// in /p/img with output "album", index "index" and extension ".html" open
					// /p/img/album/index.html.
					File dir = new File(settingsWindow.getSameDirectory() ? settingsWindow.getDirectory() : settingsWindow.getOutputDirectory());
					if (!dir.isAbsolute())
						dir = new File(settingsWindow.getDirectory(), settingsWindow.getOutputDirectory());
					File indexFile = new File(dir, settingsWindow.indexPageName.getText() + settingsWindow.pageExtension.getText());
					BrowserLauncher.openLocal(indexFile);
				} catch(IOException ex) {
					System.err.println(ex);
					statusBar.setText(ex.getMessage());
				}
			}
		};
		
		public Action showAlbumSettingsWindow = new AbstractAction() {
			{
				putValue("AcceleratorKey", KeyStroke.getKeyStroke(KeyEvent.VK_F4, 0));
			}
			public void actionPerformed(ActionEvent e) {
				MileNixFrame.this.show(settingsWindow);
			}
		};
		Action showShareWindowAction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				MileNixFrame.this.show(shareWindow);
			}
		};
	
		Action showPublishWindowAction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				// Without accounts the kind is asked first; the dialog calls back without an event.
				if(e != null && !AccountManager.getInstance().hasAccounts()) {
					new JSelectAccountTypeDialog(MileNixFrame.this).setVisible(true);
					return;
				}
				File dir = engine.getInterpretedOutputDirectory();
				// A missing output directory needs explicit confirmation before publishing
				// continues.
				if(!dir.isDirectory()) {
					int answer = JOptionPane.showConfirmDialog(MileNixFrame.this, Msg.getString("publish.invalidOutputDirectoryError"), Msg.getString("publish.publishAlbumTitle"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE);
					if(answer != JOptionPane.OK_OPTION)
						return;
				}
				// A new wizard is created when none is showing or when Alt is held. Otherwise the
				// open wizard is brought forward.
				if (publishWizard == null || !publishWizard.isShowing() || (e != null && (e.getModifiers() & InputEvent.ALT_MASK) != 0)) {
					publishWizard = new JPublishWizard(MileNixFrame.this, engine);
					MileNixFrame.this.show(publishWizard);
				} else {
					publishWizard.toFront();
				}
			}
		};
		public Action signInAction = new AbstractAction(Msg.getString("ui.signIn")) {
			public void actionPerformed(ActionEvent e) {
				SignInManager.getInstance(MileNixFrame.this).showDialog();
			}
		};
		public Action signOutAction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				SignInManager.getInstance().doSignOut();
				// After signing out, the toolbar button switches back to the sign-in action.
				frameToolbars.signInOutButton.setAction(signInAction);
			}
		};
		Action showPreferencesWindowAction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				MileNixFrame.this.show(preferencesWindow);
			}
		};
		/**
		 * Starts disabled and opens the settings window at the skin settings tab.
		 */
		Action skinSettingsAction = new AbstractAction() {
			{
				setEnabled(false);
			}
			public void actionPerformed(ActionEvent e) {
				settingsWindow.buttonBarPane.setSelectedComponent(settingsWindow.skinSettingsPanel);
				MileNixFrame.this.show(settingsWindow);
			}
		};
		Action showConsoleWindowAction = new AbstractAction() {
			{
				putValue("AcceleratorKey", KeyStroke.getKeyStroke(KeyEvent.VK_F7, 0));
			}
			public void actionPerformed(ActionEvent e) {
				// Only makes the console visible; its title and stream were set up in init().
				console.setVisible(true);
			}
		};
	}
}
