/*
 * Declares two callbacks for map animation: one while animating, taking a repeat flag, and one
 * when it finishes.
 */
package com.esri.android.map;

interface MapAnimationListener {
	public void onAnimating(boolean repeat);
	public void onAnimationFinished();
}
