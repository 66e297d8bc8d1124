/*
 * Shows the day's sun and moon events as two text lists, rebuilt on every sky model update while
 * the fragment is resumed. onResume registers with the SkyModel and onPause unregisters, so a
 * paused screen does no work. Each update points the shared SunMoonCalculator at the model's zone,
 * place and time. fill then turns each rise-set table into lines, skipping events flagged absent,
 * events below the cutoff altitude, and unnamed events other than hourly marks.
 */
package com.dorrevan.app.module.ephemeris;

import android.os.Bundle;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pririlix.dorrevan.R;
import com.pririlix.sunsurveyorcore.model.EventType;
import com.pririlix.sunsurveyorcore.model.RiseSetEvent;
import com.pririlix.sunsurveyorcore.model.RiseSetTable;
import com.pririlix.sunsurveyorcore.model.SkyModel;
import com.pririlix.sunsurveyorcore.model.SunMoonCalculator;
import com.pririlix.sunsurveyorcore.utility.FormatUtil;

import settings.AppSettings;

/**
 * The ephemeris mode: the day's sun and moon events for the sky model's place, date and zone,
 * from the calculator Details reads, one line each (time, event, azimuth, altitude). Like
 * Details, the sun's table stops at astronomical twilight and the moon's at the horizon.
 */
public class EphemerisFragment extends Fragment implements SkyModel.ModelListener {
	/**
	 * In degrees: the depth of astronomical twilight. Sun events lower than this are not listed.
	 */
	private static final float TWILIGHT_ALTITUDE = -18.0f;
	private static final float HORIZON_ALTITUDE = 0.0f;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_ephemeris, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();
		SkyModel.getInstance().addListener(this);
	}

	@Override
	public void onPause() {
		SkyModel.getInstance().removeListener(this);
		super.onPause();
	}

	@Override
	public void onSkyUpdate(SkyModel model) {
		SunMoonCalculator calculator = SunMoonCalculator.getInstance();
		// The calculator is a shared singleton, so this replaces whatever zone, place and time
		// another screen last gave it.
		calculator.setTimeZone(model.getTimezone());
		calculator.setLocationAndTime(model.getLocation(), model.getTimeMillis());
		fill(R.id.ephemeris_sun, calculator.getCurrentData().getSunTable(), TWILIGHT_ALTITUDE);
		fill(R.id.ephemeris_moon, calculator.getCurrentData().getMoonTable(), HORIZON_ALTITUDE);
	}

	private void fill(int viewId, RiseSetTable table, float lowestAltitude) {
		// Reads back the zone just set in onSkyUpdate, so the events show as wall times in the sky
		// model's zone.
		Time time = new Time(SunMoonCalculator.getInstance().getTimeZone().getID());
		StringBuilder text = new StringBuilder();
		for (RiseSetEvent event : table.getEvents()) {
			int label = label(event.getType());
			// Example: a sun event at −20° is dropped because it is below −18°. An Hour mark has
			// label 0 but is kept and shown without a name. Any other type with label 0 is
			// dropped.
			if (event.absent || event.getAltitude() < lowestAltitude || (label == 0 && event.getType() != EventType.Hour)) {
				continue;
			}
			time.set(event.getTime());
			// Each line reads "time  name  azimuth  altitude", with two spaces between parts. The
			// name and its spacing are left out for hourly marks, and the azimuth is true or
			// magnetic according to the true-north setting.
			text.append(FormatUtil.formatTime(getActivity(), time)).append("  ")
					.append(label == 0 ? "" : getString(label) + "  ")
					.append(FormatUtil.formatAzimuth(AppSettings.getInstance().isTrueNorth() ? event.getTrueAzimuth() : event.getMagneticAzimuth()))
					.append("  ").append(FormatUtil.formatAngle(event.getAltitude())).append('\n');
		}
		((TextView) getView().findViewById(viewId)).setText(text);
	}

	/** Details' name for the event; 0 for marks and current positions. */
	private static int label(EventType type) {
		switch (type) {
			case Sunrise: return R.string.act_details_sun_rise;
			case Sunset: return R.string.act_details_sun_set;
			case SolarNoon: return R.string.act_details_sun_noon;
			case DawnCivil: return R.string.act_details_twi_dawn_c_abbrev;
			case DawnNautical: return R.string.act_details_twi_dawn_n_abbrev;
			case DawnAstronomical: return R.string.act_details_twi_dawn_a_abbrev;
			case DuskCivil: return R.string.act_details_twi_dusk_c_abbrev;
			case DuskNautical: return R.string.act_details_twi_dusk_n_abbrev;
			case DuskAstronomical: return R.string.act_details_twi_dusk_a_abbrev;
			case GoldenHourMorningEnd: return R.string.act_details_golden_hour_end;
			case GoldenHourEveningBegin: return R.string.act_details_golden_hour_begin;
			case BlueHourMorningBegin:
			case BlueHourEveningBegin: return R.string.act_details_blue_hour_begin;
			case BlueHourMorningEnd:
			case BlueHourEveningEnd: return R.string.act_details_blue_hour_end;
			case Moonrise: return R.string.act_details_moon_rise;
			case Moonset: return R.string.act_details_moon_set;
			// Any type not listed, Hour included, gets 0, which fill treats as having no name.
			default: return 0;
		}
	}
}
