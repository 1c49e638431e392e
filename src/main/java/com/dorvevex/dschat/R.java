package com.dorvevex.dschat;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 2130837505;
        public static int exit_hint = 2130837506;
        public static int api_key_required = 2130837504;
        public static int open_platform = 2130837507;
    }

    public static final class style {
        private style() {}
        public static int Theme_DeepSeekChatbot = 2130903040;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher = 2130771968;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 2130968576;
        public static int data_extraction_rules = 2130968577;
    }
}
