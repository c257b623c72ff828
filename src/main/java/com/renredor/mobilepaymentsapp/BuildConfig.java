package com.renredor.mobilepaymentsapp;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
