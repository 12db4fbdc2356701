/*
 * Holds one shop product's id, name, price, stock and count. It must stay Serializable with only
 * serializable fields, because lists of products are put into a Bundle.
 */
package ir.oblenix.clubico.model;

import java.io.Serializable;

/**
 * A product of a club's shop. Serializable because a list of them is passed in a Bundle.
 */
public class Product implements Serializable {

    private int id;
    private String name;
    /**
     * The price is kept as text, not as a number.
     */
    private String price;
    /**
     * The stock and count are separate ints, each with its own getter and setter.
     */
    private int stock;
    /**
     * A mutable count that reads 0 until setCount is called.
     */
    private int count;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public int getStock() {
        return stock;
    }

    public void setStock(int stock) {
        this.stock = stock;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
