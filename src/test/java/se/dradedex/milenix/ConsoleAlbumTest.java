/*
 * Runs the program's command-line entry point in a separate JVM on generated JPEG folders and
 * checks what it writes: index and slide pages, scaled images, links, options, project files,
 * tools and skin templates. run starts the JVM with the test's class path, installation folder and
 * home folder, waits for it and fails on a non-zero exit. jpeg and photos build the inputs with
 * EXIF orientation and dates, while read and assertLinksExist inspect the output. Each test works
 * in its own temporary folder, so the tests share no files.
 */
package se.dradedex.milenix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.apache.sanselan.formats.jpeg.exifRewrite.ExifRewriter;
import org.apache.sanselan.formats.tiff.constants.TiffConstants;
import org.apache.sanselan.formats.tiff.write.TiffOutputField;
import org.apache.sanselan.formats.tiff.write.TiffOutputSet;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Albums made from the console as a user makes them: the files the engine writes, the options,
 * project files, tools, the Chameleon skin's filters and the template rules a skin uses.
 */
public class ConsoleAlbumTest {
    /**
     * JUnit gives each test a new empty folder here, used as the child JVM's working folder and as
     * home of inputs and outputs.
     */
    @TempDir
    File tmp;

    /** Runs the program in its own JVM in the given working folder and returns its output. */
    public static String run(File workDir, String... args) throws Exception {
        // The child uses the same java binary and class path as the test and runs headless, so no
        // window opens; the installation and home folders are passed on unchanged.
        List<String> cmd = new ArrayList<String>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "-Djava.awt.headless=true",
                "-Dmilenix.installation.dir=" + System.getProperty("milenix.installation.dir"),
                "-Duser.home=" + System.getProperty("user.home"), "se.dradedex.milenix.Main"));
        cmd.addAll(Arrays.asList(args));
        // Merging standard error into standard output leaves one stream to drain, and reading it
        // fully before waitFor keeps the child from blocking on a full pipe.
        Process p = new ProcessBuilder(cmd).directory(workDir).redirectErrorStream(true).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        p.getInputStream().transferTo(out);
        // Two minutes is the limit for one run; on a non-zero exit code the program's output
        // becomes the failure message.
        assertTrue(p.waitFor(120, TimeUnit.SECONDS));
        assertEquals(0, p.exitValue(), out.toString());
        return out.toString();
    }

    /** Writes a one-colour JPEG with a white corner and the EXIF orientation and original date. */
    static void jpeg(File f, int w, int h, Color c, int orientation, String date) throws Exception {
        BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = im.createGraphics();
        g.setColor(c);
        g.fillRect(0, 0, w, h);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, w / 4, h / 4);
        g.dispose();
        // The image is first encoded without metadata; ExifRewriter then inserts the EXIF block
        // without encoding the pixels again.
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        ImageIO.write(im, "jpg", plain);
        TiffOutputSet exif = new TiffOutputSet();
        exif.getOrCreateRootDirectory().add(TiffOutputField.create(TiffConstants.TIFF_TAG_ORIENTATION,
                exif.byteOrder, Integer.valueOf(orientation)));
        // EXIF ASCII values end in a NUL byte, which d.length counts: "2007:05:01 10:00:00" gives
        // 19 characters plus 1, so 20 bytes.
        byte[] d = (date + "\0").getBytes("US-ASCII");
        exif.getOrCreateExifDirectory().add(new TiffOutputField(TiffConstants.EXIF_TAG_DATE_TIME_ORIGINAL,
                TiffConstants.FIELD_TYPE_ASCII, d.length, d));
        f.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(f);
        new ExifRewriter().updateExifMetadataLossless(plain.toByteArray(), out, exif);
        out.close();
    }

    /** a.jpg, b.jpg (EXIF orientation 6: to be turned upright) and c.jpg, and sub/d.jpg. */
    static File photos(File dir) throws Exception {
        // Orientation 1 means stored upright; b.jpg's 6 asks for a quarter turn clockwise, so its
        // 640x480 pixels show as 480x640.
        jpeg(new File(dir, "a.jpg"), 640, 480, Color.RED, 1, "2007:05:01 10:00:00");
        jpeg(new File(dir, "b.jpg"), 640, 480, Color.BLUE, 6, "2007:05:02 10:00:00");
        jpeg(new File(dir, "c.jpg"), 800, 600, Color.GREEN, 1, "2007:05:03 10:00:00");
        // d.jpg lies in a subfolder, which becomes a sub album when subfolders are included.
        jpeg(new File(dir, "sub/d.jpg"), 300, 200, Color.YELLOW, 1, "2007:05:04 10:00:00");
        return dir;
    }

    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    @Test
    public void optionsShapeThePagedAlbum() throws Exception {
        File images = photos(new File(tmp, "trip"));
        File out = new File(tmp, "web");
        // Options whose names start with skin. are read as settings of the skin rather than of the
        // engine.
        run(tmp, "-directory", images.getPath(), "-outputDirectory", out.getPath(), "-thumbSize", "80x80",
                "-imageSize", "320x320", "-cols", "2", "-rows", "1", "-imageOrdering", "OrderByName",
                "-reverseOrder", "true", "-dateFormat", "yyyy-MM-dd", "-skin.zoomSlides", "true", "-skin.zoomPercentSlides", "100");

        // sub, c | b, a: two pages of one row of two.
        String page1 = read(new File(out, "index.html"));
        String page2 = read(new File(out, "index2.html"));
        assertFalse(new File(out, "index3.html").exists());
        assertTrue(page1.indexOf("sub/index.html") < page1.indexOf("slides/c.html") && page1.contains("index2.html"), page1);
        assertTrue(page2.indexOf("slides/b.html") < page2.indexOf("slides/a.html") && !page2.contains("slides/c.html"), page2);
        // Folders are shown with the skin's folder.gif, which must also be copied into res.
        assertTrue(page1.contains("res/folder.gif") && new File(out, "res/folder.gif").exists());
        // The RSS feed names each slide image by its relative path.
        assertTrue(read(new File(out, "album.rss")).contains("<media:content url=\"slides/a.jpg\"/>"));

        // b.jpg is turned upright and fitted into 320x320; its page says so and shows the EXIF date.
        BufferedImage b = ImageIO.read(new File(out, "slides/b.jpg"));
        // Turned upright, b is 480x640; fitted into 320x320, the height 640 becomes 320 and the
        // width 480*320/640 = 240.
        assertEquals("240x320", b.getWidth() + "x" + b.getHeight());
        String slide = read(new File(out, "slides/b.html"));
        assertTrue(slide.contains("width=\"240\" height=\"320\"") && slide.contains("2007-05-02"), slide);
        BufferedImage thumb = ImageIO.read(new File(out, "thumbs/c.jpg"));
        // c is 800x600; its longer side 800 becomes 80, and 600*80/800 = 60.
        assertEquals("80x60", thumb.getWidth() + "x" + thumb.getHeight());
        // The slides' zoom halves d.jpg, which is small enough to keep that size.
        assertEquals(150, ImageIO.read(new File(out, "sub/slides/d.jpg")).getWidth());
        // A slide page two folders below the top links back to the top index through ../../.
        assertTrue(read(new File(out, "sub/slides/d.html")).contains("../../index.html"));

        File flat = new File(tmp, "flat");
        // -slides false writes thumbnails only, and -subdirs false leaves the sub folder out.
        run(tmp, "-directory", images.getPath(), "-outputDirectory", flat.getPath(), "-slides", "false", "-subdirs", "false");
        assertTrue(new File(flat, "thumbs/a.jpg").exists());
        assertFalse(new File(flat, "slides/a.html").exists() || new File(flat, "sub").exists());

        // A relative one-segment folder, made in place.
        run(tmp, "-directory", "trip", "-sameDirectory", "true", "-subdirs", "false");
        // -sameDirectory writes the album into the image folder itself, so no output folder is
        // given.
        assertTrue(new File(images, "index.html").exists() && new File(images, "slides/a.html").exists());
        assertFalse(new File(images, "trip").exists());
    }

    @Test
    public void chameleonFiltersChangeThePixelsAndThePredictedSizes() throws Exception {
        File images = new File(tmp, "big");
        jpeg(new File(images, "x.jpg"), 1600, 1200, Color.ORANGE, 1, "2007:05:01 10:00:00");
        run(tmp, "-directory", images.getPath(), "-skin.grayscaleThumbs", "true", "-skin.emSquareSlides", "true",
                "-skin.watermarkText", "MILENIX", "-skin.watermarkOpacity", "100");

        File album = new File(images, "album");
        BufferedImage thumb = ImageIO.read(new File(album, "thumbs/x.jpg"));
        int rgb = thumb.getRGB(thumb.getWidth() / 2, thumb.getHeight() / 2);
        // Orange has red 255 and blue 0, so red and blue within 8 of each other show that the
        // grayscale filter ran.
        assertTrue(Math.abs((rgb >> 16 & 0xff) - (rgb & 0xff)) < 8, Integer.toHexString(rgb));
        BufferedImage slide = ImageIO.read(new File(album, "slides/x.jpg"));
        // emSquareSlides makes the slide square, and the page's size attributes follow the new
        // size rather than the photo's 4:3 shape.
        assertEquals("800x800", slide.getWidth() + "x" + slide.getHeight());
        assertTrue(read(new File(album, "slides/x.html")).contains("width=\"800\" height=\"800\""));
        // Counts pixels with a bright blue channel in the lower right area, x 500 to 799 and y 700
        // to 799; orange has no blue, so bright pixels come from the white watermark at full
        // opacity.
        int white = 0;
        for (int x = 500; x < 800; x++)
            for (int y = 700; y < 800; y++)
                white += (slide.getRGB(x, y) & 0xff) > 200 ? 1 : 0;
        assertTrue(white > 100, "watermark pixels: " + white);
    }

    @Test
    public void chameleonOptionsReachThePagesAndEveryFileTheyNameExists() throws Exception {
        File images = photos(new File(tmp, "trip"));
        // An empty a.wav shares a.jpg's base name.
        new File(images, "a.wav").createNewFile();
        File out = new File(tmp, "web");
        // LinkOriginalsViaScaled with copyOriginals makes the slide image link to a page of the
        // original, which is copied into the album.
        run(tmp, "-directory", images.getPath(), "-outputDirectory", out.getPath(), "-imageOrdering", "OrderByName",
                "-imageLinking", "LinkOriginalsViaScaled", "-copyOriginals", "true", "-useThumbForFolderIcon", "true",
                "-skin.includeNavHelp", "onpage", "-skin.markOfTheWeb", "true", "-skin.includeSlideShow", "true",
                "-skin.copyProtection", "true", "-skin.imageNavigation", "imnav3", "-skin.slideMount", "graphic",
                "-skin.empPicType", "first", "-skin.empPicPosition", "top", "-skin.fontFamily", "Georgia");
        String index = read(new File(out, "index.html"));
        // The mark-of-the-web comment must be the very first text of the page.
        assertTrue(index.startsWith("<!-- saved from url=(0013)about:internet -->"), index);
        // Checks the on-page key help, the Enter key handler that opens the first slide with
        // show_param=3, and the first picture shown large on the index page.
        assertTrue(index.contains("<b>Backspace</b> Up one level") && index.contains("case 13: window.location=\"slides/a.html?show_param=3\"")
                && index.contains("<A href=\"slides/a.html\"><IMG src=\"slides/a.jpg\" width=\"320\" height=\"240\""), index);
        String slide = read(new File(out, "slides/a.html"));
        // a.wav is a.jpg's voice note, not an item of its own with the same page name.
        assertTrue(slide.contains("<b>Backspace</b> Index page") && slide.contains("src=\\\"../a.wav") && slide.contains("<a href=\"a_jpg_orig.html\"><img src=\"a.jpg\"")
                && slide.contains("usemap=\"#imagemap\" ondragstart=\"return false\"")
                && slide.contains("<map name=\"imagemap\""), slide);
        // The page of the original refers one folder up to the copied original at its full
        // 640x480.
        assertTrue(read(new File(out, "slides/a_jpg_orig.html")).contains("<img src=\"../a.jpg\" width=\"640\" height=\"480\""));
        assertTrue(read(new File(out, "res/styles.css")).contains("font-family: Georgia;"));
        // Walks the whole output, so a file named by any chosen option but not written fails here.
        assertLinksExist(out);

        // The help page of its own.
        run(tmp, "-directory", images.getPath(), "-outputDirectory", out.getPath(), "-skin.includeNavHelp", "popuppage");
        assertTrue(read(new File(out, "index.html")).contains("window.open('./help.html'"));
        assertTrue(read(new File(out, "help.html")).contains("<b>End</b> Last image"));
    }

    /** Every file that a page or style below this folder names by a relative link exists. */
    static void assertLinksExist(File dir) throws Exception {
        // Recurses into folders; each link is resolved against the folder of the page or style
        // that holds it.
        for (File f : dir.listFiles()) {
            if (f.isDirectory())
                assertLinksExist(f);
            else if (f.getName().endsWith(".html") || f.getName().endsWith(".css")) {
                // Captures the path after src=", href=", url(, window.location=" or window.open('
                // up to a quote, #, ? or parenthesis; a colon in the path stops any match, so
                // links such as http: or javascript: are not checked as files.
                Matcher m = Pattern.compile("(?:src=\"|href=\"|url\\(|window\\.location ?= ?\"|window\\.open\\(')([^\"'#?:)]+)[\"'#?)]", Pattern.CASE_INSENSITIVE)
                        .matcher(read(f));
                while (m.find())
                    assertTrue(new File(f.getParentFile(), m.group(1)).exists(), f + " names " + m.group(1));
            }
        }
    }

    @Test
    public void projectFileLiesUnderTheCommandLine() throws Exception {
        File images = photos(new File(tmp, "trip"));
        File jap = new File(tmp, "trip.jap");
        // A project file uses option names without the dash; its cols=1 is overridden by -cols 3
        // on the command line, while its rows and skin setting still apply.
        Files.write(jap.toPath(), ("directory=" + images.getPath() + "\ncols=1\nrows=1\nskin.grayscaleThumbs=true\n").getBytes("ISO-8859-1"));
        run(tmp, "-projectFile", jap.getPath(), "-cols", "3");

        File album = new File(images, "album");
        String index = read(new File(album, "index.html"));
        // Splitting on the cell tag gives one more part than there are cells; with three cells per
        // page and the four items sub, a, b and c, rows=1 forces a second page.
        assertEquals(3, index.split("<td valign=\"top\">").length - 1, index);
        assertTrue(new File(album, "index2.html").exists());
        int rgb = ImageIO.read(new File(album, "thumbs/a.jpg")).getRGB(60, 60);
        // The skin option from the project file reaches the thumbnails: the red a.jpg comes out
        // gray.
        assertTrue(Math.abs((rgb >> 16 & 0xff) - (rgb & 0xff)) < 8, Integer.toHexString(rgb));
    }

    @Test
    public void toolRunsWithTheEngineAndLeavesTheProgramFolderAlone() throws Exception {
        File images = photos(new File(tmp, "trip"));
        File tool = new File(tmp, "tool.bsh");
        // The BeanShell tool sees the engine as engine and the -user.greeting option as a variable
        // named greeting.
        Files.write(tool.toPath(), ("out = new java.io.PrintWriter(new java.io.File(\"" + tmp.getPath() + "/tool.txt\"));\n"
                + "out.print(engine.getDirectory() + \" \" + engine.getCols() + \" \" + greeting);\nout.close();\n").getBytes("UTF-8"));
        run(tmp, "-runTool", tool.getPath(), "-directory", images.getPath(), "-cols", "5", "-user.greeting", "hello");
        // The engine already holds the -directory and -cols values when the tool runs.
        assertEquals(images.getPath() + " 5 hello", read(new File(tmp, "tool.txt")));

        // Without a folder the tool runs from the program folder; its res folder is not cleaned.
        File res = new File(tmp, "res/img.gif");
        res.getParentFile().mkdirs();
        res.createNewFile();
        // Although cleaning of output files is asked for, the res file in the working folder must
        // survive.
        run(tmp, "-runTool", tool.getPath(), "-cleanOutputFiles", "true");
        assertTrue(res.exists());
    }

    @Test
    public void aFolderWhoseNameBeginsTheOutputFoldersNameIsInTheAlbum() throws Exception {
        File images = new File(tmp, "trip");
        jpeg(new File(images, "day/e.jpg"), 300, 200, Color.RED, 1, "2007:05:05 10:00:00");
        File out = new File(images, "day-web");
        // The output folder day-web begins with the name of the image subfolder day, which must
        // still become part of the album.
        run(tmp, "-directory", images.getPath(), "-outputDirectory", out.getPath());
        assertTrue(new File(out, "day/slides/e.jpg").exists());
    }

    @Test
    public void missingDirectoryGivesTheEnginesMessage() throws Exception {
        // Without -directory the engine prints its not-a-directory message and still exits 0, as
        // run requires.
        String out = run(tmp, "-cols", "3");
        assertTrue(out.contains(Msg.getString("engine.notADirectoryError")), out);
        // The user gets the message only, with no stack trace.
        assertFalse(out.contains("Exception"), out);
    }

    @Test
    public void templateRulesOfASkin() throws Exception {
        // A small skin with a folder icon, a style, an include, a slide template and an index
        // template.
        File skin = new File(tmp, "skins/T");
        new File(skin, "styles").mkdirs();
        new File(skin, "gifs").mkdirs();
        Files.copy(new File(System.getProperty("milenix.installation.dir"), "skins/Chameleon/res/folder.gif").toPath(),
                new File(skin, "gifs/folder.gif").toPath());
        // $textEncoding in the style is filled in, giving UTF-8 below.
        Files.write(new File(skin, "styles/s.css").toPath(), "body { color: $textEncoding; }".getBytes("UTF-8"));
        Files.write(new File(skin, "part.inc").toPath(), "inc=$title".getBytes("UTF-8"));
        Files.write(new File(skin, "slide.htt").toPath(), "<img src=\"$imagePath\">".getBytes("UTF-8"));
        // n is 2 and level is 0 at the top, so sum=2, while level 1 in sub gives sum=3; the <%--
        // --%> comment does not reach the output.
        Files.write(new File(skin, "index.htt").toPath(), ("<% int n = 2; out.print(\"out\" + n); %> sum=<%= n + level %>\n"
                + "<ja:if exists=\"parentIndexPage\">up=$parentIndexPage</ja:if><ja:else>top</ja:else>\n"
                + "<ja:if test=\"<%= level > 0 %>\">deep</ja:if><ja:else>flat</ja:else>\n"
                + "<ja:include page=\"part.inc\"/>\n<ja:fileiterator nodirs>[$fileName]</ja:fileiterator>\n"
                + "<ja:rowiterator><tr><ja:coliterator>(<a href=\"$closeupPath\"><img src=\"$thumbPath\"></a>)"
                + "</ja:coliterator></tr></ja:rowiterator>\nel=${engine.skin}<%-- gone --%>").getBytes("UTF-8"));
        File images = photos(new File(tmp, "trip"));
        // Leaves a.jpg, the non-image clip.mp4 and sub/d.jpg.
        new File(images, "c.jpg").delete();
        new File(images, "b.jpg").delete();
        new File(images, "clip.mp4").createNewFile();

        // With -includeDirectories false the sub folder is left out of the index lists, yet
        // sub/index.html is still written.
        run(tmp, "-directory", images.getPath(), "-skinsDirectory", skin.getParent(), "-skin", "T", "-style", "s.css",
                "-includeDirectories", "false", "-imageOrdering", "OrderByName");
        File album = new File(images, "album");
        // fileiterator nodirs lists files only; the movie's closeup link is the file itself and
        // its thumbnail is gifs/movie.gif, although the skin holds no such file.
        assertEquals("out2 sum=2\ntop\nflat\ninc=trip\n[a.jpg][clip.mp4]\n"
                + "<tr>(<a href=\"slides/a.html\"><img src=\"thumbs/a.jpg\"></a>)(<a href=\"clip.mp4\"><img src=\"gifs/movie.gif\"></a>)</tr>\n"
                + "el=T", read(new File(album, "index.html")));
        assertTrue(new File(album, "gifs/movie.gif").exists());
        // The chosen style is written as styles.css with its variable filled in.
        assertEquals("body { color: UTF-8; }", read(new File(album, "styles.css")));
        String sub = read(new File(album, "sub/index.html"));
        // The sub page has a parent index, so the exists test takes its up branch, and level 1
        // selects deep.
        assertTrue(sub.startsWith("out2 sum=3\nup=../index.html\ndeep\ninc=sub\n[d.jpg]"), sub);
    }
}
