// Stand-in for the car firmware's instrument device, which only BYD head units hold. It lives in
// stubs/, on the test class path only, so that the bridge's car-side jobs run without the car.
// Getters return the current reading, which a test or the run sets; setters store what the car
// was told. Setting instance to null takes the device away; a new instance resets it.
package android.hardware.bydauto.instrument;

import android.content.Context;

public class BYDAutoInstrumentDevice {

    public static BYDAutoInstrumentDevice instance = new BYDAutoInstrumentDevice();

    public int outCarTemperature;

    public static BYDAutoInstrumentDevice getInstance(Context context) {
        return instance;
    }

    public int getOutCarTemperature() {
        return outCarTemperature;
    }
}
