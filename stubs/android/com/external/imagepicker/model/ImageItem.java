/* Replacement for the image picker's ImageItem, which can't be had here: one image of a picker grid. */
package com.external.imagepicker.model;

import java.io.Serializable;

public class ImageItem implements Serializable {

    public String path;
    public String name;
    public long time;
    /** 1 marks the "add" tile of a grid, which holds no image. */
    public int type;

    public ImageItem(String path, String name, long time) {
        this.path = path;
        this.name = name;
        this.time = time;
    }
}
