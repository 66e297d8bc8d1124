package com.pririlix.sunsurveyorcore.model;

/** How a body meets the horizon (or a visibility window) within one day. */
public enum RiseSetState {
    StateNormal, StateNoRise, StateNoSet, StateAlwaysAbove, StateAlwaysBelow
}
