package com.quanozo.saassdk;

public final class BuildConfig {
}
