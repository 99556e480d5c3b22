package com.evnonia.app;

import org.json.JSONObject;

/**
 * Maps page coordinates in CSS px of the visible area into WebView view px,
 * for synthesized taps and drags. Free of Android framework classes.
 */
final class TouchMapper {
    /** The visible-area rect in CSS px. */
    static final class Viewport {
        final double x;
        final double y;
        final double width;
        final double height;

        Viewport(double x, double y, double width, double height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }
    }

    /** Drags ending closer than this to a view edge are refused. */
    static final float EDGE_MARGIN_PX = 6f;

    private TouchMapper() {
    }

    /**
     * The visible area from the page-reported viewport: its "visual" rect when
     * usable, else the full width and height at the origin, or null if neither
     * is usable.
     */
    static Viewport visibleArea(JSONObject viewport) {
        if (viewport == null) {
            return null;
        }
        JSONObject visual = viewport.optJSONObject("visual");
        // The visual rect is used only when both its width and height are positive. A missing x or
        // y is taken as 0.
        if (visual != null && visual.optDouble("width", 0) > 0 && visual.optDouble("height", 0) > 0) {
            return new Viewport(visual.optDouble("x", 0), visual.optDouble("y", 0),
                    visual.optDouble("width"), visual.optDouble("height"));
        }
        double width = viewport.optDouble("width", 0);
        double height = viewport.optDouble("height", 0);
        return width > 0 && height > 0 ? new Viewport(0, 0, width, height) : null;
    }

    /**
     * Maps a CSS-px point into WebView-view px. Returns null when the point is
     * outside the visible area or the inputs are unusable.
     */
    static float[] toView(double cssX, double cssY, Viewport area,
                          int viewWidth, int viewHeight) {
        // Non-finite coordinates or an empty view yield null rather than NaN or infinite
        // positions.
        if (area == null || viewWidth <= 0 || viewHeight <= 0
            || !Double.isFinite(cssX) || !Double.isFinite(cssY)) {
            return null;
        }
        // The edges are inclusive: a point exactly on the right or bottom border is accepted.
        if (cssX < area.x || cssY < area.y
            || cssX > area.x + area.width || cssY > area.y + area.height) {
            return null;
        }
        // Example: area (0,100,400,800) on a 1080x2160 view maps CSS (200,500) to (540,1080).
        float viewX = (float) ((cssX - area.x) * viewWidth / area.width);
        float viewY = (float) ((cssY - area.y) * viewHeight / area.height);
        // A point on the far edge maps to exactly viewWidth or viewHeight. It is pulled back to
        // the last pixel.
        return new float[] { clamp(viewX, 0, viewWidth - 1), clamp(viewY, 0, viewHeight - 1) };
    }

    /**
     * Maps a CSS-px scroll delta into a drag path in view px: it starts at the
     * anchor and moves opposite to the delta. Returns {@code {x1,y1,x2,y2}}, or
     * null when the input is unusable or the end lands within
     * {@link #EDGE_MARGIN_PX} of an edge.
     */
    static float[] scrollDrag(double anchorCssX, double anchorCssY, double deltaX, double deltaY,
                              Viewport area, int viewWidth, int viewHeight) {
        float[] start = toView(anchorCssX, anchorCssY, area, viewWidth, viewHeight);
        if (start == null || !Double.isFinite(deltaX) || !Double.isFinite(deltaY)) {
            return null;
        }
        // Convert the CSS delta to view px via the same scale toView applies.
        float endX = (float) (start[0] - viewWidth * deltaX / area.width);
        float endY = (float) (start[1] - viewHeight * deltaY / area.height);
        // Only the end point is checked against the margin. Example: deltaY 100 on an 800-high
        // area in a 2160 view moves the start from 1080 up to 810.
        if (endX < EDGE_MARGIN_PX || endX > viewWidth - EDGE_MARGIN_PX
            || endY < EDGE_MARGIN_PX || endY > viewHeight - EDGE_MARGIN_PX) {
            return null;
        }
        return new float[] { start[0], start[1], endX, endY };
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }
}
