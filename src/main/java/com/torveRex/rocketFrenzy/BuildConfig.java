package com.torveRex.rocketFrenzy;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
