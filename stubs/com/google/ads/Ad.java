/*
 * Stand-in for the old AdMob SDK, which no package registry serves: the type of an ad.
 */
package com.google.ads;

/**
 * Declares no methods, unlike AdMob's Ad interface.
 */
public interface Ad {
}
