/*
 * Exposes, through a lazily made singleton, the host flags that callers branch on; every flag is a
 * constant false.
 */
package com.evraren.api;

/**
 * Which of the maker's fixed stat hosts this build targets. This build targets none of them, so
 * the stat domain comes from the manifest meta-data or SelvasStatisticsV2.setHubStatUrl.
 */
public class Constants {

    private static Constants sConstants;

    /**
     * Not synchronized, but the instance holds no state, so any instance answers the same.
     */
    public static Constants getInstance() {
        if (sConstants == null) {
            sConstants = new Constants();
        }

        return sConstants;
    }

    public boolean isFrAPI2() {
        return false;
    }

    public boolean isBMLive() {
        return false;
    }

    public boolean isHubAPI2() {
        return false;
    }
}
