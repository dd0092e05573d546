package raldeto.soft.LongLaserBattery;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
