package com.pririlix.sunsurveyorcore.model;

/** What an entry of a rise/set table stands for. The order is the one the callers' tables record. */
public enum EventType {
    CurrentSun, Sunrise, Sunset, SolarNoon, DawnCivil, DawnNautical, DawnAstronomical, DuskCivil,
    DuskNautical, DuskAstronomical, GoldenHourMorningEnd, GoldenHourEveningBegin, BlueHourMorningBegin,
    BlueHourMorningEnd, BlueHourEveningBegin, BlueHourEveningEnd, CurrentMoon, Moonrise, Moonset, Hour,
    HalfHour, QuarterHour, FiveMinute, NewMoon, FullMoon, FirstQuarter, LastQuarter
}
