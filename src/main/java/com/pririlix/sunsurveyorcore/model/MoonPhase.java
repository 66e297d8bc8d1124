package com.pririlix.sunsurveyorcore.model;

/** The eight named phases, each an eighth of the lunation centred on its elongation. */
public enum MoonPhase {
    PhaseNew, PhaseWaxingCrescent, PhaseFirstQuarter, PhaseWaxingGibbous, PhaseFull, PhaseWaningGibbous,
    PhaseLastQuarter, PhaseWaningCrescent;

    static MoonPhase fromElongation(double elongationDeg) {
        return values()[(int) Math.floor(((elongationDeg + 22.5) % 360.0) / 45.0)];
    }
}
