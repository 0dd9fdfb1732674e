package com.zenvovel.prat.model;

import java.util.List;

/**
 * Menu node from the club config: {title, url, icon, children}. Children may be null.
 */
public class Node {

    /**
     * Gson fills these fields by name, so the names must match the JSON keys.
     */
    private String title;
    private String url;
    private String icon;
    private List<Node> children;

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getIcon() {
        return icon;
    }

    public List<Node> getChildren() {
        return children;
    }
}
