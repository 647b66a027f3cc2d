/*
 * Turns SVG path strings, drawn in a 24-unit square, into fixed-size JavaFX nodes. stroke() draws
 * each string of an array as a separate round-capped outline, and copy() builds a two-layer filled
 * glyph. Both pass their Group to sized(), which scales it to the requested pixel size and boxes
 * it. Paint is left to style classes, so the stylesheet can set how icons look.
 */
package com.renrotor.license.ui;

import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.layout.StackPane;
import javafx.scene.shape.SVGPath;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.shape.StrokeLineJoin;

/** Builds the thin-line and filled icons used by the license dialogs, scaled for JavaFX. */
final class LicenseIcons {

    /**
     * Each string becomes its own path, so one icon can combine separate strokes, and the
     * coordinates assume the VIEWPORT square.
     */
    static final String[] KEY = {
            "M16,8m-3.2,0a3.2,3.2 0 1,0 6.4,0a3.2,3.2 0 1,0 -6.4,0",
            "M13.7,10.3L4.5,19.5", "M8.5,15.5L10.7,17.7", "M5.7,18.3L7.3,19.9"};
    static final String[] LAYERS = {"M12,3l9,5l-9,5l-9,-5z", "M3,13l9,5l9,-5"};
    static final String[] REFRESH = {"M4,12a8,8 0 0,1 13.9,-5.4", "M18.5,3v4.5h-4.5",
            "M20,12a8,8 0 0,1 -13.9,5.4", "M5.5,21v-4.5h4.5"};
    static final String[] CALENDAR = {
            "M4,5h16a1,1 0 0,1 1,1v13a1,1 0 0,1 -1,1h-16a1,1 0 0,1 -1,-1v-13a1,1 0 0,1 1,-1z",
            "M8,3v4M16,3v4", "M3,10h18"};
    static final String[] PERSON = {
            "M12,7m-3.2,0a3.2,3.2 0 1,0 6.4,0a3.2,3.2 0 1,0 -6.4,0",
            "M5,20c0,-4.4 3.1,-7 7,-7c3.9,0 7,2.6 7,7"};
    static final String[] MAIL = {
            "M4,6h16a1,1 0 0,1 1,1v10a1,1 0 0,1 -1,1h-16a1,1 0 0,1 -1,-1v-10a1,1 0 0,1 1,-1z",
            "M4,7.5l8,5.5l8,-5.5"};
    static final String[] BOX = {"M12,3l8,4.5v9l-8,4.5l-8,-4.5v-9z", "M4,7.5l8,4.5l8,-4.5M12,12v9"};
    static final String[] CARD = {
            "M3,6h18a1,1 0 0,1 1,1v10a1,1 0 0,1 -1,1h-18a1,1 0 0,1 -1,-1v-10a1,1 0 0,1 1,-1z",
            "M2,10.5h20", "M6,15h4"};
    static final String[] TAG = {"M11.5,3h6.5a1,1 0 0,1 1,1v6.5a1,1 0 0,1 -0.3,0.7l-9,9a1,1 0 0,1 -1.4,0l-6.5,-6.5a1,1 0 0,1 0,-1.4l9,-9a1,1 0 0,1 0.7,-0.3z"};
    static final String[] CHECK = {"M5,12.5l4.5,4.5l9.5,-10"};

    /**
     * Side length of the path coordinate space; sized() scales by size / VIEWPORT, e.g. 20 / 24 ≈
     * 0.833 for the 20-pixel icons the dialogs use.
     */
    private static final double VIEWPORT = 24;

    private LicenseIcons() {
    }

    /** Builds a thin-line icon of the given size, styled via the {@code renrotor-icon-path} class. */
    static Node stroke(final String[] paths, final double size) {
        final Group group = new Group();
        for (final String data : paths) {
            final SVGPath path = new SVGPath();
            path.setContent(data);
            path.getStyleClass().add("renrotor-icon-path");
            // Stroke width is in path units and scales with the icon, so 1.8 at size 20 draws
            // about 1.5 px.
            path.setStrokeWidth(1.8);
            path.setStrokeLineCap(StrokeLineCap.ROUND);
            path.setStrokeLineJoin(StrokeLineJoin.ROUND);
            group.getChildren().add(path);
        }
        return sized(group, size);
    }

    /** Builds a filled "copy" glyph of the given size. */
    static Node copy(final double size) {
        final SVGPath back = new SVGPath();
        back.setContent("M8,3h10v10h-10z");
        back.getStyleClass().add("renrotor-icon-fill");
        // The back layer is added first and drawn faded, so the front layer covers it where they
        // overlap.
        back.setOpacity(0.45);

        final SVGPath front = new SVGPath();
        front.setContent("M5,8h10v10h-10z");
        front.getStyleClass().add("renrotor-icon-fill");

        return sized(new Group(back, front), size);
    }

    private static Node sized(final Group group, final double size) {
        final double scale = size / VIEWPORT;
        group.setScaleX(scale);
        group.setScaleY(scale);

        // Wrap the scaled group and pin the container to the target size.
        final StackPane box = new StackPane(new Group(group));
        // Scaling a node leaves its own layout bounds unchanged, but the outer Group's bounds
        // include that transform, so the StackPane lays out the scaled size. Equal min, pref and
        // max sizes then keep parent layouts from stretching or shrinking the box.
        box.setMinSize(size, size);
        box.setPrefSize(size, size);
        box.setMaxSize(size, size);
        return box;
    }
}
