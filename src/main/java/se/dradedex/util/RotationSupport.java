package se.dradedex.util;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.swing.ImageIcon;

import org.apache.sanselan.ImageReadException;
import org.apache.sanselan.ImageWriteException;
import org.apache.sanselan.Sanselan;
import org.apache.sanselan.common.IImageMetadata;
import org.apache.sanselan.common.RationalNumber;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;
import org.apache.sanselan.formats.jpeg.exifRewrite.ExifRewriter;
import org.apache.sanselan.formats.tiff.TiffField;
import org.apache.sanselan.formats.tiff.constants.TiffConstants;
import org.apache.sanselan.formats.tiff.write.TiffOutputDirectory;
import org.apache.sanselan.formats.tiff.write.TiffOutputField;
import org.apache.sanselan.formats.tiff.write.TiffOutputSet;

import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.MetadataException;
import com.drew.metadata.exif.ExifDirectory;

/**
 * Reads, applies and changes the EXIF orientation of images.
 * Orientation names: "normal" (1, and the mirrored orientations, which are not applied),
 * "rotate90" (6), "rotate180" (3) and "rotate270" (8), each a clockwise turn.
 */
public class RotationSupport {

  /**
   * The orientation of an image file by name; "normal" when it has no orientation tag.
   */
  public static String getOrientationAsString(File file) throws IOException {
    switch (readOrientation(file)) {
      case 6:
        return "rotate90";
      case 3:
        return "rotate180";
      case 8:
        return "rotate270";
      default:
        return "normal";
    }
  }

  /**
   * The EXIF orientation number in read metadata; 1 when there is none.
   */
  public static int getOrientation(Metadata metadata) {
    if (metadata == null || !metadata.containsDirectory(ExifDirectory.class)) {
      return 1;
    }
    Directory dir = metadata.getDirectory(ExifDirectory.class);
    try {
      return dir.containsTag(ExifDirectory.TAG_ORIENTATION) ? dir.getInt(ExifDirectory.TAG_ORIENTATION) : 1;
    } catch (MetadataException ex) {
      return 1;
    }
  }

  private static int readOrientation(File file) throws IOException {
    try {
      IImageMetadata metadata = Sanselan.getMetadata(file);
      if (metadata instanceof JpegImageMetadata) {
        TiffField field = ((JpegImageMetadata)metadata).findEXIFValue(TiffConstants.TIFF_TAG_ORIENTATION);
        if (field != null) {
          return field.getIntValue();
        }
      }
      return 1;
    } catch (ImageReadException ex) {
      throw new IOException(file + ": " + ex.getMessage());
    }
  }

  /**
   * Turns an image clockwise by the named orientation; null or "normal" leaves it as it is.
   */
  public static BufferedImage adjustOrientation(BufferedImage image, String orientation) {
    int w = image.getWidth();
    int h = image.getHeight();
    AffineTransform turn;
    BufferedImage result;
    int type = image.getType() != BufferedImage.TYPE_CUSTOM ? image.getType() : BufferedImage.TYPE_INT_RGB;
    if ("rotate90".equals(orientation)) {
      result = new BufferedImage(h, w, type);
      turn = new AffineTransform(0, 1, -1, 0, h, 0);
    } else if ("rotate180".equals(orientation)) {
      result = new BufferedImage(w, h, type);
      turn = new AffineTransform(-1, 0, 0, -1, w, h);
    } else if ("rotate270".equals(orientation)) {
      result = new BufferedImage(h, w, type);
      turn = new AffineTransform(0, -1, 1, 0, 0, w);
    } else {
      return image;
    }
    Graphics2D g = result.createGraphics();
    g.drawImage(image, turn, null);
    g.dispose();
    return result;
  }

  /**
   * Turns an image as the orientation of the file asks.
   */
  public static BufferedImage adjustOrientation(BufferedImage image, File file) throws IOException {
    return adjustOrientation(image, getOrientationAsString(file));
  }

  /**
   * Turns an icon as the orientation of the file asks.
   */
  public static ImageIcon adjustOrientation(ImageIcon icon, File file) throws IOException {
    String orientation = getOrientationAsString(file);
    if (orientation.equals("normal")) {
      return icon;
    }
    Image im = icon.getImage();
    BufferedImage bi = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = bi.createGraphics();
    g.drawImage(im, 0, 0, null);
    g.dispose();
    return new ImageIcon(adjustOrientation(bi, orientation));
  }

  /**
   * Writes the orientation tag of a JPEG file without recompressing the image.
   */
  public static void setOrientation(int value, File jpeg) throws IOException {
    File tmp = File.createTempFile("rotate", ".jpg", jpeg.getAbsoluteFile().getParentFile());
    try {
      TiffOutputSet exif = null;
      IImageMetadata metadata = Sanselan.getMetadata(jpeg);
      if (metadata instanceof JpegImageMetadata && ((JpegImageMetadata)metadata).getExif() != null) {
        exif = ((JpegImageMetadata)metadata).getExif().getOutputSet();
      }
      if (exif == null) {
        // A new EXIF block gets the resolution tags EXIF asks of the first directory; readers
        // such as the metadata reader reject a directory with nothing after it
        exif = new TiffOutputSet();
        TiffOutputDirectory first = exif.getOrCreateRootDirectory();
        first.add(TiffOutputField.create(TiffConstants.TIFF_TAG_XRESOLUTION, exif.byteOrder, new RationalNumber(72, 1)));
        first.add(TiffOutputField.create(TiffConstants.TIFF_TAG_YRESOLUTION, exif.byteOrder, new RationalNumber(72, 1)));
        first.add(TiffOutputField.create(TiffConstants.TIFF_TAG_RESOLUTION_UNIT, exif.byteOrder, Integer.valueOf(2)));
      }
      TiffOutputDirectory root = exif.getOrCreateRootDirectory();
      root.removeField(TiffConstants.TIFF_TAG_ORIENTATION);
      root.add(TiffOutputField.create(TiffConstants.TIFF_TAG_ORIENTATION, exif.byteOrder, Integer.valueOf(value)));
      ByteArrayOutputStream rewritten = new ByteArrayOutputStream();
      new ExifRewriter().updateExifMetadataLossless(jpeg, rewritten, exif);
      // A new EXIF segment comes straight after SOI; a JFIF segment behind it goes back in front
      byte[] b = rewritten.toByteArray();
      int exifEnd = 4 + ((b[4] & 0xff) << 8 | b[5] & 0xff);
      int jfifEnd = b[3] == (byte)0xe1 && b[exifEnd + 1] == (byte)0xe0 ? exifEnd + 2 + ((b[exifEnd + 2] & 0xff) << 8 | b[exifEnd + 3] & 0xff) : exifEnd;
      OutputStream out = new BufferedOutputStream(new FileOutputStream(tmp));
      try {
        out.write(b, 0, 2);
        out.write(b, exifEnd, jfifEnd - exifEnd);
        out.write(b, 2, exifEnd - 2);
        out.write(b, jfifEnd, b.length - jfifEnd);
      } finally {
        out.close();
      }
    } catch (ImageReadException ex) {
      tmp.delete();
      throw new IOException(jpeg + ": " + ex.getMessage());
    } catch (ImageWriteException ex) {
      tmp.delete();
      throw new IOException(jpeg + ": " + ex.getMessage());
    } catch (IOException ex) {
      tmp.delete();
      throw ex;
    }
    if (!jpeg.delete() || !tmp.renameTo(jpeg)) {
      IO.copyFile(tmp, jpeg);
      tmp.delete();
    }
  }
}
