package com.tellato.Video;

/**
 * Position and size in whole pixels.
 */
public class VideoRect {
    private int height = 0;
    private int width = 0;
    private int x = 0;
    private int y = 0;

    /**
     * Float values are cut toward zero: 10.9 becomes 10 and -0.5 becomes 0.
     */
    public VideoRect(float x2, float y2, float width2, float height2) {
        this((int) x2, (int) y2, (int) width2, (int) height2);
    }

    public VideoRect(int x2, int y2, int width2, int height2) {
        this.x = x2;
        this.y = y2;
        this.width = width2;
        this.height = height2;
    }

    public int getX() {
        return this.x;
    }

    public int getY() {
        return this.y;
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    /**
     * Returns this same instance, not a copy.
     */
    public VideoRect getRect() {
        return this;
    }
}
