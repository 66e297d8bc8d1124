// Stand-in for SimpleKML (com.ekito.simpleKML, not served here): Container, a feature holding other features.
package com.ekito.simpleKML.model;

import java.util.ArrayList;
import java.util.List;

public abstract class Container extends Feature {
    private List<Feature> featureList = new ArrayList<>();

    public List<Feature> getFeatureList() {
        return featureList;
    }

    public void setFeatureList(List<Feature> featureList) {
        this.featureList = featureList;
    }
}
