package tokyo.hatonosu.dotcam;

public final class R {
    private R() {}
    
    public static final class id {
        private id() {}
        
        // アプリケーション用ID定数
        public static int stop_button = 2131231150;
        public static int texture_view = 2131231185;
        public static int record_button = 2131231081;
        public static int button_layout = 2131230819;
        public static int file_size_text = 2131230903;
        public static int quality_layout = 2131231076;
        public static int quality_high_button = 2131231075;
        public static int quality_medium_button = 2131231078;
        public static int quality_low_button = 2131231077;
        public static int recording_info_layout = 2131231082;
        public static int recording_time_text = 2131231083;
    }
    
    public static final class layout {
        private layout() {}
        
        // レイアウト用ID定数
        public static int activity_main = 2131427356;
    }
    
    public static final class string {
        private string() {}
        
        // 文字列リソース用ID定数
        public static int app_name = 2131689500;
    }
    
    public static final class mipmap {
        private mipmap() {}
        
        // ミップマップリソース用ID定数
        public static int ic_launcher = 2131558400;
    }
    
    public static final class color {
        private color() {}
        
        // 色リソース用ID定数
        public static int black = 2131034145;
        public static int white = 2131034859;
        public static int purple_200 = 2131034840;
        public static int purple_500 = 2131034841;
        public static int purple_700 = 2131034842;
        public static int teal_200 = 2131034855;
        public static int teal_700 = 2131034856;
    }
    
    public static final class style {
        private style() {}
        
        // スタイルリソース用ID定数
        public static int Theme_DotCam = 2131755559;
    }
}
