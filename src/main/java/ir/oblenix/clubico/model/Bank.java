/*
 * Holds a bank's group id, name and logo as set through its setters.
 */
package ir.oblenix.clubico.model;

/**
 * A bank, as listed for bill and top-up payments.
 */
public class Bank {

    /**
     * An int group id, read through getGid.
     */
    private int gid;
    private String name;
    private String logo;

    public int getGid() {
        return gid;
    }

    public void setGid(int gid) {
        this.gid = gid;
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
}
