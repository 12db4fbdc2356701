/*
 * Holds one organization's ids, names, logo, cover cards and news items. Because it is stored
 * through Gson with the User, the lists go into that stored form too.
 */
package ir.oblenix.clubico.model;

import java.util.ArrayList;

/**
 * An organization the member belongs to. Stored with the User through Gson.
 */
public class Organization {

    private int id;
    /**
     * The parent is an int id, read through getParent; it reads 0 until set.
     */
    private int parent;
    private String groupName;
    private String name;
    private String logo;
    /**
     * Null until setCovers is called; the getter returns this same list.
     */
    private ArrayList<Cover> covers;
    /**
     * Null until setNews is called; the getter returns this same list.
     */
    private ArrayList<News> news;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getParent() {
        return parent;
    }

    public void setParent(int parent) {
        this.parent = parent;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public ArrayList<Cover> getCovers() {
        return covers;
    }

    public void setCovers(ArrayList<Cover> covers) {
        this.covers = covers;
    }

    public ArrayList<News> getNews() {
        return news;
    }

    public void setNews(ArrayList<News> news) {
        this.news = news;
    }
}
