/*
 * Holds one push message's token, title, body, image, creation time and type as given to its
 * setters.
 */
package ir.oblenix.clubico.model;

/**
 * A received push message.
 */
public class NotificationItem {

    /**
     * The token can only be set here.
     */
    private String token;
    private String title;
    private String body;
    private String image;
    /**
     * The creation time is kept as text exactly as it was set.
     */
    private String createdAt;
    /**
     * An int type that reads 0 until setType is called.
     */
    private int type;

    public void setToken(String token) {
        this.token = token;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public void setType(int type) {
        this.type = type;
    }
}
