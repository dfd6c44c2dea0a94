/*
 * A single static list of ImageItem, shared by every caller and starting empty.
 */
package model;

import java.util.ArrayList;
import java.util.List;

/** The images the detail pager pages through; the grid a tap came from fills it. */
public class ImageRepository {
    public static List<ImageItem> images = new ArrayList<>();
}
