package com.privelor.wallet;

public final class R {
    private R() {
    }

    public static final class color {
        public static int ic_launcher_background = 2131099763;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131230890;

        public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 2131230963;

        public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 2131230964;

        public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 2131230965;

        public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 2131230966;

        public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 2131230967;

        public static int rn_edit_text_material = 2131230985;

        public static int src_shared_assets_brand_auralogodark = 2131230987;

        public static int src_shared_assets_brand_auralogolight = 2131230988;

        public static int src_shared_assets_coins_0 = 2131230989;

        public static int src_shared_assets_coins_10000025 = 2131230990;

        public static int src_shared_assets_coins_10000060 = 2131230991;

        public static int src_shared_assets_coins_10000070 = 2131230992;

        public static int src_shared_assets_coins_10000100 = 2131230993;

        public static int src_shared_assets_coins_10000118 = 2131230994;

        public static int src_shared_assets_coins_10000146 = 2131230995;

        public static int src_shared_assets_coins_10000250 = 2131230996;

        public static int src_shared_assets_coins_10000288 = 2131230997;

        public static int src_shared_assets_coins_10000321 = 2131230998;

        public static int src_shared_assets_coins_10000324 = 2131230999;

        public static int src_shared_assets_coins_10000553 = 2131231000;

        public static int src_shared_assets_coins_10000714 = 2131231001;

        public static int src_shared_assets_coins_10000787 = 2131231002;

        public static int src_shared_assets_coins_10000999 = 2131231003;

        public static int src_shared_assets_coins_10001088 = 2131231004;

        public static int src_shared_assets_coins_10001101 = 2131231005;

        public static int src_shared_assets_coins_10001284 = 2131231006;

        public static int src_shared_assets_coins_10001285 = 2131231007;

        public static int src_shared_assets_coins_10002020 = 2131231008;

        public static int src_shared_assets_coins_10002222 = 2131231009;

        public static int src_shared_assets_coins_10004663 = 2131231010;

        public static int src_shared_assets_coins_10004689 = 2131231011;

        public static int src_shared_assets_coins_10005042 = 2131231012;

        public static int src_shared_assets_coins_10007000 = 2131231013;

        public static int src_shared_assets_coins_10008217 = 2131231014;

        public static int src_shared_assets_coins_10009000 = 2131231015;

        public static int src_shared_assets_coins_10009001 = 2131231016;

        public static int src_shared_assets_coins_1001 = 2131231017;

        public static int src_shared_assets_coins_1001088 = 2131231018;

        public static int src_shared_assets_coins_10042221 = 2131231019;

        public static int src_shared_assets_coins_10143 = 2131231020;

        public static int src_shared_assets_coins_1023 = 2131231021;

        public static int src_shared_assets_coins_1024 = 2131231022;

        public static int src_shared_assets_coins_1030 = 2131231023;

        public static int src_shared_assets_coins_118 = 2131231024;

        public static int src_shared_assets_coins_1323161554 = 2131231025;

        public static int src_shared_assets_coins_1329 = 2131231026;

        public static int src_shared_assets_coins_133 = 2131231027;

        public static int src_shared_assets_coins_136 = 2131231028;

        public static int src_shared_assets_coins_14 = 2131231029;

        public static int src_shared_assets_coins_144 = 2131231030;

        public static int src_shared_assets_coins_145 = 2131231031;

        public static int src_shared_assets_coins_148 = 2131231032;

        public static int src_shared_assets_coins_165 = 2131231033;

        public static int src_shared_assets_coins_169 = 2131231034;

        public static int src_shared_assets_coins_17 = 2131231035;

        public static int src_shared_assets_coins_17000118 = 2131231036;

        public static int src_shared_assets_coins_1729 = 2131231037;

        public static int src_shared_assets_coins_175 = 2131231038;

        public static int src_shared_assets_coins_178 = 2131231039;

        public static int src_shared_assets_coins_1815 = 2131231040;

        public static int src_shared_assets_coins_19000118 = 2131231041;

        public static int src_shared_assets_coins_19167 = 2131231042;

        public static int src_shared_assets_coins_195 = 2131231043;

        public static int src_shared_assets_coins_2 = 2131231044;

        public static int src_shared_assets_coins_20 = 2131231045;

        public static int src_shared_assets_coins_20000118 = 2131231046;

        public static int src_shared_assets_coins_20000714 = 2131231047;

        public static int src_shared_assets_coins_20007000 = 2131231048;

        public static int src_shared_assets_coins_20009001 = 2131231049;

        public static int src_shared_assets_coins_2017 = 2131231050;

        public static int src_shared_assets_coins_204 = 2131231051;

        public static int src_shared_assets_coins_223 = 2131231052;

