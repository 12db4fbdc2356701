package ir.oblenix.clubico.model;

/**
 * One row of the settings list: code tells the rows apart, image is a drawable resource.
 */
public class Setting {

    /**
     * Every field is set only by the constructor; there are no setters.
     */
    private int code;
    /**
     * A drawable resource id, which is why it is an int.
     */
    private int image;
    private String title;
    private String description;

    public Setting(int code, int image, String title, String description) {
        this.code = code;
        this.image = image;
        this.title = title;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    public int getImage() {
        return image;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
