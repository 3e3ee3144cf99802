package wms.xoom2mespeakersfix;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
