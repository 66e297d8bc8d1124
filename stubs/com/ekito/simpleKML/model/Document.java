// Stand-in for SimpleKML (com.ekito.simpleKML, not served here): Document.
package com.ekito.simpleKML.model;

public class Document extends Container {
}
