package com.ns.android.logger;

/* Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class bool {
        public static final int ns_logger_default_preference_file_logging=2131361797;
        public static final int ns_logger_default_preference_mint=2131361798;
    }
    public static final class string {
        public static final int ns_logger_preference_key_file_logging=2131165301;
        public static final int ns_logger_preference_key_mint=2131165302;
    }
}
