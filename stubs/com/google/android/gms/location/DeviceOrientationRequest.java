// Stand-in for Google Play services location (play-services-location 21.2+): DeviceOrientationRequest.
package com.google.android.gms.location;

public class DeviceOrientationRequest {
    final long samplingPeriodMicros;

    DeviceOrientationRequest(long samplingPeriodMicros) {
        this.samplingPeriodMicros = samplingPeriodMicros;
    }

    public static class Builder {
        private final long samplingPeriodMicros;

        public Builder(long samplingPeriodMicros) {
            this.samplingPeriodMicros = samplingPeriodMicros;
        }

        public DeviceOrientationRequest build() {
            return new DeviceOrientationRequest(samplingPeriodMicros);
        }
    }
}
