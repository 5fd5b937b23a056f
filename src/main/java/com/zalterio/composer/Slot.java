/*
 * Holds a composer slot's timing, pitch, tempo, repeat count, name and constructor-given ID, and
 * renders them as a JSON-style text object.
 */
package com.zalterio.composer;

public class Slot {
    public double start;
    public int repeats;
    public double end;
    public double pitch;
    public double tempo;
    public int id;
    public String name;

    public Slot(int i) {
        id = i;
    }

    @Override
    public String toString() {
        // Every value is written as quoted text, e.g. id 3 gives "3"; a null name gives "null".
        return "{\"id\" : \"" + Integer.toString(id) + "\", "
                + "\"start\" : \"" + Double.toString(start) + "\", "
                + "\"end\" : \"" + Double.toString(end) + "\", "
                + "\"pitch\" : \"" + Double.toString(pitch) + "\", "
                + "\"repeats\" : \"" + Integer.toString(repeats) + "\", "
                + "\"name\" : \"" + name + "\", "
                + "\"tempo\" : \"" + Double.toString(tempo) + "\"}";
    }
}
