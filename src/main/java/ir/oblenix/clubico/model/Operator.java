/*
 * Holds one operator's ids, name, logo and its list of OperatorProduct items, filled through
 * setters.
 */
package ir.oblenix.clubico.model;

import java.util.ArrayList;

/**
 * A mobile operator with its products.
 */
public class Operator {

    private int id;
    /**
     * A string id alongside the int id; only oid has a getter.
     */
    private String oid;
    private String doid;
    private String name;
    private String logo;
    /**
     * Null until setProducts is called; getProducts returns this same list, not a copy.
     */
    private ArrayList<OperatorProduct> products;

    public void setId(int id) {
        this.id = id;
    }

    public String getOid() {
        return oid;
    }

    public void setOid(String oid) {
        this.oid = oid;
    }

    public void setDoid(String doid) {
        this.doid = doid;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public ArrayList<OperatorProduct> getProducts() {
        return products;
    }

    public void setProducts(ArrayList<OperatorProduct> products) {
        this.products = products;
    }
}
