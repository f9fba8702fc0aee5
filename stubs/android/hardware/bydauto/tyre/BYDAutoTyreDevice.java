// Stand-in for the car firmware's tyre device, which only BYD head units hold. It lives in
// stubs/, on the test class path only, so that the bridge's car-side jobs run without the car.
// Getters return the current reading, which a test or the run sets; setters store what the car
// was told. Setting instance to null takes the device away; a new instance resets it.
package android.hardware.bydauto.tyre;

import android.content.Context;

public class BYDAutoTyreDevice {

    public static BYDAutoTyreDevice instance = new BYDAutoTyreDevice();

    /** Pressures by wheel, 1 to 4; index 0 is unused. */
    public double[] tyrePressureValue = new double[5];

    public static BYDAutoTyreDevice getInstance(Context context) {
        return instance;
    }

    public double getTyrePressureValue(int wheel) {
        return tyrePressureValue[wheel];
    }
}
