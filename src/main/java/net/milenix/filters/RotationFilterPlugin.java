/*
 * Rotates an image about its centre and draws the interactive preview for doing so. The angle
 * comes from RotationControl, from arrow keys, or from a mouse drag around the image centre; a
 * drag keeps its starting value in angle, renders angleOut as that value plus the swept angle, and
 * commits it on release. renderImage produces one of three outputs chosen by resizeOption:
 * cropped, the original size, or the rotated bounding box. getModifiedSize repeats the same sizing
 * arithmetic without pixels, and state changes are pushed into rotationControl so its widgets
 * match.
 */
package net.milenix.filters;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

import net.milenix.filterManager.FilterManager;

import se.dradedex.milenix.ModifiesSize;
import se.dradedex.milenix.Msg;

/**
 * Draws rotation filter preview and renders filtered image itself
 */

@SuppressWarnings("ucd")
public class RotationFilterPlugin extends BasicFilter implements ModifiesSize {

	private static final long serialVersionUID = 3126311644370597656L;
	protected RotationControl rotationControl;

	/**
	 * Background colour for every output pixel that the rotated image does not cover.
	 */
	protected Color color = new Color(255, 255, 255);
	protected double angle = 0; // angle set by the user; kept while dragging so
								// the change can be measured relative to it
	protected double angleOut = 0; // normalized angle used for rendering
	/**
	 * Cleared on mouse press and set again on release; when true, the renders made outside a drag
	 * request bicubic interpolation.
	 */
	protected boolean antialias = true;
	/**
	 * True between mouse press and release; renderImage then draws onto the fixed
	 * orientation-sized canvas, and paint draws the drag lines.
	 */
	protected boolean user_rotating = false;
	protected boolean showGrid = true;
	/**
	 * Output size captured at mouse press; the drag canvas and the centre used for angle
	 * measurement come from it, so they stay fixed during the drag.
	 */
	protected int orientationWidth, orientationHeight;
	protected int startX, startY;
	protected int currentX, currentY;

	public static final int RESIZE_CROPPING = 0;
	public static final int RESIZE_KEEP_SIZE = 1;
	public static final int RESIZE_ENLARGE = 2;
	protected int resizeOption = RESIZE_CROPPING;

	protected int initalPanelWidth = 400;
	protected int initalPanelHeight = 400;

	// guidelines
	protected final int guidelinesVertical = 16;
	protected final int guidelinesHorizontal = 16;

	public RotationFilterPlugin() {
		name = Msg.get(this, "filters.rotation.name");
		shortName = Msg.get(this, "filters.rotation.shortName");
		icon = new ImageIcon(getClass().getResource("res/rotate.png"));
		author = "Alex Sample";
		version = "1.0";
		description = Msg.get(this, "filters.rotation.description");
		help = "";
		other = "";
		prescale = true;
		postscale = false;
		rotationControl = new RotationControl(this);
	}

	public JPanel getControls() {
		return rotationControl;
	}

	/*
	 * In cropping mode the largest upright rectangle that fits inside the
	 * rotated image is calculated, so that the empty corners created by the
	 * rotation are cut away.
	 * 
	 * angleOut has to be normalized first, because the calculation of the
	 * triangle sides to crop depends on its range.
	 */

