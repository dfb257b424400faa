package se.bellelix.runbit;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
}
