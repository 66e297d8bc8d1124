// Stand-in for SimpleKML (com.ekito.simpleKML, not served here): Kml, the root of a KML document.
package com.ekito.simpleKML.model;

public class Kml {
    private Feature feature;

    public Feature getFeature() {
        return feature;
    }

    public void setFeature(Feature feature) {
        this.feature = feature;
    }
}
