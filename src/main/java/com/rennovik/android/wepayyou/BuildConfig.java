package com.rennovik.android.wepayyou;

public final class BuildConfig {
	public static final boolean DEBUG = false;
}
