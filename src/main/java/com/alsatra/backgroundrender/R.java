package com.alsatra.backgroundrender;

/**
 * Resource ids for this plugin's own Android resources.
 */
public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int c2v_ic_render = 2131165272;
    }
}
