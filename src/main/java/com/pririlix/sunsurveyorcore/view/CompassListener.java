package com.pririlix.sunsurveyorcore.view;

import com.pririlix.sunsurveyorcore.event.DataEvent;

/** A view that an InfoPanel keeps informed. */
public interface CompassListener {

	/** Called when the listener is added to the panel, before any event. */
	void setListener(InfoPanel infoPanel);

	void onEvent(DataEvent event);

	/** Called when the panel pauses; the listener notes where it stands. */
	void markLocationSnapshot();

	/** Called when the panel lets the listener go. */
	void onDetach();
}
