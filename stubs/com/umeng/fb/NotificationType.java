/*
 * Stand-in for Umeng's feedback SDK, which no package registry serves: how a new reply would be
 * announced.
 */
package com.umeng.fb;

public enum NotificationType {
    /**
     * Umeng's enum also offers NotificationBar; this stub has only AlertDialog.
     */
    AlertDialog
}
