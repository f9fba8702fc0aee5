// Stand-in for the car firmware's statistic device, which only BYD head units hold. It lives in
// stubs/, on the test class path only, so that the bridge's car-side jobs run without the car.
// Getters return the current reading, which a test or the run sets; setters store what the car
// was told. Setting instance to null takes the device away; a new instance resets it.
package android.hardware.bydauto.statistic;

import android.content.Context;

public class BYDAutoStatisticDevice {

    public static BYDAutoStatisticDevice instance = new BYDAutoStatisticDevice();

    public double elecPercentageValue;
    public int evMileageValue;
    public int totalMileageValue;

    public static BYDAutoStatisticDevice getInstance(Context context) {
        return instance;
    }

    public double getElecPercentageValue() {
        return elecPercentageValue;
    }

    public int getEVMileageValue() {
        return evMileageValue;
    }

    public int getTotalMileageValue() {
        return totalMileageValue;
    }
}
