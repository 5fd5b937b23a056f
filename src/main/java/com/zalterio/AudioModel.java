/*
 * Holds the path, title, album and artist of one audio entry as plain strings with getters and
 * setters; the list adapter shows the title and artist and filters on title, artist and album.
 */
package com.zalterio;

/**
 * One audio file of the device's media store, as the select screen lists it.
 */
public class AudioModel {
    private String aPath;
    private String aName;
    private String aAlbum;
    private String aArtist;

    public String getaPath() {
        return aPath;
    }

    public void setaPath(String aPath) {
        this.aPath = aPath;
    }

    public String getaName() {
        return aName;
    }

    public void setaName(String aName) {
        this.aName = aName;
    }

    public String getaAlbum() {
        return aAlbum;
    }

    public void setaAlbum(String aAlbum) {
        this.aAlbum = aAlbum;
    }

    public String getaArtist() {
        return aArtist;
    }

    public void setaArtist(String aArtist) {
        this.aArtist = aArtist;
    }
}
