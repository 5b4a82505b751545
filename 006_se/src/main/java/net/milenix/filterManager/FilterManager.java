package net.milenix.filterManager;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import se.dradedex.milenix.Msg;

/**
 * The filterManager performs the following tasks
 *   - upon startup, it builds its buttons and listens for pushes
 *   - it accepts a filter, hands it the image to work on and
 *     provides the filter's controls
 *   - when a button is pushed, it applies, previews, saves or
 *     describes the current filter
 *   - it collects the return value of the filter and returns
 *     the value to MileNix
 */
public class FilterManager implements ActionListener
{
	FilterManagerFriend friend;
	FilterStack filterStack;
	MileNixImageFilterInterface newFilter;
	/**
	 * bi is a private copy of the original. biOut is the current rendered result. prescaleCache
	 * holds the image after the active prescale filters, before scaling. postscaleCache holds the
	 * scaled image before postscale-only filters.
	 */
	BufferedImage bi;
	BufferedImage biOut;
	BufferedImage prescaleCache;
	BufferedImage postscaleCache;
	ImageIcon icon;
	JPanel panel;
	JButton apply, cancel, preview, save, info, reset;
	JPanel buttonPanel;
	JFrame previewWindow;
	JFrame infoWindow;
	JLabel imageLabel;
	JLabel textLabel;
	
