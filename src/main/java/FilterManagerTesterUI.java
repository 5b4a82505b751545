import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGImageEncoder;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

import net.milenix.filterManager.DisplayMode;
import net.milenix.filterManager.FilterList;
import net.milenix.filterManager.FilterManager;
import net.milenix.filterManager.FilterManagerFriend;
import net.milenix.filterManager.MileNixImageFilter;
import net.milenix.filterManager.PipelineManager;
import net.milenix.filters.BlurFilterPlugin;
import net.milenix.filters.ColorAdjustmentFilterPlugin;
import net.milenix.filters.CroppingFilterPlugin;
import net.milenix.filters.FlipFilterPlugin;
import net.milenix.filters.GammaFilterPlugin;
import net.milenix.filters.GrayScaleFilterPlugin;
import net.milenix.filters.InvertFilterPlugin;
import net.milenix.filters.PixelateFilterPlugin;
import net.milenix.filters.RedEyeFilterPlugin;
import net.milenix.filters.ResizableObject;
import net.milenix.filters.RotationFilterPlugin;
import net.milenix.filters.SepiaFilterPlugin;
import net.milenix.filters.SharpenFilterPlugin;
import net.milenix.filters.components.FileChooserSettings;

import se.dradedex.component.ControlPanel;
import se.dradedex.util.SafeXMLDecoder;

/**
 * Main class that displays the application. Displays the current Image on the
 * GUI, and creates a FilterManager and PipelineManager class, to which it
 * passes itself as FilterManagerFriend.
 * <P>
 * Checks for changes to the settings in the GUI, and saves changes to the
 * settings file
 * 
 * @see FilterManager
 * @see PipelineManager
 * @see FilterManagerFriend
 * 
 */