	public BufferedImage renderImage(BufferedImage bi) {
		angleOut = checkAngle(angleOut);
		int w = bi.getWidth(), h = bi.getHeight();

		// Size of the rotated image's bounding box: for 400 x 300 at 30°, newW = 300*0.5 +
		// 400*0.866 = 496 and newH = 300*0.866 + 400*0.5 = 459.
		double segment1Width = Math.abs(h * Math.sin(Math.toRadians(angleOut))), segment2Width = Math.abs(w
				* Math.cos(Math.toRadians(angleOut))), segment1Height = Math.abs(h
				* Math.cos(Math.toRadians(angleOut))), segment2Height = Math.abs(w
				* Math.sin(Math.toRadians(angleOut)));

		final int newW = (int) (segment1Width + segment2Width);
		final int newH = (int) (segment1Height + segment2Height);

		BufferedImage out;
		if (resizeOption == RESIZE_CROPPING) {

			// calculating all important sides from given information
			int smallerSide = 0, largerSide = 0;
			if (w < h) {
				smallerSide = bi.getWidth();
				largerSide = bi.getHeight();
			} else {
				smallerSide = bi.getHeight();
				largerSide = bi.getWidth();
			}
			// angleA folds |angleOut| into [0, 90]: below 91 the integer term is 0 and angleA
			// equals it; from 91 up it becomes 180 minus it, so 120° gives 60°. angleB is the
			// diagonal's angle against the shorter side, so the crop's width and height below keep
			// the image's aspect ratio.
			double absAngle_out = Math.abs(angleOut), angleA = Math.toRadians(absAngle_out
					- ((int) (absAngle_out - 1) / 90 * 2 * (absAngle_out - 90))), angleB = Math.atan((double) largerSide
					/ smallerSide), angleC = angleB - angleA, diagonal = smallerSide / Math.cos(angleC);

			double unroundedWidth = 0, unroundedHeight = 0;
			// For 400 x 300 at 30°: angleB = atan(4/3) ≈ 53.13°, angleC ≈ 23.13°, and diagonal ≈
			// 300 / 0.9197 ≈ 326.2, giving 260 x 195 after truncation; at 0° the diagonal is 500
			// and the crop is the full 400 x 300.
			if (w < h) {
				unroundedWidth = diagonal * Math.cos(angleB);
				unroundedHeight = diagonal * Math.sin(angleB);
			} else {
				unroundedWidth = diagonal * Math.sin(angleB);
				unroundedHeight = diagonal * Math.cos(angleB);

			}

			int cuttingWidth = (int) unroundedWidth;
			int cuttingHeight = (int) unroundedHeight;

			int positionX = (int) (orientationWidth * 0.5 - unroundedWidth / 2.0);
			int positionY = (int) (orientationHeight * 0.5 - unroundedHeight / 2.0);

			// During a drag the image is drawn rotated on the frozen canvas without the
			// interpolation hint, and the crop is only outlined, centred by positionX and
			// positionY.
			if (user_rotating) {
				out = new BufferedImage(orientationWidth, orientationHeight, BufferedImage.TYPE_INT_RGB);
				Graphics2D g = out.createGraphics();
				g.setColor(color);
				g.fillRect(0, 0, orientationWidth, orientationHeight);
				// The fill comes before the rotation so it covers the whole canvas; rotating about
				// the canvas centre and drawing the image centred turns it about its own middle.
				g.rotate(Math.toRadians(angleOut), orientationWidth / 2, orientationHeight / 2);
				g.drawImage(bi, (orientationWidth - w) / 2, (orientationHeight - h) / 2, null);
				g.dispose();
				// crop rect
				Graphics g2 = out.getGraphics();
				g2.setColor(Color.DARK_GRAY);
				g2.drawRect(positionX, positionY, cuttingWidth, cuttingHeight);
				g2.fillOval(newW - (int) segment1Width, newH - (int) segment1Height, 3, 3);
				g2.dispose();
			} else {
				// The canvas itself has the crop size, so drawing the centred, rotated image into
				// it clips everything outside the crop.
				out = new BufferedImage(cuttingWidth, cuttingHeight, BufferedImage.TYPE_INT_RGB);
				Graphics2D g = out.createGraphics();
				if (antialias)
					g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
				g.setColor(color);
				g.fillRect(0, 0, cuttingWidth, cuttingHeight);
				g.rotate(Math.toRadians(angleOut), cuttingWidth / 2, cuttingHeight / 2);
				g.drawImage(bi, (cuttingWidth - w) / 2, (cuttingHeight - h) / 2, null);
				g.dispose();
			}

		} else if (resizeOption == RESIZE_KEEP_SIZE) {
			// The output stays w x h, so the rotation pivots on the image's own centre; corners
			// falling outside are clipped, and uncovered areas show the background colour.
			out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = out.createGraphics();
			if (antialias)
				g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
			g.setColor(color);
			g.fillRect(0, 0, w, h);
			g.rotate(Math.toRadians(angleOut), w / 2, h / 2);
			g.drawImage(bi, 0, 0, null);
			g.dispose();

		} else {
			if (user_rotating) {
				out = new BufferedImage(orientationWidth, orientationHeight, BufferedImage.TYPE_INT_RGB);
				Graphics2D g = out.createGraphics();
				g.setColor(color);
				g.fillRect(0, 0, orientationWidth, orientationHeight);
				g.rotate(Math.toRadians(angleOut), orientationWidth / 2, orientationHeight / 2);
				g.drawImage(bi, (orientationWidth - w) / 2, (orientationHeight - h) / 2, null);
				g.dispose();
			} else {
				// The canvas is the bounding box computed above, so the whole rotated image fits
				// inside it.
				out = new BufferedImage(newW, newH, BufferedImage.TYPE_INT_RGB);
				Graphics2D g = out.createGraphics();
				if (antialias)
					g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
				g.setColor(color);
				g.fillRect(0, 0, newW, newH);
				g.rotate(Math.toRadians(angleOut), (newW) / 2, (newH) / 2);
				g.drawImage(bi, (newW - w) / 2, (newH - h) / 2, null);
				g.dispose();
			}
		}
		return out;
	}

