/*
 * Wraps a BufferedImage together with its source file, a processing stage number and the AlbumBean
 * engine. Scaling, filtering and saving are delegated to the engine or FileFilters, and every
 * operation except saving returns a new AlbumImage. This lets calls chain, for example
 * scaleToCloseup().applyFilters().saveJPEG(dir).
 */
package se.dradedex.milenix;

import com.sun.image.codec.jpeg.ImageFormatException;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import se.dradedex.util.FileFilters;
import se.dradedex.util.RotationSupport;
import se.dradedex.util.Scope;

/**
 * Image class.
 * Provides an object oriented API to mileNix. Image operations
 * return a new AlbumImage instead of modifying this one.
 */
public class AlbumImage {

final BufferedImage im;
final File file;
final int stage;
final AlbumBean engine;

public AlbumImage(BufferedImage image, AlbumBean engine) {
	this.file = null;
	this.im = image;
	this.engine = engine;
	this.stage = 1;
}

public AlbumImage(File imageFile, AlbumBean engine)
		throws ImageFormatException, IOException {
	this.file = imageFile;
	BufferedImage bi = FileFilters.loadImage(imageFile, engine);
	this.engine = engine;
	this.stage = 1;
	// Only images wider than they are tall go through RotationSupport.adjustOrientation. Other
	// images are kept as loaded.
	if (bi.getWidth() > bi.getHeight())
		im = RotationSupport.adjustOrientation(bi, imageFile);
	else
		im = bi;
}

protected AlbumImage(File file, BufferedImage im, int stage, AlbumBean engine) {
	this.file = file;
	this.im = im;
	this.stage = stage;
	this.engine = engine;
}

protected static BufferedImage cloneImage(BufferedImage im) {
	// The copy is TYPE_INT_RGB, so it has no alpha channel. A filter works on this copy and never
	// on this object's pixels.
	BufferedImage bi = new BufferedImage(im.getWidth(), im.getHeight(), BufferedImage.TYPE_INT_RGB);
	Graphics2D g = bi.createGraphics();
	g.drawImage(im, 0, 0, null);
	g.dispose();
	return bi;
}

public AlbumImage scaleToFit(Dimension dim) {
	return new AlbumImage(file, engine.scaleToFit(im, dim, engine.getScalingMethod()), stage, engine);
}

protected AlbumImage scaleToFit(Dimension dim, int stage) {
	// Stage 2, which scaleToCloseup uses, switches to "ScaleSmooth" when highQualityThumbs is set.
	// Thumbnails at stage 4 always use the engine's scaling method.
	String scaleMethod = stage == 2 && engine.highQualityThumbs ?
			"ScaleSmooth" : engine.getScalingMethod();
	return new AlbumImage(file, engine.scaleToFit(im, dim, scaleMethod), stage, engine);
}

public AlbumImage scaleToThumbnail() {
	return scaleToFit(engine.thumbDim, 4);
}

public AlbumImage scaleToCloseup() {
	return scaleToFit(engine.imageDim, 2);
}

public AlbumImage applyFilter(JAFilter filter, Map vars) {
	AlbumImage image;
	// Locking on the filter lets one filter instance process only one image at a time.
	synchronized (filter) {
		image = new AlbumImage(file, filter.filter(cloneImage(im), vars), stage, engine);
	}
	return image;
}

public AlbumImage applyFilter(JAFilter filter) {
	Map vars = file != null ? (Map) engine.fileVariables.get(file) : null;
	if(vars == null)
		vars = new HashMap();
	return applyFilter(filter, vars);
}

public AlbumImage applyFilters(int stage) {
	// The per-file variables come from the engine, keyed by source file. An image with no file, or
	// a file with no entry, gets an empty Scope.
	Scope vars = file != null ? (Scope) engine.fileVariables.get(file) : null;
	if(vars == null)
		vars = new Scope();
	return new AlbumImage(file, engine.processFilters(im, vars, stage), stage, engine);
}

public AlbumImage applyFilters() {
	return applyFilters(stage);
}

public Image getImage() {
	return im;
}

public AlbumImage saveJPEG(File output, int qualityPercent)
		throws ImageFormatException, IOException {
	// A directory target is filled in with the source file's name. This needs an image loaded from
	// a file, since file is null otherwise.
	if(output.isDirectory())
		output = new File(output, file.getName());
	FileFilters.saveJPEG(im, output, engine, qualityPercent);
	return this;
}

public AlbumImage saveJPEG(File output)
		throws IOException, ImageFormatException {
	return saveJPEG(output, engine.getQualityPercent());
}

}

// eof
