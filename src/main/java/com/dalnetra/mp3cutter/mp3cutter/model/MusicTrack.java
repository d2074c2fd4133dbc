/*
 * A mutable holder for one audio row, filled through setters after the no-argument constructor;
 * path, album id, title, artist and duration can be read back. It is Serializable so a whole track
 * can travel in an Intent extra, which needs every field to stay serializable, as these ints and
 * Strings are.
 */
package com.dalnetra.mp3cutter.mp3cutter.model;

import java.io.Serializable;

/**
 * One MediaStore audio row. Serializable, since the cutter receives it in the "music" extra.
 */
public class MusicTrack implements Serializable {
    private int id, albumId;
    /**
     * Strings stay null and ints zero until their setters run, since no constructor sets them.
     */
    private String path, name, title, artist, album, duration;

    public void setId(int id) {
        this.id = id;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getAlbumId() {
        return albumId;
    }

    public void setAlbumId(int albumId) {
        this.albumId = albumId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    /**
     * Milliseconds as text, as MediaStore gives it.
     */
    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }
}