	/**
	 * A new Filter Manager is passed a friend that lets it access the nuts
	 * and bolts of MileNix such as scaling images, closing windows, etc.
	 * The Filter Manager shields its internal implementation from MileNix
	 * by using the Friend for all MileNix-specific tasks.
	 * @param friend - A class that implements the methods of the FilterManagerFriend interface
	 */ 
	public FilterManager(FilterManagerFriend friend)
	{
		this.friend = friend;
		panel = new JPanel();
		// Created hidden once and reused for every preview.
		previewWindow = new JFrame();
		panel.setLayout(new BorderLayout());
		apply = new JButton(Msg.getString("filters.filterManager.apply"));
		cancel = new JButton(Msg.getString("filters.filterManager.cancel"));
		preview = new JButton(Msg.getString("filters.filterManager.preview"));
		save = new JButton(Msg.getString("filters.filterManager.saveAs"));
		info = new JButton(Msg.getString("filters.filterManager.info"));
		reset = new JButton(Msg.getString("filters.filterManager.reset"));
		buttonPanel = new JPanel();
		// Five columns, filled left to right in the order the buttons are added below.
		buttonPanel.setLayout(new GridLayout(1,5));
		apply.addActionListener(this);
		cancel.addActionListener(this);
		preview.addActionListener(this);
		save.addActionListener(this);
		info.addActionListener(this);
		reset.addActionListener(this);
		buttonPanel.add(info);
		buttonPanel.add(save);
		buttonPanel.add(preview);
		buttonPanel.add(cancel);
		buttonPanel.add(apply);
		
		icon = new ImageIcon();
		imageLabel = new JLabel(icon);
		
		JButton closePreview = new JButton("Close");
		closePreview.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					previewWindow.setVisible(false);
				}
			});
		
		previewWindow.getContentPane().setLayout(new BorderLayout());
		previewWindow.getContentPane().add(imageLabel, BorderLayout.CENTER);
		previewWindow.getContentPane().add(closePreview, BorderLayout.SOUTH);
		
		infoWindow = new JFrame();
		textLabel = new JLabel();
		JButton closeInfo = new JButton("Close");
		closeInfo.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					infoWindow.setVisible(false);
				}
			});
		
		infoWindow.getContentPane().setLayout(new BorderLayout());
		infoWindow.getContentPane().add(textLabel, BorderLayout.CENTER);
		infoWindow.getContentPane().add(closeInfo, BorderLayout.SOUTH);
	}
	
	/**
	 * Sets the image being filtered within the Filter Manager.
	 * 
	 * @param file - This file is not used within the Filter Manager.
	 * @param bi - the BufferedImage that this instance of the 
	 *             Filter Manager is working on
	 */
	public BufferedImage setImage(File file, BufferedImage bi, FilterStack filterStack)
	{
		// With no stack, the output is just the scaled original.
		if (filterStack == null)
			this.filterStack = new FilterStack();
		else
			this.filterStack = filterStack;
		// Filters work on copies, so the caller's image is never altered. renderImage also fills
		// both caches.
		this.bi = cloneBufferedImage(bi);
		biOut = renderImage(this.bi);
		return biOut;
	}
	
	/**
	 * Prepares a new filter to be applied on top of the current filterStack.
	 * A prescale filter gets the cached prescale image if the stack holds
	 * postscale filters; otherwise the filter gets the current output image.
	 * 
	 * @param filter - A class that implements the MileNixImageFilterInterface interface
	 */ 
	public void addFilter (MileNixImageFilterInterface filter)
	{
		// A filter with neither flag is ignored, and the previous newFilter stays current.
		if ( !filter.isPrescale() && !filter.isPostscale() ) return;
		this.newFilter = filter;
		newFilter.init();
		newFilter.setFilterManager(this);
		BufferedImage filterInputImage;
		// With postscale-only filters in the stack, a prescale filter edits the unscaled
		// prescaleCache. The "*" on the preview button marks that the live view is not the final
		// result.
		if (newFilter.isPrescale() && filterStackHasPostscaleFilters() )
		{
			filterInputImage = prescaleCache;
			preview.setText(Msg.getString("filters.filterManager.preview") + "*");

		}
		else
		{
			filterInputImage = biOut;
			preview.setText(Msg.getString("filters.filterManager.preview"));
		}
		newFilter.setImage(filterInputImage);
	}
	
	/**
	 * Sets the image displayed to the user
	 * @param bi
	 */
	public void setGUIImage(BufferedImage bi)
	{
		friend.setImage(bi);
	}
	
	/**
	 * Renders the total filterstack stored in the FilterMananager
	 * on a copy of the given image.
	 * 
	 * @return The rendered image
	 */
	public BufferedImage renderImage(BufferedImage bi)
	{
		// The order is fixed: prescale, scale, postscale. Each stage refreshes its cache.
		BufferedImage biOutClone = cloneBufferedImage(bi);
		biOutClone = applyPrescaleFilters(biOutClone);
		biOutClone = scaleImage(biOutClone);
		biOutClone = applyPostscaleFilters(biOutClone);
		return biOutClone;
	}
	
	/**
	 * Applies all the prescale filters in the filterStack.
	 * @param bi - biOutClone is sent in via bi
	 * @return
	 */
	public BufferedImage applyPrescaleFilters(BufferedImage bi)
	{
		BufferedImage biOutClone = cloneBufferedImage(bi);
		// Only filters below position are active. Those at or above it are undone but kept for
		// redo.
		for (int i = 0; i < filterStack.getPosition(); i++)
		{
			MileNixImageFilterInterface filter = (MileNixImageFilterInterface)
				filterStack.getFilterList().get(i);
			// A filter flagged both ways counts as prescale here and is skipped in the postscale
			// pass, so it runs once.
			if (filter.isPrescale())
				biOutClone = filter.renderImage(cloneBufferedImage(biOutClone));
		}
		// Later prescale filters, added through apply, redo or preview, start from this image.
		prescaleCache = cloneBufferedImage(biOutClone);
		return biOutClone;
	}
	
	/**
	 * Scales the input bufferedImage using the scale method
	 * in the friend object and caches the result.
	 * 
	 * @param bi -
	 * @return
	 */
	protected BufferedImage scaleImage(BufferedImage bi)
	{
		BufferedImage out = friend.scaleImage(bi);
		postscaleCache = cloneBufferedImage(out);
		return out;
	}
	/**
	 * Applies the postscale-only filters in the filterStack.
	 * 
	 * @param bi - the image after the Prescale filters have
	 *             been applied and the image has been scaled.
	 * @return
	 */
	public BufferedImage applyPostscaleFilters(BufferedImage bi)
	{
		BufferedImage biOutClone = cloneBufferedImage(bi);
		// Refreshed with the scaled input, so undoing a postscale-only filter can reapply the rest
		// from it.
		postscaleCache = cloneBufferedImage(cloneBufferedImage(biOutClone));
		for (int i = 0; i < filterStack.getPosition(); i++)
		{
			MileNixImageFilterInterface filter = (MileNixImageFilterInterface)
				filterStack.getFilterList().get(i);
			if (filter.isPostscale() && !filter.isPrescale())
				biOutClone = filter.renderImage(cloneBufferedImage(biOutClone));
		}
		return biOutClone;
	}
	
	protected boolean filterStackHasPostscaleFilters()
	{
		for (int i = 0; i < filterStack.getPosition(); i++)
		{
			MileNixImageFilterInterface filter = (MileNixImageFilterInterface)
				filterStack.getFilterList().get(i);
			if (filter.isPostscale() && !filter.isPrescale())
				return true;
		}
		return false;
	}
	
	/**
	 * Determines if an undo is possible.
	 * @return
	 */
	public boolean isUndoPossible()
	{
		if (filterStack.getPosition() > 0)
			return true;
		else
			return false;
	}
	
	/**
	 * Undoes.
	 * @return
	 */
	public BufferedImage undo()
	{
		if (filterStack.getPosition() > 0)
		{
			// Position drops first, so the undone filter is excluded from the re-render below.
			filterStack.setPosition(filterStack.getPosition() - 1);
			MileNixImageFilterInterface undoneFilter = (MileNixImageFilterInterface)
				filterStack.getFilterList().get(filterStack.getPosition());
			if (undoneFilter.isPrescale())
			{
				// A prescale result cannot be peeled off, so the whole chain reruns from the
				// original.
				biOut = applyPrescaleFilters(bi);
				biOut = scaleImage(biOut);
				biOut = applyPostscaleFilters(biOut);				
			}
			else if (undoneFilter.isPostscale() && !undoneFilter.isPrescale())
			{
				biOut = applyPostscaleFilters(postscaleCache);
			}			
		}
		return biOut;
	}
	
	/**
	 * Determines whether a redo is possible.
	 * 
	 * @return - true if filters exist beyond the current position
	 */
	public boolean isRedoPossible()
	{
		// Example: 3 filters at position 1 allow two redos.
		if (filterStack.getFilterList().size() > filterStack.getPosition())
			return true;
		else
			return false;
	}
	
	/**
	 * Redoes the previously undone filter. Redo is only possible when the
	 * Position is less than the length of the filterList of the filterStack.
	 * @return BufferedImage biOut
	 */
	public BufferedImage redo()
	{
		if (filterStack.getFilterList().size() > filterStack.getPosition())
		{
			filterStack.setPosition(filterStack.getPosition() + 1);
			MileNixImageFilterInterface redoneFilter = (MileNixImageFilterInterface)
				filterStack.getFilterList().get(filterStack.getPosition() - 1);
			if (redoneFilter.isPrescale())
			{
				// Only the redone filter runs on prescaleCache, which already holds the earlier
				// prescale filters. Then the image is scaled and all active postscale filters are
				// reapplied.
				biOut = redoneFilter.renderImage(cloneBufferedImage(prescaleCache));
				prescaleCache = cloneBufferedImage(biOut);
				biOut = scaleImage(biOut);
				biOut = applyPostscaleFilters(biOut);				
			}
			else if (redoneFilter.isPostscale() && !redoneFilter.isPrescale())
			{
				biOut = applyPostscaleFilters(postscaleCache);
			}			
		}
		return biOut;
	}
	
	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource() == apply)
		{
			// If the filter that is added is not at the end of the filterlist, it will cause
			// the filters that follow the new filter to be discarded
			if (filterStack.getFilterList().size() > filterStack.getPosition())
			{
				int stackSize = filterStack.getFilterList().size();
				for (int i = filterStack.getPosition(); i < stackSize; i++)
				{
					filterStack.getFilterList().remove(filterStack.getPosition());						
				}
			}
			filterStack.getFilterList().add(newFilter);
			// Moving past the new filter makes it active, so undo can remove it.
			filterStack.setPosition(filterStack.getPosition() + 1);
			if (newFilter.isPrescale())
			{
				// prescaleCache must still match the stack as it stood when addFilter ran.
				biOut = newFilter.renderImage(cloneBufferedImage(prescaleCache));
				prescaleCache = cloneBufferedImage(biOut);
				biOut = scaleImage(biOut);
				biOut = applyPostscaleFilters(biOut);				
			}
			// A postscale-only filter is applied to *biOut* rather than to the cached
			// postscale image
			else if (newFilter.isPostscale() && !newFilter.isPrescale())
				biOut = newFilter.renderImage(cloneBufferedImage(biOut));
			friend.filterMenuClosed(biOut, true);
		}
		else if (e.getSource() == cancel)
		{
			// Cancel leaves the stack untouched, because apply is the only place newFilter is
			// added.
			friend.filterMenuClosed(biOut, false);
		}
		else if (e.getSource() == preview)
		{
			// Preview adds nothing to the stack and shows its result only in the preview window.
			// postscaleCache is restored after the postscale pass.
			BufferedImage previewImage = cloneBufferedImage(bi);
			if (newFilter.isPrescale())
			{
				previewImage = newFilter.renderImage(cloneBufferedImage(prescaleCache));
				previewImage = friend.scaleImage(previewImage);
				BufferedImage savedPostscaleCache = postscaleCache;
				previewImage = applyPostscaleFilters(previewImage);
				postscaleCache = savedPostscaleCache;
			}
			// Postscale-only filter
			else if (newFilter.isPostscale() && !newFilter.isPrescale())
				previewImage = newFilter.renderImage(cloneBufferedImage(biOut));
			else
				previewImage = biOut;
				
			icon.setImage(previewImage);
			previewWindow.setTitle("Preview Page");
			previewWindow.pack();
			previewWindow.repaint();
			previewWindow.setVisible(true);
		}
		else if (e.getSource() == save)
		{
			if (newFilter.isPrescale())
			{
				// Saves the unscaled prescale result with the new filter, without scaling or
				// postscale filters.
				friend.saveCopy(newFilter.renderImage(cloneBufferedImage(prescaleCache)));			
			}
			else if (newFilter.isPostscale() && !newFilter.isPrescale())
			{
				friend.saveCopy(prescaleCache);		
				
			}
		}
		else if (e.getSource() == info)
		{
			// The leading html tag makes JLabel render the markup.
			String text = "<html><i>" + Msg.getString("filters.filterManager.name") + "</i>: " + newFilter.getName() + "<br><br>";
			text += "<i>" + Msg.getString("filters.filterManager.author") + "</i>: " + newFilter.getAuthor() + "<br><br>";
			text += "<i>" + Msg.getString("filters.filterManager.version") + "</i>: " + newFilter.getVersion() + "<br><br>";
			text += "<i>" + Msg.getString("filters.filterManager.description") + "</i>: " + newFilter.getDescription() + "<br><br>";
			
			// getHelp and getOther must not return null. An empty or single-space value hides the
			// section.
			if (!newFilter.getHelp().equals("") && !newFilter.getHelp().equals(" "))
				text += "<i>" + Msg.getString("filters.filterManager.help") + "</i> " + newFilter.getHelp() + "<br><br>";
				
			if (!newFilter.getOther().equals("") && !newFilter.getOther().equals(" "))
				text += "<i>" + Msg.getString("filters.filterManager.other") + "</i> " + newFilter.getOther() + "<br><br>";
			
			text += "</html>";
		
			textLabel.setText(text);

			infoWindow.setTitle(newFilter.getName() + " - Info Page");
			infoWindow.pack();
			infoWindow.setVisible(true);	
		}
	}
	
	public JComponent getImageComponen()
	{
		return friend.getImageComponent();
	}
	
	public Point getImageCoordinates(MouseEvent e)
	{
		return friend.getImageCoordinates(e);
	}
	
	public JPanel getFilterControls()
	{
		return newFilter.getControls();
	}
	
	public JPanel getFilterManagerControls()
	{
		return buttonPanel;
	}
	
	public FilterStack getFilterStack()
	{
		return filterStack;
	}
	
	public void setFilterStack(FilterStack fs)
	{
		filterStack = fs;
	}

	/**
	 * Sets the cursor of the image component
	 * @param cursor
	 */
	public void setCursor(Cursor cursor)
	{
		friend.getImageComponent().setCursor(cursor);
	}
	
	/**
	 * Returns the current cursor
	 * @return 
	 */
	public Cursor getCursor()
	{
		return friend.getImageComponent().getCursor();
	}
	
	public static BufferedImage cloneBufferedImage(BufferedImage bi)
	{
		// The source must have a standard image type, because the constructor rejects TYPE_CUSTOM.
		// getData copies the raster, so the clone shares no pixels with the source.
		BufferedImage biOut = new BufferedImage(bi.getWidth(), 
				bi.getHeight(), bi.getType());
		biOut.setData(bi.getData());
		return biOut;
	}
}
