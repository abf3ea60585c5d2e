package cn.weldatec;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
