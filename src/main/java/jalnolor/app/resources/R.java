package jalnolor.app.resources;

public final class R {
    public static final class attr {
        public attr() {
        }
    }

    public static final class mipmap {
        public static final int app_icon = 2130837504;
        public static final int app_icon_round = 2130837505;

        public mipmap() {
        }
    }

    public static final class string {
        public static final int app_name = 2130968577;
        public static final int game_view_content_description = 2130968578;
        public static final int smart_localization_presence = 2130968576;

        public string() {
        }
    }

    public static final class style {
        public static final int BaseUnityTheme = 2131034113;
        public static final int UnityThemeSelector = 2131034112;
        public static final int UnityThemeSelector_Translucent = 2131034114;

        public style() {
        }
    }

    public static final class xml {
        public static final int device_admin = 2130903040;

        public xml() {
        }
    }
}
