package sct.com.matrixcontroller;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
