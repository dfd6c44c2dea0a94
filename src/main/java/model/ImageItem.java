/*
 * Holds only the MediaStore row id of one image, fixed at construction.
 */
package model;

/** One image of MediaStore, known by its row id. */
public class ImageItem {
    private final long id;

    public ImageItem(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
