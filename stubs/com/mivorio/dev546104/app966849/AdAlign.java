/*
 * Stand-in for the ad network's placement names (see AdManager): where on a screen an ad goes.
 */
package com.mivorio.dev546104.app966849;

public class AdAlign {

    public enum Placement {
        CONTENT
    }
}
