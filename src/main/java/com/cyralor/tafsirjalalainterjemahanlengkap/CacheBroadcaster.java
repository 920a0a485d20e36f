package com.cyralor.tafsirjalalainterjemahanlengkap;

/**
 * Marks a component that reports audio cache outcomes by local broadcast. Nothing is called through
 * it, so it declares no methods.
 */
public interface CacheBroadcaster {
}
