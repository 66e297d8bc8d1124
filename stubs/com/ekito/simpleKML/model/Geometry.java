// Stand-in for SimpleKML (com.ekito.simpleKML, not served here): Geometry (here only Point).
package com.ekito.simpleKML.model;

public abstract class Geometry {
}
