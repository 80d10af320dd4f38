package com.zalvovo.alertable.model;

import com.zalvovo.alertable.Globals;

/**
 * One row of the location reference table: a place with its geographical classification code.
 */
public class Location {
    private final String code;
    private final String name;
    private final String nom;
    private final String scale;
    private final String subTitle;

    public Location(String code, String name, String nom, String scale, String subTitle) {
        this.code = code;
        this.name = name;
        this.nom = nom;
        this.scale = scale;
        this.subTitle = subTitle;
    }

    public String getCode() {
        return code;
    }

    /**
     * The French name when French is preferred and the place has one.
     */
    public String getName() {
        if (Globals.getPreferredLanguage().equals("fr") && nom != null && !nom.isEmpty()) {
            return nom;
        }
        return name;
    }

    public String getSubTitle() {
        return subTitle;
    }
}