	/**
	 * Draws 16 grey lines per axis at i * size / 16 (every 25 pixels on a 400-pixel side) and,
	 * while dragging, lines from the start and current points to the image centre.
	 */
	public void paint(Graphics g) {
		// guidelines
		if (showGrid) {
			g.setColor(new Color(200, 200, 200, 150));
			for (int i = 0; i < guidelinesHorizontal; i++)
				g.drawLine(i * outputImage.getWidth() / guidelinesHorizontal, 0, i * outputImage.getWidth()
						/ guidelinesHorizontal, outputImage.getHeight());
			for (int i = 0; i < guidelinesVertical; i++)
				g.drawLine(0, i * outputImage.getHeight() / guidelinesVertical, outputImage.getWidth(), i
						* outputImage.getHeight() / guidelinesVertical);
		}

		if (user_rotating) {
			g.setColor(new Color(64, 64, 64, 255));
			g.drawLine(startX, startY, outputImage.getWidth() / 2, outputImage.getHeight() / 2);
			g.drawLine(currentX, currentY, outputImage.getWidth() / 2, outputImage.getHeight() / 2);
		}
	}

	public void setColor(Color color) {
		this.color = color;
	}

	/**
	 * Sets both the base and the rendered angle, so a later drag or arrow key starts from the
	 * typed value.
	 */
	public void adjustAngle(double angle) {
		this.angle = angle;
		this.angleOut = checkAngle(this.angle);
		renderPreview();
	}

	public void setResizeOption(int resizeOption) {
		this.resizeOption = resizeOption;
	}

	public void setShowGrid(boolean showGrid) {
		this.showGrid = showGrid;
	}

	public void mouseEntered(MouseEvent me) {
		filterManager.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
	}

	public void mouseExited(MouseEvent me) {
		filterManager.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	}

	/**
	 * The pointer position is converted into image coordinates by rebuilding the event around the
	 * converted point.
	 */
	public void mousePressed(MouseEvent e) {
		Point p = filterManager.getImageCoordinates(e);
		MouseEvent ie = new MouseEvent((Component) e.getSource(), e.getID(), e.getWhen(), e.getModifiers(),
				(int) p.getX(), (int) p.getY(), e.getClickCount(), e.isPopupTrigger(), e.getButton());

		antialias = false;
		user_rotating = true;
		orientationWidth = outputImage.getWidth();
		orientationHeight = outputImage.getHeight();

		startX = ie.getX();
		startY = ie.getY();

		// A start point on a centre coordinate moves one pixel, so neither offset from the centre
		// is zero; this keeps the slope in calculateAngle finite and the start vector's length
		// non-zero.
		if (startX - outputImage.getWidth() / 2 == 0)
			startX++;
		if (startY - outputImage.getHeight() / 2 == 0)
			startY++;

		currentX = ie.getX();
		currentY = ie.getY();
		renderPreview();
	}

