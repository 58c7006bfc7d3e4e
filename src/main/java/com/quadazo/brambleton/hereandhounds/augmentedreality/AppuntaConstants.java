package com.quadazo.brambleton.hereandhounds.augmentedreality;

/**
 * Settings of the augmented-reality screen.
 */
public class AppuntaConstants {

    /**
     * Radius in metres of the places shown. The smart button that opens the screen sets it from
     * its radius just before starting it.
     */
    public static int MAX_DISTANCE = 1000;
}