public class FilterManagerTesterUI extends JFrame implements ActionListener,
		FilterManagerFriend, WindowListener {
	private static final long serialVersionUID = 1147648760050272935L;
	Vector<Class> filters;
	MileNixImageFilter currentFilter;
	File currentImageFile = new File("images/gamlaStan.jpg");

	/*
	 * Graphical User Interface Elements: Buttons and Menu
	 */
	Map<JButton, Class> filterButtons;
	FilterManager filterManager;
	PipelineManager pipelineManager;
	ControlPanel buttons;
	JPanel leftPanel;
	JPanel rightPanel;
	JLabel imageArea;
	javax.swing.ImageIcon icon;
	ImageIcon imageIcon;
	BufferedImage bi;
	JMenuBar menuBar;
	JMenu fileMenu;
	JMenuItem open;
	JMenuItem saveFilters;
	JMenuItem saveImage;
	JMenuItem exit;
	JMenu editMenu;
	JMenuItem undo;
	JMenuItem redo;
	JMenu modeMenu;
	JMenu aboutMenu;
	JMenuItem about;
	JRadioButtonMenuItem defaultMode;
	JRadioButtonMenuItem advancedMode;

	/*
	 * Status Variable: selected mode
	 */
	DisplayMode mode;

	/**
	 * Constructs a FilterManagerTesterUI (and subsequently the application).
	 * Creates the GUI size, the filter manager and pipeline manager parts, the
	 * buttons for the default mode, loads in the default image of the "images"
	 * folder.
	 * 
	 * @param pathToImage
	 *            Path to the image to be displayed when first starting the
	 *            program
	 */
	public FilterManagerTesterUI(String pathToImage) {
		File image = new File(pathToImage);
		if (image.canRead() && image.isFile()) {
			String ending = image.getName().substring(
					image.getName().lastIndexOf(".") + 1);
			if (ending.equals("jpg") || ending.equals("jpeg")
					|| ending.equals("gif") || ending.equals("png")
					|| ending.equals("bmp")) {
				currentImageFile = image;
			}
		}

		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
		}

		// Create a list of filters to be displayed in the filter buttons.
		filters = new Vector<Class>();
		filters.add(CroppingFilterPlugin.class);
		filters.add(RotationFilterPlugin.class);
		filters.add(FlipFilterPlugin.class);
		filters.add(ColorAdjustmentFilterPlugin.class);
		filters.add(RedEyeFilterPlugin.class);
		filters.add(BlurFilterPlugin.class);
		filters.add(SharpenFilterPlugin.class);
		filters.add(SepiaFilterPlugin.class);
		filters.add(InvertFilterPlugin.class);
		filters.add(GrayScaleFilterPlugin.class);
		filters.add(PixelateFilterPlugin.class);
		filters.add(GammaFilterPlugin.class);
		/*
		 * After creating the FilterManager an image is set so that the
		 * FilterManager can be used.
		 */
		filterManager = new FilterManager(this);
		pipelineManager = new PipelineManager(filterManager, this, filters);
		bi = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
		filterManager.setImage(bi, null);

		loadSettings();
		initGUI();

		switchImage(currentImageFile);

		this.pack();
		this.setExtendedState(MAXIMIZED_BOTH);
	}

	/**
	 * Loads the selected display mode from the settings file. If an error
	 * occurs, the default mode will be selected.
	 * <P>
	 * Uses the file "settings.txt". The mode is saved in the format
	 * <tt>DisplayMode=a</tt> where <tt>a</tt> is an int representing the
	 * selected mode.
	 * <P>
	 * Possible modes:
	 * <UL>
	 * <LI><tt>0</tt> is the default mode (corresponds to {@link DisplayMode#DEFAULT_MODE})</LI>
	 * <LI><tt>1</tt> is the advanced mode (corresponds to {@link DisplayMode#ADVANCED_MODE})</LI>
	 * </UL>
	 */
	protected void loadSettings() {
		try { // Try to read in the file "settings.txt"

			File settingsFile = new File("settings.txt");
			BufferedReader reader = new BufferedReader(new FileReader(
					settingsFile));

			try { // Try to read in the value of the DisplayMode
				String settings = reader.readLine();
				mode = DisplayMode.DEFAULT_MODE;
				if (settings != null && settings.startsWith("DisplayMode=")) {
					if (settings.substring(12, 13).equals("1")) {
						mode = DisplayMode.ADVANCED_MODE;
					} else {
						mode = DisplayMode.DEFAULT_MODE;
					}
				}
				reader.close();
			} catch (IOException e) { // Reading in the DisplayMode threw an
										// error
				mode = DisplayMode.DEFAULT_MODE;
			}
		} catch (FileNotFoundException e) { // Reading in the file threw an
											// error
			mode = DisplayMode.DEFAULT_MODE;
		}
	}

	/**
	 * Creates the small icon buttons for the filter selection in the default
	 * mode. Adds these buttons to the ControlPanel buttons.
	 */
	protected void initGUI() {

		setTitle("Pipeline Based Image Editing Demo Application");
		getContentPane().setLayout(new BorderLayout());
		setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		addWindowListener(this);
		initiateMenu();

		// Create the area with filter buttons in the default mode
		buttons = new ControlPanel();
		boolean buttonInNewLine = true;
		filterButtons = new HashMap<JButton, Class>();
		for (int index = 0; index < filters.size(); index++) {
			try {
				MileNixImageFilter imageFilter = (MileNixImageFilter) filters.get(
						index).newInstance();
				JButton button = new JButton(imageFilter.getShortName(),
						imageFilter.getIcon());
				button.setPreferredSize(new Dimension(100, 30));
				button.addActionListener(this);
				filterButtons.put(button, filters.get(index));
				// Put two buttons in one line of the button field
				buttons.add((buttonInNewLine) ? "br" : "", button);
				buttonInNewLine = !buttonInNewLine;
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}

		imageIcon = new ImageIcon(bi);
		imageArea = new JLabel(imageIcon);
		imageArea.setBackground(Color.WHITE);
		getContentPane().setBackground(Color.WHITE);
		getContentPane().add(imageArea, BorderLayout.CENTER);

		leftPanel = new JPanel(new BorderLayout());
		leftPanel.setPreferredSize(new Dimension(230, 600));
		getContentPane().add(leftPanel, BorderLayout.WEST);
		rightPanel = new JPanel(new BorderLayout());
		buildGUI();
	}

	/**
	 * Adds a MenuBar to the Application, adding:
	 * <ul>
	 * <li>1. File:</li>
	 * <ul>
	 * <li>a. Open</li>
	 * <li>b. Save Changes</li>
	 * <li>c. Save Image As ...</li>
	 * <li>d. Exit</li>
	 * </ul>
	 * <li>2. Edit:</li>
	 * <ul>
	 * <li>a. Undo</li>
	 * <li>b. Redo</li>
	 * </ul>
	 * <li>3. Mode:</li>
	 * <ul>
	 * <li>a. Default Mode</li>
	 * <li>b. Advanced Mode</li>
	 * </ul>
	 * <li>4. ?:</li>
	 * <ul>
	 * <li>a. About</li>
	 * </ul>
	 * </ul>
	 */
	protected void initiateMenu() {
		menuBar = new JMenuBar();
		setJMenuBar(menuBar);

		// Create the File Menu
		fileMenu = new JMenu("File");
		menuBar.add(fileMenu);

		// Add the Open Menu
		open = new JMenuItem("Open");
		open.setAccelerator(KeyStroke.getKeyStroke("control O"));
		open.addActionListener(this);
		fileMenu.add(open);

		// Add the Save Changes Menu
		saveFilters = new JMenuItem("Save Changes");
		saveFilters.setAccelerator(KeyStroke.getKeyStroke("control S"));
		saveFilters.addActionListener(this);
		fileMenu.add(saveFilters);

		// Add the Save Image Menu
		saveImage = new JMenuItem("Save Image As ..");
		saveImage.setAccelerator(KeyStroke.getKeyStroke("control shift S"));
		saveImage.addActionListener(this);
		fileMenu.add(saveImage);

		// Add the Exit Menu
		exit = new JMenuItem("Exit");
		exit.setAccelerator(KeyStroke.getKeyStroke("control Q"));
		exit.addActionListener(this);
		fileMenu.add(exit);

		// Create the Edit Menu
		editMenu = new JMenu("Edit");

		// Add the Undo Menu
		undo = new JMenuItem("Undo");
		undo.setAccelerator(KeyStroke.getKeyStroke("control Z"));
		undo.addActionListener(this);
		editMenu.add(undo);

		// Add the Redo Menu
		redo = new JMenuItem("Redo");
		redo.setAccelerator(KeyStroke.getKeyStroke("control Y"));
		redo.addActionListener(this);
		editMenu.add(redo);

		menuBar.add(editMenu);

		// Create the Mode Menu
		modeMenu = new JMenu("Mode");
		menuBar.add(modeMenu);

		// Add the Radio Buttons to the Mode Menu
		ButtonGroup modes = new ButtonGroup();

		// Default Mode Radio Button
		defaultMode = new JRadioButtonMenuItem("Default Mode", true);
		defaultMode.setAccelerator(KeyStroke.getKeyStroke("control D"));
		defaultMode.addActionListener(this);
		modes.add(defaultMode);
		modeMenu.add(defaultMode);

		// Advanced Mode Radio Button
		advancedMode = new JRadioButtonMenuItem("Advanced Mode");
		advancedMode.setAccelerator(KeyStroke.getKeyStroke("control A"));
		advancedMode.addActionListener(this);
		modes.add(advancedMode);
		modeMenu.add(advancedMode);

		// Create the About Menu
		aboutMenu = new JMenu("?");

		// Add an About Menu Item
		about = new JMenuItem("About");
		about.addActionListener(this);
		aboutMenu.add(about);
		about.setAccelerator(KeyStroke.getKeyStroke("F1"));
		menuBar.add(aboutMenu);
	}

	/**
	 * Redraws the GUI according to the current settings. If mode is {@link DisplayMode#ADVANCED_MODE} adds
	 * the PipelineManager controls and the current filter controls. If the
	 * mode is {@link DisplayMode#DEFAULT_MODE} adds the buttons area and the
	 * current filter controls.
	 */
	protected void buildGUI() {
		checkButtons();
		if (mode == DisplayMode.ADVANCED_MODE) {
			pipelineManager.updateFilterList();
			editMenu.setEnabled(false);
			advancedMode.setSelected(true);
			leftPanel.removeAll();
			leftPanel.add(pipelineManager.getPipelineManagerControls(),
					BorderLayout.CENTER);
		} else {
			editMenu.setEnabled(true);
			defaultMode.setSelected(true);
			getContentPane().remove(rightPanel);
			leftPanel.removeAll();
			leftPanel.add(buttons, BorderLayout.CENTER);
		}
		if (currentFilter != null) {
			showFilterMenu(currentFilter);
		} else {
			getContentPane().remove(rightPanel);
		}
		validate();
	}

	/**
	 * Checks whether the Undo/Redo Functions are available for the current
	 * image and sets the enabled-state of the Buttons accordingly.
	 */
	protected void checkButtons() {
		undo.setEnabled(filterManager.isUndoPossible());
		redo.setEnabled(filterManager.isRedoPossible());
	}

	/**
	 * Tries to load the image specified and the filters associated with this
	 * image. If loading fails or a filter file for the image does not exist,
	 * only the original image will be displayed.
	 * <p>
	 * Saves the changes to the current image before switching
	 * 
	 * @param newImage
	 *            The new image for the editor, and the background for the
	 *            filtering options
	 */
	protected void switchImage(File newImage) {
		File lastImageFile = currentImageFile;
		// The first image has no changes yet; its saved filters are read below.
		if (icon != null)
			saveChanges(true);

		currentImageFile = newImage;
		try {
			icon = new ImageIcon(currentImageFile.toURI().toURL());
			bi = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(),
					BufferedImage.TYPE_INT_RGB);
			bi.getGraphics().drawImage(icon.getImage(), 0, 0, null);

			FilterList filterList = null;
			/*
			 * Try to open and read the file: [filename].xmlfilters This is a XML
			 * file which uses the XMLDecoder to interpret the data in the file
			 * as a FilterList.
			 */
			try {
				XMLDecoder decoder = new SafeXMLDecoder(new BufferedInputStream(
						new FileInputStream(currentImageFile + ".xmlfilters")), FilterList.class,
						MileNixImageFilter.class, ResizableObject.class);
				Object result;
				try {
					result = decoder.readObject();
				} finally {
					decoder.close();
				}
				filterList = (FilterList) result;
				if (filterList.getVersionNumber() < 2) {
					filterList.update();
				}
			} catch (FileNotFoundException e) {
				// If this filter list does not exist
			} catch (Exception e) {
				e.printStackTrace();
			}
			imageIcon.setImage(filterManager.setImage(bi, filterList));
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("Image " + currentImageFile.getPath()
					+ " could not be loaded");
			currentImageFile = lastImageFile; // Resets filename to last active
												// image
		}
		showDefaultMenu();
	}

	/**
	 * Saves the changes to the current image. If showConfirmDialog is true,
	 * a dialog will be displayed asking the user whether to save the changes.
	 * 
	 * <P>
	 * The changes are written to a file in the format [filename].[extension].xmlfilters
	 * <P>
	 * Writes out the FilterList retrieved from the FilterManager using the
	 * XMLEncoder to store the list as XML.
	 * 
	 * @see FilterList
	 * @param showConfirmDialog
	 *            Determines whether the user will be asked whether changes
	 *            should be saved
	 */
	protected void saveChanges(boolean showConfirmDialog) {
		FilterList filterList = filterManager.getFilterList();
		filterList.disposeAll();
		if ((filterList.getFilters().size() > 0)
				|| ((filterList.getFilters().size() == 0) && (new File(
						currentImageFile + ".xmlfilters").exists()))) {
			int dialogAnswer = JOptionPane.CANCEL_OPTION;
			if(showConfirmDialog){
				dialogAnswer = JOptionPane.showOptionDialog(
					null,
					"Do you want to save the changes made to "
							+ currentImageFile.getName() + "?", "Save Changes?",
					JOptionPane.YES_NO_OPTION, JOptionPane.PLAIN_MESSAGE,
					null, new Object[] { "Save", "Do Not Save" }, "Save");
			}
			if (dialogAnswer == JOptionPane.YES_OPTION || !showConfirmDialog) {
				if (filterList.getFilters().size() > 0) {
					try {
						XMLEncoder encoder = new XMLEncoder(
								new BufferedOutputStream(new FileOutputStream(
										currentImageFile + ".xmlfilters")));
						encoder.writeObject(filterList);
						encoder.close();
					} catch (Exception ex) {
						System.out.println("XML Error");
						ex.printStackTrace();
					}
				} else {
					File file = new File(currentImageFile + ".xmlfilters");
					if (file.exists()) {
						boolean result = file.delete();
						if (!result) {
							// IOException instantiated just to get the stack
							new IOException("File " + currentImageFile
									+ ".xmlfilters is blocked and could not be"
									+ " deleted").printStackTrace();
						}
					}
				}
			}
		}
	}

	/**
	 * Returns the given image unchanged; no scaling is applied.
	 * 
	 * @param bi
	 *            A BufferedImage to be displayed
	 * 
	 * @return The same image
	 */
	public BufferedImage scaleImage(BufferedImage bi) {
		return bi;
	}

	/**
	 * Allows the user to save a copy of the current image..
	 * <P>
	 * A new CheckFileChooser is created, allowing the user to choose an
	 * appropriate save file.
	 * 
	 * @param bi
	 *            A BufferedImage to be saved whichever contains the current
	 *            editing results
	 * 
	 * @see CheckFileChooser
	 * 
	 */
	public void saveCopy(BufferedImage bi) {
		try {
			CheckFileChooser fc = new CheckFileChooser(currentImageFile);
			int fileValue = fc.showSaveDialog(this);
			if (fileValue == JFileChooser.APPROVE_OPTION) {
				FileOutputStream fos = new FileOutputStream(fc.getSelectedFile());
				try {
					JPEGImageEncoder jpeg = JPEGCodec.createJPEGEncoder(fos);
					jpeg.encode(bi);
				} finally {
					fos.close();
				}
				if (fc.originalFileWasSelected()) {
					this.bi = bi;
					filterManager.setImage(bi, null);
					new File(currentImageFile + ".xmlfilters").delete();
					showDefaultMenu();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Set the current image to be displayed. Is required by the
	 * FilterManagerFriend interface to let the FilterManager set images from
	 * different locations.
	 * 
	 * @param bi
	 *            The current image to be displayed
	 */
	public void setImage(BufferedImage bi) {
		imageIcon.setImage(bi);
		repaint();
	}

	/**
	 * Returns the Component which displays the image. The image is displayed in
	 * an JLabel.
	 * 
	 * @return The JLabel displaying the current image
	 */
	public JComponent getImageComponent() {
		return imageArea;
	}

	/**
	 * Returns the coordinates of a MouseEvent which occurred in the imageArea,
	 * relative to the centered image.
	 * 
	 * @return The coordinates of the MouseEvent relative to the image
	 */
	public Point getImageCoordinates(MouseEvent e) {
		Dimension areaSize = imageArea.getSize();
		return new Point(e.getX()
				- (int) (areaSize.getWidth() - imageIcon.getIconWidth()) / 2, e
				.getY()
				- (int) (areaSize.getHeight() - imageIcon.getIconHeight()) / 2);
	}

	/**
	 * Removes the controls of the specified MileNixImageFilter from the side
	 * panels. Also removes the listeners from the imageArea.
	 * 
	 * @param filter
	 *            The filter which shall be removed
	 */
	public void removeFilterMenu(MileNixImageFilter filter) {
		if (filter != null && filter.getControls() != null) {
			getContentPane().remove(filter.getControls());
			if (mode == DisplayMode.DEFAULT_MODE) {
				leftPanel.remove(filter.getControls());
			} else if (mode == DisplayMode.ADVANCED_MODE) {
				rightPanel.remove(filter.getControls());
			}
		}
		imageArea.removeMouseListener(filter);
		imageArea.removeMouseMotionListener(filter);
		imageArea.removeMouseWheelListener(filter);
		imageArea.removeKeyListener(filter);
	}

	/**
	 * Displays the control panel of the selected MileNixImageFilter in a side
	 * panel. Also adds various EventListeners to the imageArea.
	 * 
	 * @param filter
	 *            The filter which shall be displayed
	 */
	public void showFilterMenu(MileNixImageFilter filter) {
		imageArea.removeMouseListener(currentFilter);
		imageArea.removeMouseMotionListener(currentFilter);
		imageArea.removeMouseWheelListener(currentFilter);
		imageArea.removeKeyListener(currentFilter);
		currentFilter = filter;
		imageArea.addMouseListener(filter);
		imageArea.addMouseMotionListener(filter);
		imageArea.addMouseWheelListener(filter);
		imageArea.addKeyListener(filter);
		JPanel filterControls = filter.getControls();
		if (filterControls != null) {
			if (mode == DisplayMode.DEFAULT_MODE) {
				leftPanel.removeAll();
				leftPanel.add(filterControls, BorderLayout.CENTER);
			} else if (mode == DisplayMode.ADVANCED_MODE) {
				rightPanel.removeAll();
				rightPanel.add(filterControls, BorderLayout.CENTER);
				getContentPane().add(rightPanel, BorderLayout.EAST);
			}
			filterControls.setVisible(true);
		} else if (mode == DisplayMode.DEFAULT_MODE) {
			leftPanel.removeAll();
		}
		if (mode == DisplayMode.DEFAULT_MODE) {
			leftPanel.add(filterManager.getFilterManagerControls(),
					BorderLayout.SOUTH);
		}
		validate();
	}

	/**
	 * Displays the original menu with the filter selection Buttons. Removes the
	 * FilterManager controls and the control of the currently active filter.
	 */
	public void showDefaultMenu() {
		leftPanel.remove(filterManager.getFilterManagerControls());
		removeFilterMenu(currentFilter);
		currentFilter = null;
		buildGUI();
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == exit) { // Checks for Exit by user
			saveChanges(true);
			saveSettings();
			System.exit(0);
		} else if (e.getSource() == open) { // Checks for Open by user
			JFileChooser fileChooser = new JFileChooser();
			fileChooser.setName("Open Image");
			fileChooser.setSelectedFile(currentImageFile);
			fileChooser.removeChoosableFileFilter(fileChooser
					.getAcceptAllFileFilter());
			FileChooserSettings filter = new FileChooserSettings();
			filter.addExtension("jpg");
			filter.addExtension("gif");
			filter.addExtension("png");
			filter.addExtension("jpeg");
			filter.setDescription("Normal Pictures (*.jpg, *.gif, *.png)");
			fileChooser.setFileFilter(filter);
			int returnVal = fileChooser.showOpenDialog(this);
			if (returnVal == JFileChooser.APPROVE_OPTION) {
				switchImage(fileChooser.getSelectedFile());
			}
			repaint();
		} else if (e.getSource() == undo) { // Checks for Undo by user
			imageIcon.setImage(filterManager.undo());
			checkButtons();
			pipelineManager.updateFilterList();
			repaint();
		} else if (e.getSource() == redo) { // Checks for Redo by user
			imageIcon.setImage(filterManager.redo());
			checkButtons();
			pipelineManager.updateFilterList();
			repaint();
		} else if (e.getSource() == saveImage) { // Checks for Save Image by user
			saveCopy((BufferedImage) imageIcon.getImage());
		} else if (e.getSource() == saveFilters) { // Checks for Save Filters by
													// user
			saveChanges(false);
			filterManager.getFilterList();
			imageIcon.setImage(filterManager.setImage(bi, filterManager.getFilterList()));
		} else if (e.getSource() == defaultMode) { // Checks for Default Mode by
													// user
			mode = DisplayMode.DEFAULT_MODE;
			showDefaultMenu();
			repaint();
		} else if (e.getSource() == advancedMode) { // Checks for Advanced Mode
													// by user
			mode = DisplayMode.ADVANCED_MODE;
			buildGUI();
			pipelineManager.setActiveFilter(currentFilter);
			repaint();
		} else if (e.getSource() == about) { // Checks for About button by user
			JPanel aboutPanel = new ControlPanel();

			JLabel nameLabel = new JLabel(
					"Pipeline Based Image Editing Demo Application");
			nameLabel.setFont(nameLabel.getFont().deriveFont(Font.BOLD));
			aboutPanel.add(nameLabel);

			JLabel descriptionLabel = new JLabel(
					"<html>This is an application to demonstrate the possibilities <br>"
							+ "of a pipeline based image editing sofware. <br>"
							+ "It is part of the bachelor thesis by Alex Sample.<br><br>"
							+ "The arrow icon was designed by FamFamFam <br>"
							+ "(<a href=\"www.famfamfam.com/lab/icons/\">www.famfamfam.com</a>)."
							+ "</html>");
			aboutPanel.add("p", descriptionLabel);
			JOptionPane aboutPane = new JOptionPane(aboutPanel,
					JOptionPane.INFORMATION_MESSAGE, -1);
			aboutPane.createDialog("About").setVisible(true);
		} else if (filterButtons.containsKey(e.getSource())) { // Checks for a
																// filter button
																// by user
			try {
				MileNixImageFilter newFilter = (MileNixImageFilter) (filterButtons
						.get(e.getSource())).newInstance();
				filterManager.addFilter(newFilter);
				showFilterMenu(newFilter);
			} catch (InstantiationException e1) {
				e1.printStackTrace();
			} catch (IllegalAccessException e1) {
				e1.printStackTrace();
			}
		}
	}

	public void windowActivated(WindowEvent e) {
	}

	public void windowClosed(WindowEvent e) {
	}

	/**
	 * {@inheritDoc}
	 * <P>
	 * Checks for changes to the image before closing.
	 * @see java.awt.event.WindowListener#windowClosing(java.awt.event.WindowEvent)
	 */
	public void windowClosing(WindowEvent e) {
		saveChanges(true);
		saveSettings();
	}

	/**
	 * Save the selected display mode to the file "settings.txt".
	 * 
	 * @see FilterManagerTesterUI#loadSettings()
	 */
	protected void saveSettings() {
		try {
			File tempFile = new File("settings.txt");
			FileWriter writer = new FileWriter(tempFile);
			String output = "";
			if (mode == DisplayMode.DEFAULT_MODE) {
				output += "DisplayMode=0;";
			} else {
				output += "DisplayMode=1;";
			}
			writer.write(output, 0, output.length());
			writer.close();
		} catch (IOException e) {
		}
	}

	public void windowDeactivated(WindowEvent e) {
	}

	public void windowDeiconified(WindowEvent e) {
	}

	public void windowIconified(WindowEvent e) {
	}

	public void windowOpened(WindowEvent e) {
	}

}
