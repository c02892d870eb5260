/*
 * Converts between the remote screen and the local display label: it scales received screen images
 * to the label width or to a small preview, and maps mouse points in both directions. Shared
 * static state holds one bounds rectangle per remote screen and the image scale mode, and both are
 * read on every call. The mouse methods pick the bounds entry for the 1-based screen number from
 * RemoteScreen.getCurrentDisplayed(). Local-to-remote mapping scales first and then adds the
 * screen origin, and remote-to-local mapping removes the origin first and then scales.
 */
package com.valsato.rdc.control;

import com.valsato.rdc.control.devices.RemoteScreen;
import com.valsato.rdc.gui.frame.MainFrame;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

/**
 * Used for scaling mouse coordinates and image of the remote screen to the local display
 */
public class ScaleUtil {

    /**
     * Preview width in pixels; the preview height follows the source image's aspect ratio.
     */
    static final int WIDTH_PREVIEW = 80;
    static final int SCALE_PARAM = 4;


    public enum IMAGE_SCALE_MODE {
        DEFAULT,
        FAST_AND_LOW_QUALITY,
        SLOW_AND_HIGH_QUALITY
    }

    /**
     * Static, so setScaleMode affects every instance; each call to scaleImageToDisplay reads the
     * current value.
     */
    private static IMAGE_SCALE_MODE imageScaleMode = IMAGE_SCALE_MODE.DEFAULT;

    /**
     * Indexed by screen number minus one; null until setCustomerScreenBounds is called, and set to
     * null again when a client resets, so the mouse methods need it set first.
     */
    private static Rectangle customerScreenBounds[];

    public static void setCustomerScreenBounds(Rectangle[] bounds) {
        customerScreenBounds = bounds;
    }

    public static void setScaleMode(IMAGE_SCALE_MODE mode) {
        imageScaleMode = mode;
    }

    /**
     * Scales image, received from the customer to the image, that can be displayed on the Service screen
     *
     * @param image customer screen image
     * @param frame MainFrame
     * @return BufferedImage for displaying on local screen
     */
    public BufferedImage scaleImageToDisplay(BufferedImage image, MainFrame frame) {

        int widthDisplay = frame.getDisplayPanel().getDisplayLabel().getWidth(); //width of display label on MainFrame
        int widthImage = image.getWidth();                                          //image width, received from customer screen
        // One factor from the widths drives both axes, e.g. label 960 and image 1920x1080 give 0.5
        // and a height of 540.
        double scalePercent = (double) widthDisplay / widthImage;
        int heightDisplay = (int) (scalePercent * image.getHeight(null));       //desired image height, to display on the local display

        // Keeps the source pixel type for the two drawing modes; the DEFAULT branch replaces this
        // buffer with an RGB one.
        BufferedImage scaledImage = new BufferedImage(widthDisplay, heightDisplay, image.getType());

        switch (imageScaleMode) {

            case FAST_AND_LOW_QUALITY: {
                Graphics2D graphic = scaledImage.createGraphics();

                //lower rendering quality
                graphic.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                        RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                //prefer quality in the rendering process
                graphic.setRenderingHint(RenderingHints.KEY_RENDERING,
                        RenderingHints.VALUE_RENDER_QUALITY);
                //enable antialiasing
                graphic.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON);

                // Equal x and y factors keep the aspect ratio, so the drawn image exactly fills
                // the widthDisplay x heightDisplay buffer.
                AffineTransform affineTransform = AffineTransform.getScaleInstance(scalePercent, scalePercent);
                graphic.drawRenderedImage(image, affineTransform);
                graphic.dispose();
                return scaledImage;
            }

            case SLOW_AND_HIGH_QUALITY: {
                Graphics2D graphic = scaledImage.createGraphics();

                //increase rendering quality
                graphic.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                        RenderingHints.VALUE_INTERPOLATION_BICUBIC);
                AffineTransform affineTransform = AffineTransform.getScaleInstance(scalePercent, scalePercent);
                graphic.drawRenderedImage(image, affineTransform);
                graphic.dispose();
                return scaledImage;
            }

