/*
 * Holds one promoted app: its display name, target link and icon URL. AppLinkLoader.parseAppList
 * fills these from the application_name, application_link and icon_link fields.
 */
package com.dalnetra.mp3cutter.splashexit.model;

public class AppItem {
    private String name, link, iconLink;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getIconLink() {
        return iconLink;
    }

    public void setIconLink(String iconLink) {
        this.iconLink = iconLink;
    }
}
