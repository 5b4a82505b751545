package se.dradedex.util;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageOutputStream;

import se.dradedex.milenix.AlbumBean;
import se.dradedex.milenix.Config;

/**
 * Decides which files the engine treats as images and which are shown with a type icon, and
 * loads and saves images.
 */
public class FileFilters {
    private static final List<String> IMAGES = Arrays.asList(new String[] {
        "jpg", "jpeg", "png", "gif", "bmp", "wbmp", "tif", "tiff" });
    private static final List<String> VIDEO = Arrays.asList(new String[] {
        "avi", "mov", "mpg", "mpeg", "mp4", "m4v", "wmv", "asf", "flv", "3gp" });
    private static final List<String> AUDIO = Arrays.asList(new String[] {
        "mp3", "wma", "ogg", "aac", "m4a", "mid", "aif", "aiff" });
    private static final List<String> DOCUMENTS = Arrays.asList(new String[] {
        "pdf", "doc", "xls", "ppt", "txt", "rtf", "zip", "swf" });

    private static String ext(File f) {
        return IO.extensionOf(f.getName()).toLowerCase();
    }

    /**
     * Returns true for image files the engine can decode and scale.
     */
    public static boolean isFileSupported(File f) {
        return !f.isDirectory() && IMAGES.contains(ext(f));
    }

    /**
     * Returns true for folders and for files that are shown with a type icon instead of their
     * content (movies, sound and documents).
     */
    public static boolean hasIcon(File f) {
        String e = ext(f);
        return f.isDirectory() || VIDEO.contains(e) || AUDIO.contains(e) || DOCUMENTS.contains(e);
    }

    /**
     * Returns "Folder", "Image file", "Media file" (movies and sound) or "Other file".
     */
    public static String getFileCategory(File f) {
        String e = ext(f);
        if (f.isDirectory())
            return "Folder";
        else if (IMAGES.contains(e))
            return "Image file";
        else if (VIDEO.contains(e) || AUDIO.contains(e))
            return "Media file";
        else
            return "Other file";
    }

    /**
     * Returns an existing icon image for the file's type: "ext.gif", else movie.gif, music.gif or
     * misc.gif, looked up in the skin's resources and then in the program's res folder.
     */
    public static File getIconFor(File f, AlbumBean engine) {
        String e = ext(f);
        String category = VIDEO.contains(e) ? "movie.gif" : AUDIO.contains(e) ? "music.gif" : "misc.gif";
        File[] dirs = { engine != null ? engine.srcResDir : null, new File(Config.getConfig().progDir, "res") };
        String[] names = { e + ".gif", category };
        for (int n = 0; n < names.length; n++) {
            for (int d = 0; d < dirs.length; d++) {
                if (dirs[d] != null && new File(dirs[d], names[n]).isFile())
                    return new File(dirs[d], names[n]);
            }
        }
        return new File(dirs[1], category);
    }

    /**
     * Decodes an image by its content and returns it as an RGB image.
     */
    public static BufferedImage loadImage(File f, AlbumBean engine) throws IOException {
        BufferedImage im = ImageIO.read(f);
        if (im == null)
            throw new IOException("Unsupported image format: " + f);
        if (im.getType() == BufferedImage.TYPE_INT_RGB)
            return im;
        BufferedImage rgb = new BufferedImage(im.getWidth(), im.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = rgb.createGraphics();
        g.drawImage(im, 0, 0, null);
        g.dispose();
        return rgb;
    }

    /**
     * Writes the image as a JPEG with the engine's quality and progressive mode.
     */
    public static void saveJPEG(BufferedImage im, File dest, AlbumBean engine) throws IOException {
        saveJPEG(im, dest, engine, null);
    }

    /**
     * Writes the image as a JPEG with the engine's quality and progressive mode, keeping the given
     * metadata when the writer accepts it.
     */
    public static void saveJPEG(BufferedImage im, File dest, AlbumBean engine, IIOMetadata meta) throws IOException {
        if (dest.getParentFile() != null)
            dest.getParentFile().mkdirs();
        try {
            write(new IIOImage(im, null, meta), dest, engine, engine.getQualityPercent());
        } catch (RuntimeException ex) {
            if (meta == null)
                throw ex;
            write(new IIOImage(im, null, null), dest, engine, engine.getQualityPercent());
        } catch (IOException ex) {
            if (meta == null)
                throw ex;
            write(new IIOImage(im, null, null), dest, engine, engine.getQualityPercent());
        }
    }

    /**
     * Writes the image as a JPEG with the given quality and the engine's progressive mode.
     */
    public static void saveJPEG(BufferedImage im, File dest, AlbumBean engine, int qualityPercent) throws IOException {
        if (dest.getParentFile() != null)
            dest.getParentFile().mkdirs();
        write(new IIOImage(im, null, null), dest, engine, qualityPercent);
    }

    private static void write(IIOImage image, File dest, AlbumBean engine, int qualityPercent) throws IOException {
        ImageWriter writer = (ImageWriter)ImageIO.getImageWritersByFormatName("jpeg").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        param.setCompressionQuality(qualityPercent / 100f);
        if (engine.isProgressiveMode())
            param.setProgressiveMode(ImageWriteParam.MODE_DEFAULT);
        dest.delete();
        ImageOutputStream out = ImageIO.createImageOutputStream(dest);
        try {
            writer.setOutput(out);
            writer.write(null, image, param);
        } finally {
            writer.dispose();
            out.close();
        }
    }
}
