package de.telvizo;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
