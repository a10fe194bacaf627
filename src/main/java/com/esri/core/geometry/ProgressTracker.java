package com.esri.core.geometry;

/**
 * Handed to a long geodesic operation of the engine, which may report its
 * progress through it.
 */
public class ProgressTracker {
}
