/*
 * Holds one package's id, color, icon, price, title and feature list. Because it is stored in the
 * preferences through Gson, its fields make up the saved form.
 */
package ir.oblenix.clubico.model;

import java.util.ArrayList;

/**
 * A membership package. Stored in the preferences through Gson.
 */
public class Plan {

    private int id;
    /**
     * The color is kept as a string, as given to setColor.
     */
    private String color;
    private String icon;
    /**
     * The price is a long, so it can hold values beyond the range of int.
     */
    private long price;
    private String title;
    /**
     * The features can only be set here and are null until setFeatures is called.
     */
    private ArrayList<String> features;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public long getPrice() {
        return price;
    }

    public void setPrice(long price) {
        this.price = price;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setFeatures(ArrayList<String> features) {
        this.features = features;
    }
}
