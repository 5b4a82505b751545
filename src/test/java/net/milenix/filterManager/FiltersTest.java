/*
 * Runs each built-in filter through a FilterManager with an UnscaledFilterManagerFriend, on a 40
 * by 30 image that is red on the left and blue on the right. The check helper applies one filter
 * and tests a predicate on a copy of the result. It then checks that undo gives back the original
 * and redo the result, and that an XML round trip of the filter list reapplies to the same pixels.
 * The other tests drive FilterList directly, bringing a list marked with version 1 up to date with
 * update. They also check which filters undo and redo place before or after scaling, and that
 * cancelling a preview leaves the image unfiltered.
 */
package net.milenix.filterManager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.JLabel;

import net.milenix.filters.BlurFilterPlugin;
import net.milenix.filters.ColorAdjustmentFilterPlugin;
import net.milenix.filters.CroppingFilterPlugin;
import net.milenix.filters.FlipFilterPlugin;
import net.milenix.filters.GammaFilterPlugin;
import net.milenix.filters.GrayScaleFilterPlugin;
import net.milenix.filters.InvertFilterPlugin;
import net.milenix.filters.PixelateFilterPlugin;
import net.milenix.filters.RedEyeFilterPlugin;
import net.milenix.filters.RotationFilterPlugin;
import net.milenix.filters.SepiaFilterPlugin;
import net.milenix.filters.SharpenFilterPlugin;

import org.junit.jupiter.api.Test;

/**
 * The twelve built-in image filters run by the filter manager: each changes the pixels it should,
 * undo and redo give the image back and forth, and its settings survive the saved filter list.
 */
public class FiltersTest {
    /**
     * Not pure colours, so a filter can move each channel either way. Inverting the red, for
     * example, gives (255-220, 255-40, 255-40) = (35,215,215).
     */
    static final int RED = new Color(220, 40, 40).getRGB(), BLUE = new Color(40, 60, 220).getRGB();

