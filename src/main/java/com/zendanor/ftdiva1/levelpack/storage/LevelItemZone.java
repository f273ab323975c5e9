/*
 * Value holder for one hit circle: centre (x, y) and radius r, read only through getters, with
 * toString listing all three for logs.
 */
package com.zendanor.ftdiva1.levelpack.storage;

/**
 * A hit circle of a level item, in the level's image coordinates.
 */
public class LevelItemZone {
    private float x;
    private float y;
    private float r;

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getR() {
        return r;
    }

    @Override
    public String toString() {
        return "LevelItemZone{" +
                "x=" + x +
                ", y=" + y +
                ", r=" + r +
                '}';
    }
}
