/*
 * Holds the club configuration as read-only values: Gson sets the private fields by reflection
 * from the JSON names, and the getters return them. SessionManager stores the object back as JSON
 * with the same names, so renaming a field breaks both the server mapping and the stored copy.
 */
package com.zenvovel.prat.model;

import java.util.List;

/**
 * Club configuration as sent by the server; Gson fills the fields by name. The color is a hex
 * RRGGBB string without "#".
 */
public class ConfigClub {

    private String name;
    private String color;
    private String description;
    private String address;
    private String phones;
    private String email;
    private String website;
    private String facebook;
    private String twitter;
    /**
     * A missing latitude or longitude stays 0, and a missing string or menu stays null, so 0 or
     * null here means the server sent none.
     */
    private float latitude;
    private float longitude;
    private String legalPath;
    private Menu menu;

    /** Menú del club: nodos de primer nivel. */
    public static class Menu {
        /**
         * Null when the JSON has no nodes list.
         */
        private List<Node> nodes;

        public List<Node> getNodes() {
            return nodes;
        }
    }

    public String getName() {
        return name;
    }

    public String getColor() {
        return color;
    }

    public String getDescription() {
        return description;
    }

    public String getAddress() {
        return address;
    }

    public String getPhones() {
        return phones;
    }

    public String getEmail() {
        return email;
    }

    public String getWebsite() {
        return website;
    }

    public String getFacebook() {
        return facebook;
    }

    public String getTwitter() {
        return twitter;
    }

    public float getLatitude() {
        return latitude;
    }

    public float getLongitude() {
        return longitude;
    }

    public String getLegalPath() {
        return legalPath;
    }

    public Menu getMenu() {
        return menu;
    }
}
