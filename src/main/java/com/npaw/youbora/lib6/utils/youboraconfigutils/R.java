package com.npaw.youbora.lib6.utils.youboraconfigutils;

public final class R {
    private R() { }

    public static final class array {
        private array() { }

        public static final int streaming_protocols = 2130771973;
    }

    public static final class color {
        private color() { }

        public static final int separator_color = 2130903070;
    }

    public static final class id {
        private id() { }

        public static final int button_youbora_reset_config = 2131034179;
        public static final int button_youbora_send_offline = 2131034180;
        public static final int yb_title_Enabled = 2131034437;
        public static final int yb_title_Https = 2131034438;
        public static final int yb_title_ParseCdnNode = 2131034439;
        public static final int yb_title_ParseHls = 2131034440;
        public static final int yb_title_autoDetectBackground = 2131034441;
        public static final int yb_title_offline = 2131034442;
        public static final int yb_text_Username = 2131034436;
        public static final int yb_text_UserType = 2131034435;
        public static final int yb_text_ParseCdnNameHeader = 2131034434;
        public static final int yb_text_NetworkISP = 2131034433;
        public static final int yb_text_NetworkIP = 2131034432;
        public static final int yb_text_NetworkConnectionType = 2131034431;
        public static final int yb_text_Host = 2131034430;
        public static final int yb_text_Extraparam9 = 2131034429;
        public static final int yb_text_Extraparam8 = 2131034428;
        public static final int yb_text_Extraparam7 = 2131034427;
        public static final int yb_text_Extraparam6 = 2131034426;
        public static final int yb_text_Extraparam5 = 2131034425;
        public static final int yb_text_Extraparam4 = 2131034424;
        public static final int yb_text_Extraparam3 = 2131034423;
        public static final int yb_text_Extraparam2 = 2131034422;
        public static final int yb_text_Extraparam10 = 2131034421;
        public static final int yb_text_Extraparam1 = 2131034420;
        public static final int yb_text_DeviceCode = 2131034419;
        public static final int yb_text_ContentTransactionCode = 2131034418;
        public static final int yb_text_ContentTitle2 = 2131034417;
        public static final int yb_text_ContentTitle = 2131034416;
        public static final int yb_text_ContentThroughput = 2131034415;
        public static final int yb_text_ContentResource = 2131034414;
        public static final int yb_text_ContentRendition = 2131034413;
        public static final int yb_text_ContentFps = 2131034412;
        public static final int yb_text_ContentDuration = 2131034411;
        public static final int yb_text_ContentCdn = 2131034410;
        public static final int yb_text_ContentBitrate = 2131034409;
        public static final int yb_text_AnonymousUser = 2131034408;
        public static final int yb_text_AdExtraparam9 = 2131034407;
        public static final int yb_text_AdExtraparam8 = 2131034406;
        public static final int yb_text_AdExtraparam7 = 2131034405;
        public static final int yb_text_AdExtraparam6 = 2131034404;
        public static final int yb_text_AdExtraparam5 = 2131034403;
        public static final int yb_text_AdExtraparam4 = 2131034402;
        public static final int yb_text_AdExtraparam3 = 2131034401;
        public static final int yb_text_AdExtraparam2 = 2131034400;
        public static final int yb_text_AdExtraparam10 = 2131034399;
        public static final int yb_text_AdExtraparam1 = 2131034398;
        public static final int yb_text_AccountCode = 2131034397;
        public static final int yb_spinner_StreamingProtocol = 2131034396;
        public static final int yb_checkValue_ParseHls = 2131034395;
        public static final int yb_checkValue_ParseCdnNode = 2131034394;
        public static final int yb_checkValue_Https = 2131034393;
        public static final int yb_checkValue_Enabled = 2131034392;
        public static final int yb_checkValue_ContentIsLive = 2131034391;
        public static final int yb_checkEnabled_offline = 2131034390;
        public static final int yb_checkEnabled_autoDetectBackground = 2131034389;
        public static final int yb_checkEnabled_Username = 2131034388;
        public static final int yb_checkEnabled_UserType = 2131034387;
        public static final int yb_checkEnabled_StreamingProtocol = 2131034386;
        public static final int yb_checkEnabled_ParseCdnNameHeader = 2131034385;
        public static final int yb_checkEnabled_NetworkISP = 2131034384;
        public static final int yb_checkEnabled_NetworkIP = 2131034383;
        public static final int yb_checkEnabled_NetworkConnectionType = 2131034382;
        public static final int yb_checkEnabled_Host = 2131034381;
        public static final int yb_checkEnabled_Extraparam9 = 2131034380;
        public static final int yb_checkEnabled_Extraparam8 = 2131034379;
        public static final int yb_checkEnabled_Extraparam7 = 2131034378;
        public static final int yb_checkEnabled_Extraparam6 = 2131034377;
        public static final int yb_checkEnabled_Extraparam5 = 2131034376;
        public static final int yb_checkEnabled_Extraparam4 = 2131034375;
        public static final int yb_checkEnabled_Extraparam3 = 2131034374;
        public static final int yb_checkEnabled_Extraparam2 = 2131034373;
        public static final int yb_checkEnabled_Extraparam10 = 2131034372;
        public static final int yb_checkEnabled_Extraparam1 = 2131034371;
        public static final int yb_checkEnabled_DeviceCode = 2131034370;
        public static final int yb_checkEnabled_ContentTransactionCode = 2131034369;
        public static final int yb_checkEnabled_ContentTitle2 = 2131034368;
        public static final int yb_checkEnabled_ContentTitle = 2131034367;
        public static final int yb_checkEnabled_ContentThroughput = 2131034366;
        public static final int yb_checkEnabled_ContentResource = 2131034365;
        public static final int yb_checkEnabled_ContentRendition = 2131034364;
        public static final int yb_checkEnabled_ContentIsLive = 2131034363;
        public static final int yb_checkEnabled_ContentFps = 2131034362;
        public static final int yb_checkEnabled_ContentDuration = 2131034361;
        public static final int yb_checkEnabled_ContentCdn = 2131034360;
        public static final int yb_checkEnabled_ContentBitrate = 2131034359;
        public static final int yb_checkEnabled_AnonymousUser = 2131034358;
        public static final int yb_checkEnabled_AdExtraparam9 = 2131034357;
        public static final int yb_checkEnabled_AdExtraparam8 = 2131034356;
        public static final int yb_checkEnabled_AdExtraparam7 = 2131034355;
        public static final int yb_checkEnabled_AdExtraparam6 = 2131034354;
        public static final int yb_checkEnabled_AdExtraparam5 = 2131034353;
        public static final int yb_checkEnabled_AdExtraparam4 = 2131034352;
        public static final int yb_checkEnabled_AdExtraparam3 = 2131034351;
        public static final int yb_checkEnabled_AdExtraparam2 = 2131034350;
        public static final int yb_checkEnabled_AdExtraparam10 = 2131034349;
        public static final int yb_checkEnabled_AdExtraparam1 = 2131034348;
        public static final int yb_checkEnabled_AccountCode = 2131034347;
        public static final int youbora_options_Username = 2131034485;
        public static final int youbora_options_UserType = 2131034484;
        public static final int youbora_options_StreamingProtocol = 2131034483;
        public static final int youbora_options_ParseCdnNameHeader = 2131034482;
        public static final int youbora_options_NetworkISP = 2131034481;
        public static final int youbora_options_NetworkIP = 2131034480;
        public static final int youbora_options_NetworkConnectionType = 2131034479;
        public static final int youbora_options_Host = 2131034478;
        public static final int youbora_options_Extraparam9 = 2131034477;
        public static final int youbora_options_Extraparam8 = 2131034476;
        public static final int youbora_options_Extraparam7 = 2131034475;
        public static final int youbora_options_Extraparam6 = 2131034474;
        public static final int youbora_options_Extraparam5 = 2131034473;
        public static final int youbora_options_Extraparam4 = 2131034472;
        public static final int youbora_options_Extraparam3 = 2131034471;
        public static final int youbora_options_Extraparam2 = 2131034470;
        public static final int youbora_options_Extraparam10 = 2131034469;
        public static final int youbora_options_Extraparam1 = 2131034468;
        public static final int youbora_options_DeviceCode = 2131034467;
        public static final int youbora_options_ContentTransactionCode = 2131034466;
        public static final int youbora_options_ContentTitle2 = 2131034465;
        public static final int youbora_options_ContentTitle = 2131034464;
        public static final int youbora_options_ContentThroughput = 2131034463;
        public static final int youbora_options_ContentResource = 2131034462;
        public static final int youbora_options_ContentRendition = 2131034461;
        public static final int youbora_options_ContentIsLive = 2131034460;
        public static final int youbora_options_ContentFps = 2131034459;
        public static final int youbora_options_ContentDuration = 2131034458;
        public static final int youbora_options_ContentCdn = 2131034457;
        public static final int youbora_options_ContentBitrate = 2131034456;
        public static final int youbora_options_AnonymousUser = 2131034455;
        public static final int youbora_options_AdExtraparam9 = 2131034454;
        public static final int youbora_options_AdExtraparam8 = 2131034453;
        public static final int youbora_options_AdExtraparam7 = 2131034452;
        public static final int youbora_options_AdExtraparam6 = 2131034451;
        public static final int youbora_options_AdExtraparam5 = 2131034450;
        public static final int youbora_options_AdExtraparam4 = 2131034449;
        public static final int youbora_options_AdExtraparam3 = 2131034448;
        public static final int youbora_options_AdExtraparam2 = 2131034447;
        public static final int youbora_options_AdExtraparam10 = 2131034446;
        public static final int youbora_options_AdExtraparam1 = 2131034445;
        public static final int youbora_options_AccountCode = 2131034444;
    }

    public static final class layout {
        private layout() { }

        public static final int youbora_config_activity = 2131165204;
    }
}
