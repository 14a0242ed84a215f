/*
 * Stand-in for the old AdMob SDK, which no package registry serves: a request for an ad, and why
 * one failed.
 */
package com.google.ads;

public class AdRequest {
    /**
     * Has no constants, unlike AdMob's ErrorCode, which lists failure reasons.
     */
    public enum ErrorCode {
    }
}
