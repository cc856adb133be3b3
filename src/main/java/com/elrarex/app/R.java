package com.elrarex.app;

public final class R {
    private R() {}

    public static final class color {
        public static int black = 2131099681;
        public static int ic_banner_background = 2131099751;
        public static int lp_icon_white = 2131099752;
        public static int white = 2131100429;

        private color() {}
    }

    public static final class drawable {
        public static int alert_bg = 2131230840;
        public static int bg_botao_popup_branco = 2131230843;
        public static int bg_gradient = 2131230844;
        public static int bg_loading_red = 2131230845;
        public static int bg_ota_dialog = 2131230846;
        public static int bg_popup_acessibilidade = 2131230847;
        public static int bg_vip_activation = 2131230848;
        public static int bg_vip_code_card = 2131230849;
        public static int btn_focus_borda = 2131230854;
        public static int btn_gray = 2131230855;
        public static int btn_primary = 2131230856;
        public static int btn_red = 2131230861;
        public static int btn_secondary = 2131230862;
        public static int btn_success = 2131230863;
        public static int btn_tv_focus = 2131230864;
        public static int edittext_bg = 2131230870;
        public static int edittext_bg_white = 2131230871;
        public static int ic_action_name = 2131230953;
        public static int ic_channel_background = 2131230961;
        public static int ic_copy = 2131230964;
        public static int ic_copy_minimal = 2131230965;
        public static int ic_launcher_background = 2131230967;
        public static int ic_launcher_foreground = 2131230968;
        public static int ic_loading = 2131230969;
        public static int ic_stat_name = 2131230978;
        public static int ic_visibility_minimal = 2131230979;
        public static int ic_visibility_off_minimal = 2131230980;
        public static int logo_london = 2131230981;
        public static int logo_london_background = 2131230982;
        public static int logo_london_red = 2131230983;
        public static int logo_london_transparente = 2131230984;
        public static int logo_london_white = 2131230985;
        public static int logocapacete = 2131230986;
        public static int logopopup = 2131230987;
        public static int logotela = 2131230988;
        public static int elrarex_tv_banner = 2131230989;
        public static int lp_activation_bg = 2131230990;
        public static int lp_activation_close = 2131230991;
        public static int lp_activation_code_frame = 2131230992;
        public static int lp_activation_key = 2131230993;
        public static int lp_activation_slot = 2131230994;
        public static int lp_app_icon = 2131230995;
        public static int lp_cloud_back = 2131230996;
        public static int lp_cloud_back_card25 = 2131230997;
        public static int lp_cloud_back_card2x = 2131230998;
        public static int lp_cloud_front = 2131230999;
        public static int lp_cloud_front_card25 = 2131231000;
        public static int lp_cloud_front_card2x = 2131231001;
        public static int lp_cloud_main = 2131231002;
        public static int lp_cloud_main_card25 = 2131231003;
        public static int lp_cloud_main_card2x = 2131231004;
        public static int lp_cloud_main_thin20 = 2131231005;
        public static int lp_helmet_foreground_official = 2131231006;
        public static int lp_helmet_launcher_transparent = 2131231007;
        public static int lp_helmet_red = 2131231008;
        public static int lp_helmet_white = 2131231009;
        public static int lp_icon_11c_bg = 2131231010;
        public static int lp_icon_11c_foreground = 2131231011;
        public static int lp_icon_11d_adaptive_foreground = 2131231012;
        public static int lp_icon_11d_bg_transparent = 2131231013;
        public static int lp_icon_bg_blue = 2131231014;
        public static int lp_launcher_background_official = 2131231015;
        public static int lp_launcher_bg_white = 2131231016;
        public static int lp_launcher_foreground = 2131231017;
        public static int lp_launcher_foreground_blue = 2131231018;
        public static int lp_official_helmet_blue = 2131231019;
        public static int lp_official_helmet_white = 2131231020;
        public static int lp_ota_helmet_white = 2131231021;
        public static int lp_tv_banner_11c = 2131231022;
        public static int lp_tv_banner_large = 2131231023;
        public static int lp_tv_banner_raster = 2131231024;
        public static int lp_tv_banner_tile = 2131231025;
        public static int lp_tv_banner_white = 2131231026;
        public static int outline_account_circle_24 = 2131231099;
        public static int outline_account_circle_off_24 = 2131231100;
        public static int splash_background = 2131231101;
        public static int vip_capacete_white = 2131231105;
        public static int vip_tv_banner = 2131231106;

        private drawable() {}
    }

