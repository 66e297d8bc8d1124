// Stand-in for SimpleKML (com.ekito.simpleKML, not served here): Placemark, a feature with geometries.
package com.ekito.simpleKML.model;

import java.util.ArrayList;
import java.util.List;

public class Placemark extends Feature {
    private List<Geometry> geometryList = new ArrayList<>();

    public List<Geometry> getGeometryList() {
        return geometryList;
    }

    public void setGeometryList(List<Geometry> geometryList) {
        this.geometryList = geometryList;
    }
}