    /** 40 x 30: red on the left half, blue on the right. */
    static BufferedImage image() {
        // No alpha channel, so getRGB values of two such images compare directly.
        BufferedImage im = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 40; x++) {
            for (int y = 0; y < 30; y++) {
                // Columns 0 to 19 are red and 20 to 39 blue, so the edge lies between x 19 and x
                // 20.
                im.setRGB(x, y, x < 20 ? RED : BLUE);
            }
        }
        return im;
    }

    static Color at(BufferedImage im, int x, int y) {
        return new Color(im.getRGB(x, y));
    }

    /** Equal but for rounding. */
    static boolean near(int a, int b) {
        Color x = new Color(a), y = new Color(b);
        // Sums the channel differences: (220,40,40) against (222,41,39) gives 2+1+1 = 4, which is
        // under 6 and so near.
        return Math.abs(x.getRed() - y.getRed()) + Math.abs(x.getGreen() - y.getGreen()) + Math.abs(x.getBlue() - y.getBlue()) < 6;
    }

    static boolean same(BufferedImage a, BufferedImage b) {
        // A size change, as cropping makes, is never the same image.
        if (a.getWidth() != b.getWidth() || a.getHeight() != b.getHeight()) {
            return false;
        }
        for (int x = 0; x < a.getWidth(); x++) {
            for (int y = 0; y < a.getHeight(); y++) {
                if (a.getRGB(x, y) != b.getRGB(x, y)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Applies a filter, checks its result, then undo, redo and a reload of the saved list. */
    static void check(MileNixImageFilter filter, Predicate<BufferedImage> result) throws Exception {
        check(filter, null, result);
    }

    static void check(MileNixImageFilter filter, Runnable placeAfterAdding, Predicate<BufferedImage> result) throws Exception {
        String name = filter.getClass().getSimpleName();
        // A new manager per filter, so filters from earlier checks don't pile up.
        FilterManager fm = new FilterManager(new UnscaledFilterManagerFriend());
        fm.setImage(image(), null);
        fm.addFilter(filter);
        // Runs between adding and applying, for filters whose settings are made on the added
        // filter by mouse or by a call.
        if (placeAfterAdding != null) {
            placeAfterAdding.run();
        }
        fm.applyFilter();
        // A copy, so that the undo and redo on the same manager can't change the image the later
        // checks compare against.
        BufferedImage filtered = FilterManager.cloneBufferedImage(fm.outputCache);
        assertTrue(result.test(filtered), name);
        // Undo must give the unfiltered image pixel for pixel, and redo the filtered one.
        assertTrue(same(image(), fm.undo()), name + " undo");
        assertTrue(same(filtered, fm.redo()), name + " redo");

        ByteArrayOutputStream xml = new ByteArrayOutputStream();
        XMLEncoder encoder = new XMLEncoder(xml);
        encoder.writeObject(fm.getFilterList());
        // Closing finishes the XML before it is decoded.
        encoder.close();
        FilterList saved = (FilterList)new XMLDecoder(new ByteArrayInputStream(xml.toByteArray())).readObject();
        // A second manager given the decoded list with a fresh image must produce exactly the
        // filtered pixels.
        assertTrue(same(filtered, new FilterManager(new UnscaledFilterManagerFriend()).setImage(image(), saved)), name + " reloaded");
    }

    @Test
    void eachBuiltInFilterChangesTheRightPixelsAndUndoRedoAndReloadGiveThemBack() throws Exception {
        // Invert turns the red (220,40,40) into (35,215,215).
        check(new InvertFilterPlugin(), im -> at(im, 5, 5).equals(new Color(35, 215, 215)));
        // Gray pixels have equal channels, and the two halves must still differ.
        check(new GrayScaleFilterPlugin(), im -> at(im, 5, 5).getRed() == at(im, 5, 5).getBlue()
                && at(im, 30, 5).getRed() == at(im, 30, 5).getGreen() && im.getRGB(5, 5) != im.getRGB(30, 5));
        // Sepia gives the blue side more red than blue.
        check(new SepiaFilterPlugin(), im -> at(im, 30, 5).getRed() > at(im, 30, 5).getBlue());
        FlipFilterPlugin flip = new FlipFilterPlugin();
        flip.setFlipHorizontally(true);
        // A horizontal flip swaps the halves: column 0 becomes blue and column 39 red.
        check(flip, im -> im.getRGB(0, 5) == BLUE && im.getRGB(39, 5) == RED);
        RotationFilterPlugin rotation = new RotationFilterPlugin();
        rotation.setAngle(180);
        rotation.setResizeOption(RotationFilterPlugin.RESIZE_KEEP_SIZE);
        // Thresholds rather than exact colours are used, as the rotated pixels are only required
        // to lean to blue on the left and to red on the right.
        check(rotation, im -> im.getWidth() == 40 && at(im, 5, 15).getBlue() > 150 && at(im, 34, 15).getRed() > 150);
        GammaFilterPlugin gamma = new GammaFilterPlugin();
        gamma.setGammaR(2);
        gamma.setGammaG(2);
        gamma.setGammaB(2);
        // With gamma 2 on every channel, the red side's green must rise from 40 to above 90, and
        // its red above 220.
        check(gamma, im -> at(im, 5, 5).getGreen() > 90 && at(im, 5, 5).getRed() > 220);
        ColorAdjustmentFilterPlugin colours = new ColorAdjustmentFilterPlugin();
        colours.setBrightness(50);
        // Brightness 50 must take the red side's green from 40 to exactly 60, and the blue side's
        // blue from 220 to the top value 255.
        check(colours, im -> at(im, 5, 5).getGreen() == 60 && at(im, 30, 5).getBlue() == 255);
        // At x 19, the last red column, blur mixes in the blue neighbour and blue rises above 60
        // from 40. Far from the edge the pixel stays near red.
        check(new BlurFilterPlugin(), im -> at(im, 19, 15).getBlue() > 60 && near(im.getRGB(5, 15), RED));
        // Sharpening pushes the red at the edge from 220 to above 240.
        check(new SharpenFilterPlugin(), im -> at(im, 19, 15).getRed() > 240 && near(im.getRGB(5, 15), RED));
        PixelateFilterPlugin pixelate = new PixelateFilterPlugin();
        pixelate.setPixelSize(3);
        // The two pixels, on either side of the edge, must fall in one 3-pixel cell, so they get
        // one colour that is neither red nor blue.
        check(pixelate, im -> im.getRGB(18, 4) == im.getRGB(20, 5) && im.getRGB(18, 4) != RED && im.getRGB(20, 5) != BLUE);
        CroppingFilterPlugin crop = new CroppingFilterPlugin();
        // The fractions must keep the right half at full height: under 22 wide, 30 high, and blue
        // at (2,2).
        check(crop, () -> crop.updateObject(0.5, 0, 0.5, 1), im -> im.getWidth() < 22 && im.getHeight() == 30 && im.getRGB(2, 2) == BLUE);
        RedEyeFilterPlugin redEye = new RedEyeFilterPlugin();
        check(redEye, () -> {
            // A circle drawn with the mouse from its centre outwards
            JLabel on = new JLabel();
            // Pressed at (10,15) and dragged to (15,15): a circle of radius 5 around the centre.
            // The check wants the red at the centre below 100, and the corner and the blue side
            // unchanged.
            redEye.mousePressed(new MouseEvent(on, MouseEvent.MOUSE_PRESSED, 0, 0, 10, 15, 1, false, MouseEvent.BUTTON1));
            redEye.mouseDragged(new MouseEvent(on, MouseEvent.MOUSE_DRAGGED, 0, 0, 15, 15, 0, false, MouseEvent.BUTTON1));
            redEye.mouseReleased(new MouseEvent(on, MouseEvent.MOUSE_RELEASED, 0, 0, 15, 15, 1, false, MouseEvent.BUTTON1));
        }, im -> at(im, 10, 15).getRed() < 100 && im.getRGB(0, 0) == RED
                && im.getRGB(30, 15) == BLUE);
    }

    @Test
    void listSavedByTheOlderVersionIsBroughtUpToDate() {
        MileNixImageFilter invert = new InvertFilterPlugin(), blur = new BlurFilterPlugin(), flip = new FlipFilterPlugin();
        // A list as version 1 kept it: all filters in one list, with a position marking how many
        // are applied.
        FilterList old = new FilterList();
        old.getFilters().addAll(Arrays.asList(invert, blur, flip));
        old.setPosition(2);
        old.setVersionNumber(1);
        // With position 2, Invert must end before scaling and Blur after it, while Flip stays
        // undone.
        old.update();
        assertEquals(FilterList.VERSION_NUMBER, old.getVersionNumber());
        assertEquals(Arrays.asList(invert), old.getPrescaleFilters());
        assertEquals(Arrays.asList(blur), old.getPostscaleFilters());
        // Redo brings back the undone Flip, placed before scaling.
        old.redo();
        assertEquals(Arrays.asList(invert, flip), old.getPrescaleFilters());
        old.undo();
        // Two undos take back Flip and Blur, leaving only Invert, and the undone positions must be
        // kept for redo.
        old.undo();
        List<MileNixImageFilter> none = Arrays.asList();
        assertEquals(Arrays.asList(invert), old.getPrescaleFilters());
        assertEquals(none, old.getPostscaleFilters());
        assertNotEquals(0, old.getUndonePositions().size());
    }

    @Test
    void filtersUndoneInAListSavedByTheOlderVersionAreRedoneInTheirOrder() {
        MileNixImageFilter invert = new InvertFilterPlugin(), blur = new BlurFilterPlugin(), sharpen = new SharpenFilterPlugin();
        FilterList old = new FilterList();
        old.getFilters().addAll(Arrays.asList(invert, blur, sharpen));
        // Only Invert counts as applied; Blur and Sharpen are undone.
        old.setPosition(1);
        old.setVersionNumber(1);
        old.update();
        // Two redos must bring them back in list order, both after scaling.
        old.redo();
        old.redo();
        assertEquals(Arrays.asList(blur, sharpen), old.getPostscaleFilters());
    }

    @Test
    void aFilterForBeforeOrAfterScalingIsRedoneBeforeScalingWhereItWasAdded() {
        // A filter added through the manager must come back before scaling after undo and redo,
        // since that is where it was added.
        FilterManager fm = new FilterManager(new UnscaledFilterManagerFriend());
        fm.setImage(image(), null);
        MileNixImageFilter invert = new InvertFilterPlugin();
        fm.addFilter(invert);
        fm.applyFilter();
        fm.undo();
        fm.redo();
        assertEquals(Arrays.asList(invert), fm.getFilterList().getPrescaleFilters());
    }

    @Test
    void cancelAfterAPreviewShowsTheImageWithoutTheFilter() {
        FilterManager fm = new FilterManager(new UnscaledFilterManagerFriend());
        fm.setImage(image(), null);
        fm.addFilter(new InvertFilterPlugin());
        // A preview fills the output cache with the filter applied; cancel must put the original
        // pixels back.
        fm.renderPreview();
        fm.cancel();
        assertTrue(same(image(), fm.outputCache));
    }
}
