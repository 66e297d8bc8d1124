// Stand-in for SimpleKML (com.ekito.simpleKML, not served here): Feature, a named KML element (Document, Folder or Placemark).
package com.ekito.simpleKML.model;

public abstract class Feature {
    private String name;
    private String description;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
