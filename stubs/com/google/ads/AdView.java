/*
 * Stand-in for the old AdMob SDK, which no package registry serves: the view that would show an
 * ad. The app only names the type; no ad is loaded or shown.
 */
package com.google.ads;

/**
 * Extends nothing here; AdMob's AdView is a RelativeLayout.
 */
public class AdView {
}
