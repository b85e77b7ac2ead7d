package com.valmebex.joonkids.screentimecontrols;

public final class R {
    private R() {}

    public static final class layout {
        private layout() {}

        public static final int activity_app_selection = 0x7f0b001d;
        public static final int activity_lock_overlay = 0x7f0b001e;
        public static final int activity_permission_guide = 0x7f0b001f;
        public static final int item_app_selection = 0x7f0b0023;
    }

    public static final class id {
        private id() {}

        public static final int lock_image = 0x7f080077;
        public static final int logo_image = 0x7f080078;
        public static final int text_description = 0x7f0800c0;
        public static final int text_title = 0x7f0800c1;

        public static final int app_checkbox = 0x7f080047;
        public static final int app_icon = 0x7f080048;
        public static final int app_list_view = 0x7f080049;
        public static final int app_name = 0x7f08004a;
        public static final int cancel_button = 0x7f080051;
        public static final int consent_checkbox = 0x7f080057;
        public static final int done_button = 0x7f080061;
        public static final int permission_button = 0x7f080088;
        public static final int permission_description = 0x7f080089;
        public static final int policy_disclosure = 0x7f08008a;
        public static final int privacy_policy_link = 0x7f08008b;
        public static final int save_button = 0x7f080091;
    }

    public static final class drawable {
        private drawable() {}

        public static final int joon_logo = 0x7f070078;
        public static final int surprised_squelchee = 0x7f070085;
    }

    public static final class string {
        private string() {}
        public static final int accessibility_service_description = 0x7f0e0047;
    }

    public static final class xml {
        private xml() {}

        public static final int accessibility_service_config = 0x7f110000;
        public static final int device_admin_receiver = 0x7f110001;
    }
}
