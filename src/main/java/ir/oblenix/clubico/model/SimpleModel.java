package ir.oblenix.clubico.model;

/**
 * An id and a name, as used for provinces and cities.
 */
public class SimpleModel {

    /**
     * id stays 0 and name stays null until set.
     */
    private int id;
    private String name;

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
}
