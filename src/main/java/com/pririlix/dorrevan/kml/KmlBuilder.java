/*
 * Builds a simpleKML object tree for one saved location: a point nested in a placemark, which sits
 * in a document set as the Kml's feature.
 */
package com.pririlix.dorrevan.kml;

import android.content.Context;

import com.ekito.simpleKML.model.Coordinate;
import com.ekito.simpleKML.model.Document;
import com.ekito.simpleKML.model.Kml;
import com.ekito.simpleKML.model.Placemark;
import com.ekito.simpleKML.model.Point;
import com.pririlix.dorrevan.R;
import com.pririlix.sunsurveyorcore.storage.SurveyItem;

/** The KML of a place: a document named for the app holding the place's placemark. */
public final class KmlBuilder {

	private KmlBuilder() {}

	public static Kml build(Context context, SurveyItem item) {
		Point point = new Point();
		// KML orders coordinates as longitude, latitude, altitude, so longitude is passed first
		// here.
		point.setCoordinates(new Coordinate(item.longitude, item.latitude, item.altitude));
		Placemark placemark = new Placemark();
		placemark.setName(item.name);
		placemark.setDescription(item.notes);
		placemark.getGeometryList().add(point);
		Document document = new Document();
		// The document's name comes from a string resource, which is why a Context is needed.
		document.setName(context.getString(R.string.app_name));
		document.getFeatureList().add(placemark);
		Kml kml = new Kml();
		kml.setFeature(document);
		return kml;
	}
}
