package ir.oblenix.clubico.model;

/**
 * One cover card of an organization's home screen.
 */
public class Cover {

    /**
     * Not Serializable; an Organization stored through Gson does not need that.
     */
    private int id;
    private String image;

    public void setId(int id) {
        this.id = id;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }
}
