/*
 * Runs a full-screen, borderless slideshow over a list of album objects, showing one image at a
 * time. Images come from an ImageCache sized to the screen, and the next object is preloaded each
 * time an image is shown. Key and mouse listeners change currentIndex and then call showImage.
 * start only makes the frame visible, because the constructor has already shown the first image.
 */
package net.milenix.slideshow;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import se.dradedex.explorer.ImageCache;
import se.dradedex.milenix.AlbumObject;

/**
 * Simple stripped down Java based SlideShow.
 */
class BasicSlideShow extends JFrame implements SlideShow {

  BorderLayout borderLayout1 = new BorderLayout();

  List albumObjects;
  int currentIndex;
  Image previousImage, currentImage, nextImage;
  JLabel imageLabel = new JLabel();
  /**
   * Taken from this frame's graphics configuration; it sizes both the image cache and the frame.
   */
  Dimension screenSize = getGraphicsConfiguration().getBounds().getSize();
  /**
   * Used by showImage to load and preload images, and released in quit.
   */
  ImageCache slideCache = new ImageCache(4, screenSize);

  /**
   * Finds the start object by identity, not equals, and shows it. If it is not found, the first
   * object is shown and currentIndex keeps its default of 0. An empty list makes showImage throw,
   * and the catch below only prints that exception.
   */
  BasicSlideShow(List albumObjects, AlbumObject start) {
    try {
      this.albumObjects = albumObjects;
      jbInit();
      int i;
      AlbumObject ao;
      for (i=0; i < albumObjects.size(); i++) {
        ao = (AlbumObject)albumObjects.get(i);
        if (ao == start) {
          currentIndex = i;
          showImage(i);
          return;
        }
      }
      showImage(0);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Does not change currentIndex, so callers set it first. A failed load clears the label, and no
   * preload is done for the last index.
   */
  void showImage(int index) {
    try {
      ImageIcon icon = new ImageIcon(slideCache.getImage((AlbumObject)albumObjects.get(index)));
      currentImage = icon.getImage();
      imageLabel.setIcon(icon);
      if (index < albumObjects.size() - 1)
        slideCache.preload((AlbumObject)albumObjects.get(index + 1));
    } catch (IOException ex) {
      currentImage = null;
      imageLabel.setIcon(null);
      ex.printStackTrace( System.err);
    }
  }

  /**
   * Past the last image, the first press blanks the label and a second press finds no icon and
   * quits. If the last image failed to load, its icon is already null, so one press quits.
   */
  void forward() {
    if (currentIndex < albumObjects.size() - 1) {
      showImage(++currentIndex);
    } else {
      if (imageLabel.getIcon() == null)
        quit();
      imageLabel.setIcon(null);
    }
  }

  /**
   * At index 0 this does nothing, so there is no wrap-around.
   */
  void backward() {
    if (currentIndex > 0)
      showImage(--currentIndex);
  }

  void first() {
    showImage(currentIndex = 0);
  }
  void last() {
    showImage(currentIndex = albumObjects.size() -1);
  }

  /**
   * Hides the frame, releases the cache, and then disposes the frame.
   */
  private void quit() {
    setVisible(false);
    slideCache.dispose();
    dispose();
  }

  void jbInit() throws Exception {
    // This must run before the frame becomes displayable, because Swing rejects setUndecorated on
    // a displayable frame.
    setUndecorated(true);

    Container c = getContentPane();

    // Escape quits at any point, and several keys map to each direction so keyboards and
    // presentation remotes both work.
    addKeyListener(new KeyAdapter() {
    public void keyPressed(KeyEvent e) {
      switch (e.getKeyCode()) {
        case KeyEvent.VK_ESCAPE: quit(); break;
        case KeyEvent.VK_ENTER:
        case KeyEvent.VK_SPACE:
        case KeyEvent.VK_PAGE_DOWN:
        case KeyEvent.VK_RIGHT:
        case KeyEvent.VK_DOWN:
          forward(); break;
        case KeyEvent.VK_BACK_SPACE:
        case KeyEvent.VK_PAGE_UP:
        case KeyEvent.VK_LEFT:
        case KeyEvent.VK_UP:
          backward(); break;
        case KeyEvent.VK_HOME: first(); break;
        case KeyEvent.VK_END: last(); break;
      }
    }
    });

    addMouseListener(new MouseAdapter() {
    public void mouseClicked(MouseEvent e) {
      // Left click goes forward and right click goes back; the middle button is ignored.
      if (e.getButton() == MouseEvent.BUTTON1)
        forward();
      else if (e.getButton() == MouseEvent.BUTTON3)
        backward();
    }
    });

    imageLabel.setHorizontalAlignment(SwingConstants.CENTER);

    c.setBackground(Color.black);
    c.setLayout(borderLayout1);

    c.add(imageLabel, BorderLayout.CENTER);
    setSize(screenSize);
  }

  public void start() {
    setVisible(true);
  }
}
