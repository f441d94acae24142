package com.ttlock.bl.sdk.util;

import java.math.BigInteger;

public class FeatureValueUtil {

    /**
     * The feature value is a hex string of feature bits; feature n is bit n.
     */
    public static boolean isSupportFeatureValue(String featureValue, int feature) {
        try {
            return new BigInteger(featureValue, 16).testBit(feature);
        } catch (Exception e) {
            return false;
        }
    }
}
