package in.co.quarerex.library;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig
{
	public static final boolean DEBUG = false;
	public static final String LIBRARY_PACKAGE_NAME = "in.co.quarerex.library";
	public static final String BUILD_TYPE = "release";
	public static final String SDK_VERSION = "1.0.6";
}
