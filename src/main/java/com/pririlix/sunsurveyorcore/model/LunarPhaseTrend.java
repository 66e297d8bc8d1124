/*
 * Direction of the moon's phase; Waxing while elongation is below 180 degrees.
 */
package com.pririlix.sunsurveyorcore.model;

public enum LunarPhaseTrend {
    Waxing, Waning
}