	public void mouseReleased(MouseEvent e) {
		Point p = filterManager.getImageCoordinates(e);
		MouseEvent ie = new MouseEvent((Component) e.getSource(), e.getID(), e.getWhen(), e.getModifiers(),
				(int) p.getX(), (int) p.getY(), e.getClickCount(), e.isPopupTrigger(), e.getButton());

		// Re-enabled before the last render, so the committed result is drawn with bicubic
		// interpolation.
		antialias = true;
		user_rotating = false;

		currentX = ie.getX();
		currentY = ie.getY();

		calculateAngle();
		// Commits the swept angle as the new base angle for the next drag or key press.
		angle = angleOut;

		renderPreview();
	}

	public void mouseDragged(MouseEvent e) {
		Point p = filterManager.getImageCoordinates(e);
		MouseEvent ie = new MouseEvent((Component) e.getSource(), e.getID(), e.getWhen(), e.getModifiers(),
				(int) p.getX(), (int) p.getY(), e.getClickCount(), e.isPopupTrigger(), e.getButton());

		currentX = ie.getX();
		currentY = ie.getY();
		calculateAngle();

		renderPreview();

	}

	/**
	 * Maps any angle into [-180, 180), e.g. 270 to -90 and -270 to 90.
	 */
	protected double checkAngle(double angle) {
		angle = (((angle % 360) + 360 + 180) % 360) - 180;
		return angle;
	}

	/**
	 * angleChanged is the unsigned angle between the centre-to-start and centre-to-current
	 * vectors, taken from acos of their normalised dot product clamped against rounding;
	 * angleChanged2 is the signed angle from the slope-difference formula, whose atan spans only
	 * (-90°, 90°). Example: centre (200,200), start (300,200), current (200,300) nudged to
	 * (201,300): about 89.4° unsigned, and slopes 0 and 100 give +89.4°, so the angle grows, which
	 * Graphics2D draws as clockwise on screen.
	 */
	protected void calculateAngle() {
		if (currentX - outputImage.getWidth() / 2 == 0)
			currentX++;

		if (currentY - outputImage.getHeight() / 2 == 0)
			currentY++;

		int x1 = startX - orientationWidth / 2;
		int y1 = startY - orientationHeight / 2;
		int x2 = currentX - orientationWidth / 2;
		int y2 = currentY - orientationHeight / 2;

		double angleChanged = Math.toDegrees(Math.acos(Math.min(1.0, Math.max(-1.0, (x1 * x2 + y1 * y2)
				/ (Math.sqrt(x1 * x1 + y1 * y1) * Math.sqrt(x2 * x2 + y2 * y2))))));

		double m1 = (double) (startY - orientationHeight / 2) / (startX - orientationWidth / 2);
		double m2 = (double) (currentY - orientationHeight / 2) / (currentX - orientationWidth / 2);
		double angleChanged2 = Math.toDegrees(Math.atan((m2 - m1) / (1 + m2 * m1)));

		// The slope formula's sign is right only for sweeps under 90°; beyond 90° it is reversed,
		// so the test flips there.
		if (((angleChanged2 < 0 && angleChanged < 90) || (angleChanged2 > 0 && angleChanged > 90)))
			angleChanged = -angleChanged;

		// Only angleOut changes; angle keeps the drag's starting value until release, and the
		// control just displays the result.
		angleOut = checkAngle(angle + angleChanged);
		rotationControl.setAngle(angleOut);
	}

