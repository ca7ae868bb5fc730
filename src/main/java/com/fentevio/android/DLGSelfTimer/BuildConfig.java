package com.fentevio.android.DLGSelfTimer;

	public final class BuildConfig {
	    public final static boolean DEBUG = false;
	}