        public static int src_shared_assets_coins_2301 = 2131231053;

        public static int src_shared_assets_coins_235 = 2131231054;

        public static int src_shared_assets_coins_242 = 2131231055;

        public static int src_shared_assets_coins_245022934 = 2131231056;

        public static int src_shared_assets_coins_2718 = 2131231057;

        public static int src_shared_assets_coins_283 = 2131231058;

        public static int src_shared_assets_coins_3 = 2131231059;

        public static int src_shared_assets_coins_30000118 = 2131231060;

        public static int src_shared_assets_coins_30000714 = 2131231061;

        public static int src_shared_assets_coins_304 = 2131231062;

        public static int src_shared_assets_coins_313 = 2131231063;

        public static int src_shared_assets_coins_330 = 2131231064;

        public static int src_shared_assets_coins_354 = 2131231065;

        public static int src_shared_assets_coins_394 = 2131231066;

        public static int src_shared_assets_coins_397 = 2131231067;

        public static int src_shared_assets_coins_40000118 = 2131231068;

        public static int src_shared_assets_coins_42 = 2131231069;

        public static int src_shared_assets_coins_4200 = 2131231070;

        public static int src_shared_assets_coins_425 = 2131231071;

        public static int src_shared_assets_coins_4326 = 2131231072;

        public static int src_shared_assets_coins_434 = 2131231073;

        public static int src_shared_assets_coins_457 = 2131231074;

        public static int src_shared_assets_coins_459 = 2131231075;

        public static int src_shared_assets_coins_461 = 2131231076;

        public static int src_shared_assets_coins_5 = 2131231077;

        public static int src_shared_assets_coins_500 = 2131231078;

        public static int src_shared_assets_coins_5000 = 2131231079;

        public static int src_shared_assets_coins_50000118 = 2131231080;

        public static int src_shared_assets_coins_501 = 2131231081;

        public static int src_shared_assets_coins_508 = 2131231082;

        public static int src_shared_assets_coins_52752 = 2131231083;

        public static int src_shared_assets_coins_534352 = 2131231084;

        public static int src_shared_assets_coins_5600 = 2131231085;

        public static int src_shared_assets_coins_564 = 2131231086;

        public static int src_shared_assets_coins_5718350 = 2131231087;

        public static int src_shared_assets_coins_5741564 = 2131231088;

        public static int src_shared_assets_coins_59144 = 2131231089;

        public static int src_shared_assets_coins_60 = 2131231090;

        public static int src_shared_assets_coins_6001 = 2131231091;

        public static int src_shared_assets_coins_6060 = 2131231092;

        public static int src_shared_assets_coins_607 = 2131231093;

        public static int src_shared_assets_coins_61 = 2131231094;

        public static int src_shared_assets_coins_637 = 2131231095;

        public static int src_shared_assets_coins_714 = 2131231096;

        public static int src_shared_assets_coins_74 = 2131231097;

        public static int src_shared_assets_coins_784 = 2131231098;

        public static int src_shared_assets_coins_787 = 2131231099;

        public static int src_shared_assets_coins_810180 = 2131231100;

        public static int src_shared_assets_coins_81457 = 2131231101;

        public static int src_shared_assets_coins_818 = 2131231102;

        public static int src_shared_assets_coins_820 = 2131231103;

        public static int src_shared_assets_coins_8453 = 2131231104;

        public static int src_shared_assets_coins_889 = 2131231105;

        public static int src_shared_assets_coins_90000118 = 2131231106;

        public static int src_shared_assets_coins_931 = 2131231107;

        public static int src_shared_assets_coins_966 = 2131231108;

        public static int src_shared_assets_coins_9745 = 2131231109;

        private drawable() {
        }
    }

    public static final class font {
        public static int inter = 2131296256;

        public static int inter_bold = 2131296257;

        public static int inter_light = 2131296258;

        public static int inter_medium = 2131296259;

        public static int inter_regular = 2131296260;

        public static int inter_semibold = 2131296261;

        public static int inter_thin = 2131296262;

        private font() {
        }
    }

    public static final class integer {
        public static int react_native_dev_server_port = 2131427400;

        private integer() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131689472;

        public static int ic_launcher_foreground = 2131689473;

        public static int ic_launcher_round = 2131689474;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int keep = 2131820546;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 2131886109;

        public static int gcm_defaultSenderId = 2131886202;

        public static int google_api_key = 2131886206;

        public static int google_app_id = 2131886207;

        public static int google_crash_reporting_api_key = 2131886208;

        public static int google_storage_bucket = 2131886209;

        public static int project_id = 2131886340;

        public static int react_native_dev_server_ip = 2131886342;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131951629;

        private style() {
        }
    }
}
