// Stand-in for SimpleKML (com.ekito.simpleKML, not served here): Serializer, which writes a Kml
// model as KML 2.2 XML and reads one back (Document, Folder and Placemark with their name,
// description and Point; other elements are passed over).
package com.ekito.simpleKML;

import android.util.Xml;

import com.ekito.simpleKML.model.Container;
import com.ekito.simpleKML.model.Coordinate;
import com.ekito.simpleKML.model.Document;
import com.ekito.simpleKML.model.Feature;
import com.ekito.simpleKML.model.Folder;
import com.ekito.simpleKML.model.Geometry;
import com.ekito.simpleKML.model.Kml;
import com.ekito.simpleKML.model.Placemark;
import com.ekito.simpleKML.model.Point;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Serializer {
    private static final String NAMESPACE = "http://www.opengis.net/kml/2.2";

    /** Writes the file (its folder must exist) and returns it. */
    public File write(Kml kml, File file) throws Exception {
        try (OutputStream out = new FileOutputStream(file)) {
            XmlSerializer xml = Xml.newSerializer();
            xml.setOutput(out, "UTF-8");
            xml.startDocument("UTF-8", null);
            xml.setPrefix("", NAMESPACE);
            xml.startTag(NAMESPACE, "kml");
            if (kml.getFeature() != null) {
                write(xml, kml.getFeature());
            }
            xml.endTag(NAMESPACE, "kml");
            xml.endDocument();
        }
        return file;
    }

    private static void write(XmlSerializer xml, Feature feature) throws IOException {
        // Every Feature that is not a Placemark or a Folder is written under a Document tag in
        // this stub, whereas SimpleKML writes each feature type under its own element.
        String tag = feature instanceof Placemark ? "Placemark" : feature instanceof Folder ? "Folder" : "Document";
        xml.startTag(NAMESPACE, tag);
        text(xml, "name", feature.getName());
        text(xml, "description", feature.getDescription());
        if (feature instanceof Container) {
            for (Feature child : ((Container) feature).getFeatureList()) {
                write(xml, child);
            }
        } else {
            for (Geometry geometry : ((Placemark) feature).getGeometryList()) {
                xml.startTag(NAMESPACE, "Point");
                // Each geometry is cast to Point and written as one, so only points come out here;
                // SimpleKML also writes lines and polygons.
                text(xml, "coordinates", ((Point) geometry).getCoordinates().toString());
                xml.endTag(NAMESPACE, "Point");
            }
        }
        xml.endTag(NAMESPACE, tag);
    }

    private static void text(XmlSerializer xml, String tag, String text) throws IOException {
        if (text != null) {
            xml.startTag(NAMESPACE, tag).text(text).endTag(NAMESPACE, tag);
        }
    }

    public Kml read(InputStream in) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, null);
        parser.nextTag();
        Kml kml = new Kml();
        int depth = parser.getDepth();
        while (nextChild(parser, depth)) {
            if (isFeature(parser.getName())) {
                kml.setFeature(readFeature(parser));
            }
        }
        return kml;
    }

    private static boolean isFeature(String tag) {
        return "Document".equals(tag) || "Folder".equals(tag) || "Placemark".equals(tag);
    }

    /** Moves to the next child element of the element at depth; false at its end. */
    private static boolean nextChild(XmlPullParser parser, int depth) throws Exception {
        while (true) {
            int event = parser.next();
            if (event == XmlPullParser.END_TAG && parser.getDepth() == depth) {
                return false;
            }
            if (event == XmlPullParser.START_TAG && parser.getDepth() == depth + 1) {
                return true;
            }
        }
    }

    private static Feature readFeature(XmlPullParser parser) throws Exception {
        String tag = parser.getName();
        Feature feature = "Placemark".equals(tag) ? new Placemark() : "Folder".equals(tag) ? new Folder() : new Document();
        int depth = parser.getDepth();
        while (nextChild(parser, depth)) {
            String child = parser.getName();
            if ("name".equals(child)) {
                feature.setName(parser.nextText());
            } else if ("description".equals(child)) {
                feature.setDescription(parser.nextText());
            } else if (feature instanceof Container && isFeature(child)) {
                ((Container) feature).getFeatureList().add(readFeature(parser));
            } else if (feature instanceof Placemark && "Point".equals(child)) {
                Point point = new Point();
                int pointDepth = parser.getDepth();
                while (nextChild(parser, pointDepth)) {
                    if ("coordinates".equals(parser.getName())) {
                        point.setCoordinates(new Coordinate(parser.nextText()));
                    }
                }
                ((Placemark) feature).getGeometryList().add(point);
            }
        }
        return feature;
    }
}
