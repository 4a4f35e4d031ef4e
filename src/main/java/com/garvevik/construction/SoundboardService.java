/*
 * Reuses AudioService unchanged except for the prefix its actions are matched against.
 */
package com.garvevik.construction;

/**
 * The soundboard's player: an AudioService whose actions start with
 * com.garvevik.construction.soundboard.action.
 */
public class SoundboardService extends AudioService {
    @Override
    String getActionPrefix() {
        return "com.garvevik.construction.soundboard.action.";
    }
}
