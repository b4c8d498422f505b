/*
 * Stand-in for the HorizontalWheel library (com.techdew.lib.HorizontalWheel), which no registry
 * here serves: told when the user starts and stops scrolling a wheel.
 */
package com.techdew.lib.HorizontalWheel;

public interface OnWheelScrollListener {
    void onScrollingStarted(AbstractWheel wheel);

    void onScrollingFinished(AbstractWheel wheel);
}
