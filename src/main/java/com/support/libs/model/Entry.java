package com.support.libs.model;

/**
 * One image on the device: its file path, display name and date added.
 */
public class Entry {
    public String path;
    public String name;
    public long time;

    public Entry(String path, String name, long time) {
        this.path = path;
        this.name = name;
        this.time = time;
    }

    /**
     * Paths compare ignoring case. An entry with a null path equals nothing, not even itself.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof Entry && path != null && path.equalsIgnoreCase(((Entry) o).path);
    }

    /**
     * Lowercased, so paths that are equal ignoring case hash alike.
     */
    @Override
    public int hashCode() {
        return path == null ? 0 : path.toLowerCase().hashCode();
    }
}
