package com.jpardogo.android.googleprogressbar.library;

public final class R {

    public static final class array {

        public static final int google_colors = 2131427328;

    }

    public static final class integer {

        public static final int default_type = 2131558404;

    }

    public static final class styleable {

        /**
         * GoogleProgressBar_type indexes element 0 of this array and GoogleProgressBar_colors
         * indexes element 1.
         */
        public static final int[] GoogleProgressBar = {

                2130772246, 2130772247
        };

        public static final int GoogleProgressBar_colors = 1;

        public static final int GoogleProgressBar_type = 0;

    }
}
