package com.npaw.youbora.plugins.insidesecurexoplayer;

public final class R {
    private R(){
        // unused
    }

    public static final class string {
        public static final int app_name = 2131361815;

        private string() {
        }
    }
}
