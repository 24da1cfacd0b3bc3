package talking.crazy.le;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
