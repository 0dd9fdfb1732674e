package com.zenvovel.prat.model;

import java.io.Serializable;

/**
 * Drawer entry; the link is a URL or a short code such as "LOG" or "NOT". Serializable so the
 * menu can be kept in the saved instance state.
 */
public class MenuItem2 implements Serializable {

    /**
     * The fixed value means changing this class does not on its own make saved state unreadable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The fields are final, so an item never changes after it is built. Values, including nulls,
     * are kept exactly as given.
     */
    private final String title;
    private final String link;
    private final String icon;

    public MenuItem2(String title, String link, String icon) {
        this.title = title;
        this.link = link;
        this.icon = icon;
    }

    public String getTitle() {
        return title;
    }

    public String getLink() {
        return link;
    }

    public String getIcon() {
        return icon;
    }
}
