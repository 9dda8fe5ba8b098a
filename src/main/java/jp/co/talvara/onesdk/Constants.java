/*
 * Groups integer service category codes, numbered from zero, that can be given as the category id
 * sent in each request's cat parameter.
 */
package jp.co.talvara.onesdk;

public class Constants {
    public class ServiceCategories {
        public static final int TEST = 0;
        public static final int SSP = 1;
        public static final int MRAID = 2;
        public static final int VAST = 3;
        public static final int INTERSTITIAL = 4;
        public static final int REWARD = 5;
        public static final int IN_APP_PURCHASE = 6;

    }
}