    public static final class id {
        public static int activationContent = 2131361862;
        public static int activationRoot = 2131361863;
        public static int btnAcessibilidadeOk = 2131361893;
        public static int btnApagarCodigo = 2131361894;
        public static int btnDigit0 = 2131361895;
        public static int btnDigit1 = 2131361896;
        public static int btnDigit2 = 2131361897;
        public static int btnDigit3 = 2131361898;
        public static int btnDigit4 = 2131361899;
        public static int btnDigit5 = 2131361900;
        public static int btnDigit6 = 2131361901;
        public static int btnDigit7 = 2131361902;
        public static int btnDigit8 = 2131361903;
        public static int btnDigit9 = 2131361904;
        public static int btnFecharAtivacao = 2131361905;
        public static int btnLimparCodigo = 2131361906;
        public static int btnRecarregar = 2131361907;
        public static int btnSalvar = 2131361908;
        public static int circleProgress = 2131361926;
        public static int displayContentFrame = 2131361970;
        public static int etDataFim = 2131361994;
        public static int etDataInicio = 2131361995;
        public static int imageSplash = 2131362090;
        public static int imageViewOverlay = 2131362091;
        public static int imgLogoPopup = 2131362092;
        public static int ivLoading = 2131362102;
        public static int ivLogo = 2131362103;
        public static int ivPairQr = 2131362104;
        public static int layoutCarregamento = 2131362109;
        public static int layoutDownloadProgress = 2131362110;
        public static int layoutLoadingCircle = 2131362111;
        public static int lpPremiumSlots = 2131362120;
        public static int lpSlot1 = 2131362121;
        public static int lpSlot2 = 2131362122;
        public static int lpSlot3 = 2131362123;
        public static int lpSlot4 = 2131362124;
        public static int lpSlot5 = 2131362125;
        public static int lpSlot6 = 2131362126;
        public static int playerView = 2131362240;
        public static int progressDownload = 2131362245;
        public static int progressInicial = 2131362246;
        public static int progressSpinnerInicial = 2131362247;
        public static int progressSplash = 2131362248;
        public static int textureSplash = 2131362356;
        public static int tvActivationUrl = 2131362374;
        public static int tvAlerta = 2131362375;
        public static int tvDownloadPercent = 2131362376;
        public static int tvDownloadStatus = 2131362377;
        public static int tvEsqueciSenha = 2131362378;
        public static int tvLoadingCircleDetail = 2131362379;
        public static int tvLoadingCircleStatus = 2131362380;
        public static int tvNomeVideo = 2131362381;
        public static int tvPairCode = 2131362382;
        public static int tvPairExpires = 2131362383;
        public static int tvPairInstruction = 2131362384;
        public static int tvPercentInicial = 2131362385;
        public static int tvProgresso = 2131362386;
        public static int tvProgressoLoading = 2131362387;
        public static int tvStatus = 2131362388;
        public static int tvStatusConfig = 2131362389;
        public static int videoSplash = 2131362396;

        private id() {}
    }

    public static final class layout {
        public static int activity_config = 2131558428;
        public static int activity_main = 2131558429;
        public static int activity_main_legacy_surface = 2131558430;
        public static int activity_splash = 2131558431;
        public static int dialog_acessibilidade = 2131558448;
        public static int item_agendamento = 2131558461;
        public static int layout_loading_circle = 2131558462;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_banner = 2131689472;
        public static int ic_banner_foreground = 2131689473;
        public static int ic_channel = 2131689474;
        public static int ic_channel_foreground = 2131689475;
        public static int ic_launcher = 2131689476;
        public static int ic_launcher_foreground = 2131689477;
        public static int ic_launcher_red = 2131689478;
        public static int ic_launcher_round = 2131689479;
        public static int logo_london = 2131689480;
        public static int logo_london_foreground = 2131689481;
        public static int logo_london_round = 2131689482;
        public static int lp_launcher = 2131689483;
        public static int lp_launcher_round = 2131689484;

        private mipmap() {}
    }

    public static final class raw {
        public static int abertura = 2131820544;
        public static int abertura_quadrada = 2131820545;
        public static int abertura_vertical = 2131820546;

        private raw() {}
    }

    public static final class string {
        public static int app_name = 2131886108;

        private string() {}
    }

    public static final class style {
        public static int Base_Theme_ElraRex = 2131951705;
        public static int Theme_ElraRex = 2131952205;
        public static int Theme_ElraRex_Fullscreen = 2131952206;
        public static int Theme_ElraRex_Splash = 2131952207;

        private style() {}
    }

    public static final class xml {
        public static int accessibility_service_config = 2132082688;
        public static int attrs = 2132082689;
        public static int backup_rules = 2132082690;
        public static int data_extraction_rules = 2132082691;
        public static int device_admin = 2132082692;
        public static int network_security_config = 2132082693;
        public static int ota_file_paths = 2132082694;

        private xml() {}
    }
}
