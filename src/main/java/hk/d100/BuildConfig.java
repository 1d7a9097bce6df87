package hk.d100;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