            case DEFAULT:
            default: {
                // Scales through Image.getScaledInstance, then paints the result onto an RGB
                // buffer; this branch leaves the switch through break and returns below.
                Image scaledImageOld = image.getScaledInstance(widthDisplay, heightDisplay, Image.SCALE_SMOOTH);
                scaledImage = new BufferedImage(widthDisplay, heightDisplay, BufferedImage.TYPE_INT_RGB);
                scaledImage.getGraphics().drawImage(scaledImageOld, 0, 0, null);
                break;
            }
        }
        return scaledImage;
    }


    /**
     * Scales image, received from the customer to the Preview Panel
     *
     * @param image remote screen image
     * @return preview image for local display
     */
    public BufferedImage scaleImagetoPreview(BufferedImage image) {

        int widthImage = image.getWidth();
        // Example: a 1280x720 image gives 80/1280 = 0.0625 and a preview height of
        // (int)(0.0625*720) = 45.
        double scalePercent = (double) WIDTH_PREVIEW / widthImage;
        int heightPreview = (int) (scalePercent * image.getHeight(null));

        Image scaledImage = image.getScaledInstance(WIDTH_PREVIEW, heightPreview, Image.SCALE_SMOOTH);
        BufferedImage scaledBufferedImage = new BufferedImage(WIDTH_PREVIEW, heightPreview, BufferedImage.TYPE_INT_RGB);
        scaledBufferedImage.getGraphics().drawImage(scaledImage, 0, 0, null);

        return scaledBufferedImage;
    }

    public Point scaleMouseToCustomerScreen(Point coordinates, MainFrame frame) {

        // Throws if the bounds were never set or the current screen number exceeds the array
        // length.
        Rectangle bounds = customerScreenBounds[RemoteScreen.getCurrentDisplayed() - 1];

        Dimension displaySize = new Dimension(
                frame.getDisplayPanel().getDisplayLabel().getWidth(),
                frame.getDisplayPanel().getDisplayLabel().getHeight());

        // Example: bounds (1920,0,1920,1080) and label 960x540; click (480,270) scales to
        // (960,540), then becomes global (2880,540).
        Point scaledCoordinates = scaleToCustomerResolution(coordinates, bounds, displaySize);
        return convertToGlobalCoordinates(scaledCoordinates, bounds);
    }

    private Point scaleToCustomerResolution(Point coordinates, Rectangle customerResolution, Dimension displaySize) {

        double customerScreenWidth = customerResolution.width;
        double customerScreenHeight = customerResolution.height;

        double displayPanelWidth = displaySize.width;
        double displayPanelHeight = displaySize.height;

        // Each axis is scaled on its own and rounded to the nearest pixel, so the label and the
        // screen need not share an aspect ratio.
        double Xnew = Math.round(customerScreenWidth * coordinates.x / displayPanelWidth);
        double Ynew = Math.round(customerScreenHeight * coordinates.y / displayPanelHeight);

        return new Point((int)Xnew, (int)Ynew);
    }

    private Point convertToGlobalCoordinates(Point coordinates, Rectangle bounds){

        // Mutates and returns the same Point; the caller passes the fresh point from
        // scaleToCustomerResolution, so no caller-owned object changes.
        Point globalCoordinates = coordinates;

        globalCoordinates.x += bounds.x;
        globalCoordinates.y += bounds.y;

        return globalCoordinates;
    }


    public Point scaleMouseToDisplay(Point mouseCoordinates, MainFrame frame) {

        int currentScreen = RemoteScreen.getCurrentDisplayed();
        Rectangle customerBounds = customerScreenBounds[currentScreen - 1];

        // The reverse of scaleMouseToCustomerScreen: global (2880,540) with origin (1920,0)
        // becomes (960,540), and then at factor 0.5 it becomes (480,270).
        Point localMouseCoordinates = getLocalMouseCoordinates(mouseCoordinates, customerBounds);

        int remScreenWidth = customerBounds.width;
        int remScreenHeight = customerBounds.height;

        int displayPanelWidth = frame.getDisplayPanel().getDisplayLabel().getWidth();
        int displayPanelHeight = frame.getDisplayPanel().getDisplayLabel().getHeight();

        //Scale factors
        double scaleWidth = (double) displayPanelWidth / remScreenWidth;
        double scaleHeight = (double) displayPanelHeight / remScreenHeight;

        //calculated coordinates
        int scaledX = (int) (localMouseCoordinates.x * scaleWidth);
        // The int casts truncate toward zero, while the opposite direction rounds.
        int scaledY = (int) (localMouseCoordinates.y * scaleHeight);

        return new Point(scaledX, scaledY);
    }

    private Point getLocalMouseCoordinates(Point globalCoordinates, Rectangle bounds) {

        // Copies the input so the caller's point is not changed.
        Point localCoordinates = new Point(globalCoordinates);

        localCoordinates.x -= bounds.x;
        localCoordinates.y -= bounds.y;

        return localCoordinates;
    }
}
