/*
 * Plain holder of a category's id, name, logo and parent id.
 */
package ir.oblenix.clubico.model;

/**
 * A club category; parentId links a sub-category to its parent.
 */
public class Category {

    private int id;
    private String name;
    private String logo;
    /**
     * Compared against another category's id to link the two; an int field defaults to 0 when
     * never set.
     */
    private int parentId;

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

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public int getParentId() {
        return parentId;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }
}
