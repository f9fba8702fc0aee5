// Stand-in for the car firmware's charging device, which only BYD head units hold. It lives in
// stubs/, on the test class path only, so that the bridge's car-side jobs run without the car.
// Getters return the current reading, which a test or the run sets; setters store what the car
// was told. Setting instance to null takes the device away; a new instance resets it.
package android.hardware.bydauto.charging;

import android.content.Context;

public class BYDAutoChargingDevice {

    public static BYDAutoChargingDevice instance = new BYDAutoChargingDevice();

    public int chargingState;

    public static BYDAutoChargingDevice getInstance(Context context) {
        return instance;
    }

    public int getChargingState() {
        return chargingState;
    }
}
