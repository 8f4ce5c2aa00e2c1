package com.support.libs.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One folder of images; entry is the cover (the newest image).
 */
public class Group {
    public String title;
    public String path;
    public Entry entry;
    /**
     * Starts as an empty list, so entries can be added without a null check.
     */
    public List<Entry> entries = new ArrayList<>();
}
