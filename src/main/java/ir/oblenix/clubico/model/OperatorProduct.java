/*
 * Holds one product's ids, title and price for an operator.
 */
package ir.oblenix.clubico.model;

/**
 * A product (charge amount, package or bill type) of an operator.
 */
public class OperatorProduct {

    private int id;
    /**
     * A string id kept next to the int id, with only a setter here.
     */
    private String oid;
    private String title;
    /**
     * The price is kept as text, as given to setPrice.
     */
    private String price;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setOid(String oid) {
        this.oid = oid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }
}