	/**
	 * Arrow keys step the base angle by 1° without normalising it; only angleOut and the displayed
	 * value are normalised. Keys 1, 2 and 3 select keep size, cropping and enlarge, an order that
	 * differs from the combo box.
	 */
	public void keyPressed(KeyEvent e) {
		if (e.getKeyCode() == KeyEvent.VK_KP_LEFT || e.getKeyCode() == KeyEvent.VK_LEFT) {
			angle -= 1;
			rotationControl.setAngle(angle);
			angleOut = checkAngle(angle);
			renderPreview();
		} else if (e.getKeyCode() == KeyEvent.VK_KP_RIGHT || e.getKeyCode() == KeyEvent.VK_RIGHT) {
			angle += 1;
			rotationControl.setAngle(angle);
			angleOut = checkAngle(angle);
			renderPreview();
		} else if (e.getKeyCode() == KeyEvent.VK_1 || e.getKeyCode() == KeyEvent.VK_NUMPAD1) {
			resizeOption = RESIZE_KEEP_SIZE;
			rotationControl.setResizeOption(resizeOption);
			renderPreview();
		} else if (e.getKeyCode() == KeyEvent.VK_2 || e.getKeyCode() == KeyEvent.VK_NUMPAD2) {
			resizeOption = RESIZE_CROPPING;
			rotationControl.setResizeOption(resizeOption);
			renderPreview();
		} else if (e.getKeyCode() == KeyEvent.VK_3 || e.getKeyCode() == KeyEvent.VK_NUMPAD3) {
			resizeOption = RESIZE_ENLARGE;
			rotationControl.setResizeOption(resizeOption);
			renderPreview();
		}
	}

	public void setImage(BufferedImage bi) {
		inputImage = FilterManager.cloneBufferedImage(bi);
		this.width = bi.getWidth();
		this.height = bi.getHeight();
		renderPreview();
	}

	public Color getColor() {
		return color;
	}

	public double getAngle() {
		return angle;
	}

	public boolean isShowGrid() {
		return showGrid;
	}

	public int getResizeOption() {
		return resizeOption;
	}

	/**
	 * Resets angleOut to the stored angle and pushes every setting into the control, whose setters
	 * do not call back into this plugin.
	 */
	public void init() {
		super.init();
		angleOut = angle;
		rotationControl.setAngle(angle);
		rotationControl.setColor(color);
		rotationControl.setResizeOption(resizeOption);
		rotationControl.setShowGrid(showGrid);
	}

	/**
	 * Returns the size that renderImage produces outside a drag: the crop size, dim itself in
	 * keep-size mode, or the bounding box; it also normalises the angleOut field.
	 */
	public Dimension getModifiedSize(Dimension dim, Map exif) {

		angleOut = checkAngle(angleOut);
		int w = dim.width, h = dim.height;
		double segment1Width = Math.abs(h * Math.sin(Math.toRadians(angleOut))), segment2Width = Math.abs(w
				* Math.cos(Math.toRadians(angleOut))), segment1Height = Math.abs(h
				* Math.cos(Math.toRadians(angleOut))), segment2Height = Math.abs(w
				* Math.sin(Math.toRadians(angleOut)));

		final int newW = (int) (segment1Width + segment2Width);
		final int newH = (int) (segment1Height + segment2Height);

		if (resizeOption == RESIZE_CROPPING) {

			int smallerSide = 0;
			if (dim.width < dim.height) {
				smallerSide = dim.width;
			} else {
				smallerSide = dim.height;
			}
			// Math.max(w, h) takes the place of largerSide in renderImage, so both give the same
			// crop for the same size and angle.
			double absAngle_out = Math.abs(angleOut), angleA = Math.toRadians(absAngle_out
					- ((int) (absAngle_out - 1) / 90 * 2 * (absAngle_out - 90))), angleB = Math.atan((double) Math.max(w, h) / smallerSide), angleC = angleB
					- angleA, diagonal = smallerSide / Math.cos(angleC);

			int cuttingWidth = (int) (diagonal * (w < h ? Math.cos(angleB) : Math.sin(angleB)));
			int cuttingHeight = (int) (diagonal * (w < h ? Math.sin(angleB) : Math.cos(angleB)));

			return new Dimension(cuttingWidth, cuttingHeight);

		} else if (resizeOption == RESIZE_KEEP_SIZE) {
			return dim;
		} else {
			return new Dimension(newW, newH);
		}
	}

	/**
	 * Sets only the base angle; angleOut, which rendering uses, is derived from it again by init
	 * or the arrow keys.
	 */
	public void setAngle(double angle) {
		this.angle = angle;
	}
}
