package net.milenix.filters;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.image.RasterFormatException;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

import se.dradedex.milenix.Msg;

/**
 * <h2>PixelateFilterPlugin</h2>
 * Given a {@link ExtendedSlider} value, this filter plugin changes the pixels
 * per axis that are used to represent a single pixel.
 */
public class PixelateFilterPlugin extends BasicFilter {

	private static final long serialVersionUID = 6592860195353596506L;

	/**
	 * The default size of 3 is pushed into the slider by init(), overriding the slider's own
	 * default.
	 */
	protected int pixelSize = 3;
	
	/** the graphical user interface container */
	protected PixelateControl pixelateControl;
	
	/**
	 * Constructs a <code>pixelateFilter</code> offering the slider
	 * to set the individual pixel size to represent (square) pixels with more pixels.
	 */
	public PixelateFilterPlugin() {
		name = Msg.get(this, "filters.pixelate.name");
		shortName = Msg.get(this, "filters.pixelate.shortName");
	    icon = new ImageIcon(this.getClass().getResource("res/pixelate.png"));
		author = "Alex Sample";
		version = "1.0";
		description = Msg.get(this, "filters.pixelate.description");
		help = "";
		other = "";
		prescale = false;
		postscale = true;
		
		pixelateControl = new PixelateControl(this);
	}
  
	/**
	 * Returns the panel with the user controls.
	 * @return	the panel with the controls
	 */
	public JPanel getControls() {
		return pixelateControl;
	}

	/**
	 * Pixelates the image using the current pixel size
	 */
	public BufferedImage renderImage(BufferedImage bi) {
		return pixelateImage(bi, pixelSize);
	}

	/**
	 * Creates a pixelated copy of the image: every block of 
	 * <code>pixelSize</code> x <code>pixelSize</code> pixels is filled with its average color.
	 * @param bi				the source image
	 * @param pixelSize			the edge length of a block, 0 is treated as 1
	 * @return					the pixelated image
	 */
	public BufferedImage pixelateImage(BufferedImage bi, int pixelSize) {
		// A size of 0 would divide by zero below. Negative sizes are not handled here.
		if(pixelSize == 0) pixelSize = 1;
		
		int width = bi.getWidth();
		int height = bi.getHeight();
		BufferedImage out = new BufferedImage(width, height,
				bi.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : bi.getType());
		
		// This rounds up so that partial blocks at the edges are covered. For example, width 10
		// with size 3 gives 3 full blocks plus one block 1 pixel wide.
		int rasterWidth = width/pixelSize; if(width%pixelSize > 0) rasterWidth++;
		int rasterHeight = height/pixelSize; if(height%pixelSize > 0) rasterHeight++;
		for(int x = 0; x < rasterWidth; x++) {
			for(int y = 0; y < rasterHeight; y++) {
				int a = 0, r = 0, g = 0, b = 0;
				// the blocks in the last column/row may be smaller
				int nextX = Math.min(pixelSize, width - x*pixelSize);
				// For the last block in that example, x = 3 gives min(3, 10 - 9) = 1.
				int nextY = Math.min(pixelSize, height - y*pixelSize);
				for(int i = x*pixelSize; i < x*pixelSize + nextX; i++) {
					for(int j = y*pixelSize; j < y*pixelSize + nextY; j++) {
						int p = 0;
						try {
							// If reading fails, p stays 0 and that pixel counts as transparent
							// black in the average.
							p = bi.getRGB(i, j);
						} catch (RasterFormatException e) {;}
						// Alpha uses >>> because alpha occupies the sign bit, and a signed shift
						// would turn it negative.
						a += (p & 0xff000000) >>> 24;
						r += (p & 0x00ff0000) >> 16;
						g += (p & 0x0000ff00) >> 8;
						b += p & 0x000000ff;
					}
				}
				// find the average color, the next # is for the amount of pixels
				a /= nextX * nextY;
				r /= nextX * nextY;
				g /= nextX * nextY;
				b /= nextX * nextY;
				// set the averaged color to all pixels in this block
				int p = ((a & 0xFF) << 24) | ((r & 0xFF) << 16) | ((g & 0xFF) << 8) | (b & 0xFF);
				for(int i = x*pixelSize; i < x*pixelSize + nextX; i++) {
					for(int j = y*pixelSize; j < y*pixelSize + nextY; j++) {
						try {
							out.setRGB(i, j, p);
						} catch (RasterFormatException e) {;}
					}
				}
			}
		}
		return out;
	}

	/**
	 * Paints the panel through the superclass.
	 */
	public void paint(Graphics g) {
		super.paint(g);
	}

	/**
	 * @return the pixelSize
	 */
	public int getPixelSize() {
		return pixelSize;
	}

	/**
	 * @param pixelSize the pixelSize to set
	 */
	public void setPixelSize(int pixelSize) {
		this.pixelSize = pixelSize;
	}

	/**
	 * Initializes the filter and sets the slider to the current pixel size.
	 */
	public void init() {
		super.init();
		pixelateControl.getPixelSizeSlider().setValue(pixelSize);
	}
}
