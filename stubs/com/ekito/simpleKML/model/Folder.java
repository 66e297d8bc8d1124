// Stand-in for SimpleKML (com.ekito.simpleKML, not served here): Folder.
package com.ekito.simpleKML.model;

public class Folder extends Container {
}
