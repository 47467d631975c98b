package com.aldaria.lapoenya;

/**
 * What a screen holds of its cache service connection besides the service; the screens clear it
 * when the service disconnects and keep nothing in it yet.
 */
final class CacheHelper {
}
