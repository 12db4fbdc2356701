package ir.oblenix.clubico.model;

import java.io.Serializable;

/**
 * A news item of an organization. Serializable because it is passed in a Bundle.
 */
public class News implements Serializable {

    /**
     * Serializable as it stands because every field is a String or a boolean.
     */
    private String title;
    private String description;
    /**
     * False when never set.
     */
    private boolean immediate;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isImmediate() {
        return immediate;
    }

    public void setImmediate(boolean immediate) {
        this.immediate = immediate;
    }
}
