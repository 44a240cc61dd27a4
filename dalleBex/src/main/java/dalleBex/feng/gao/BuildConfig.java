package dalleBex.feng.gao;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
