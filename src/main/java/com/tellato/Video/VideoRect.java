/*
 * Integer rectangle given as an origin and a size, with getters but no setters.
 * VideoHandler.SetPosition reads it to build the axis corners.
 */
package com.tellato.Video;

public class VideoRect {
    private int height = 0;
    private int width = 0;
    private int x = 0;
    private int y = 0;

    public VideoRect(float x, float y, float width, float height) {
        // Casting truncates toward zero, so 10.9 becomes 10 and -0.5 becomes 0.
        this((int) x, (int) y, (int) width, (int) height);
    }

    public VideoRect(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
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

    public VideoRect getRect() {
        // Returns this same object, not a copy.
        return this;
    }
}
