package com.dranodex.scosche.rhythmsync;

public final class R {

    public static final class array {
        public static final int heights_array = 2130903040;

        private array() {
        }
    }

    public static final class color {
        public static final int colorAccent = 2131099696;
        public static final int colorPrimary = 2131099697;
        public static final int colorPrimaryDark = 2131099698;
        public static final int darkGray = 2131099710;
        public static final int gray_darken2 = 2131099758;
        public static final int gray_lighten1 = 2131099759;
        public static final int inactiveLink = 2131099762;
        public static final int macAndCheese = 2131099763;
        public static final int tempColor = 2131099872;
        public static final int zoneFour = 2131099877;
        public static final int zoneOne = 2131099878;
        public static final int zoneResting = 2131099879;
        public static final int zoneThree = 2131099880;
        public static final int zoneTwo = 2131099881;

        private color() {
        }
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 2131165263;
        public static final int activity_vertical_margin = 2131165264;
        public static final int fab_margin = 2131165327;
        public static final int nav_header_height = 2131165539;
        public static final int nav_header_vertical_spacing = 2131165540;
        public static final int text_margin = 2131165561;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int authenticate_button = 2131230813;
        public static final int circular = 2131230826;
        public static final int connected_image = 2131230846;
        public static final int connectedhrbeatimage = 2131230847;
        public static final int contactuslogowdisclosure = 2131230848;
        public static final int cycling = 2131230849;
        public static final int cycling_analytics_icon = 2131230850;
        public static final int cyclist_gray = 2131230851;
        public static final int cyclist_yellow = 2131230852;
        public static final int emptysyncview = 2131230863;
        public static final int fit_icon = 2131230864;
        public static final int heartbeats_gray = 2131230867;
        public static final int heartbeats_yellow = 2131230868;
        public static final int heartrate = 2131230869;
        public static final int heartrate1 = 2131230870;
        public static final int heartrate1to2 = 2131230871;
        public static final int heartrate2to3 = 2131230872;
        public static final int heartrate3to4 = 2131230873;
        public static final int heartrate4to5 = 2131230874;
        public static final int hrv = 2131230875;
        public static final int ic_launcher_background = 2131230885;
        public static final int ic_launcher_foreground = 2131230886;
        public static final int ic_menu_camera = 2131230887;
        public static final int ic_menu_gallery = 2131230888;
        public static final int ic_menu_manage = 2131230889;
        public static final int ic_menu_send = 2131230890;
        public static final int ic_menu_share = 2131230891;
        public static final int ic_menu_slideshow = 2131230892;
        public static final int icon = 2131230902;
        public static final int maxheartrate = 2131230913;
        public static final int orangex1 = 2131230937;
        public static final int rhythmplusbackgroundpage = 2131230938;
        public static final int rhythmsynclogo = 2131230939;
        public static final int running = 2131230940;
        public static final int running2_gray = 2131230941;
        public static final int running2_yellow = 2131230942;
        public static final int runningmansplash = 2131230943;
        public static final int side_nav_bar = 2131230944;
        public static final int signal_empty = 2131230945;
        public static final int spinner_background_color = 2131230946;
        public static final int splash = 2131230947;
        public static final int strava_icon = 2131230948;
        public static final int swimming = 2131230949;
        public static final int swimming_silhouette_gray = 2131230950;
        public static final int swimming_silhouette_yellow = 2131230951;
        public static final int todays_plan_icon = 2131230953;
        public static final int training_peaks_icon = 2131230956;
        public static final int zone_five_circle = 2131230957;
        public static final int zone_four_circle = 2131230958;
        public static final int zone_four_five_circular = 2131230959;
        public static final int zone_max_circular = 2131230960;
        public static final int zone_one_circle = 2131230961;
        public static final int zone_one_two_circular = 2131230962;
        public static final int zone_resting_circular = 2131230963;
        public static final int zone_three_circle = 2131230964;
        public static final int zone_three_four_circular = 2131230965;
        public static final int zone_two_circle = 2131230966;
        public static final int zone_two_three_circular = 2131230967;

        private drawable() {
        }
    }

    public static final class id {
        public static final int abortButton = 2131296270;
        public static final int action_bar_title = 2131296312;
        public static final int activity_scan_drawer = 2131296325;
        public static final int additionalInfo = 2131296327;
        public static final int addlInfoLayout = 2131296328;
        public static final int appImage = 2131296337;
        public static final int appName = 2131296338;
        public static final int backButton = 2131296345;
        public static final int batteryLevel = 2131296348;
        public static final int batteryProgressbar = 2131296349;
        public static final int birthday = 2131296353;
        public static final int birthdayLabel = 2131296354;
        public static final int bpm = 2131296358;
        public static final int cancelButton = 2131296361;
        public static final int closeButton = 2131296382;
        public static final int configureSharingButton = 2131296384;
        public static final int connect = 2131296386;
        public static final int connect_image = 2131296387;
        public static final int connectedAppsListView = 2131296388;
        public static final int constraintLayout = 2131296389;
        public static final int contactUs = 2131296390;
        public static final int contactUsCancelButton = 2131296391;
        public static final int contactUsImage = 2131296392;
        public static final int contactUsLayout = 2131296393;
        public static final int customHeartZoneLayout = 2131296400;
        public static final int cycling = 2131296403;
        public static final int cyclingImage = 2131296404;
        public static final int dateSizeInfo = 2131296406;
        public static final int deleteButton = 2131296412;
        public static final int dialogSubtitle = 2131296420;
        public static final int dialogTitle = 2131296421;
        public static final int disconnectButton = 2131296428;
        public static final int doneText = 2131296429;
        public static final int downloadProgress = 2131296430;
        public static final int drawer_layout = 2131296437;
        public static final int duathlon = 2131296439;
        public static final int emailSupportButton = 2131296445;
        public static final int exportButton = 2131296453;
        public static final int exportCsvButton = 2131296454;
        public static final int fab = 2131296455;
        public static final int firmwareUpdateProgressBar = 2131296461;
        public static final int firmwareVersion = 2131296462;
        public static final int firmwareVersionLabel = 2131296463;
        public static final int fitFileLayout = 2131296464;
        public static final int fitFileRecycler = 2131296465;
        public static final int flContent = 2131296468;
        public static final int frameLayout = 2131296472;
        public static final int genderLabel = 2131296474;
        public static final int genderSelector = 2131296475;
        public static final int headerLabel = 2131296485;
        public static final int headerLayout = 2131296486;
        public static final int heartRate = 2131296488;
        public static final int heartRateImage = 2131296489;
        public static final int heartRateLimits = 2131296490;
        public static final int heartRateOnly = 2131296491;
        public static final int heartRateVariability = 2131296492;
        public static final int heartRateZoneLimits = 2131296493;
        public static final int height = 2131296494;
        public static final int heightLabel = 2131296495;
        public static final int hrImage = 2131296501;
        public static final int hrvImage = 2131296502;
        public static final int id = 2131296506;
        public static final int imageView = 2131296511;
        public static final int infoIcon = 2131296514;
        public static final int login_webview = 2131296531;
        public static final int maxHeartRateBPM = 2131296552;
        public static final int maxHeartRateCircle = 2131296553;
        public static final int maxHeartRateCircleLabel = 2131296554;
        public static final int maxHeartRateLabel = 2131296555;
        public static final int maxHeartRateSpinner = 2131296556;
        public static final int mode = 2131296561;
        public static final int modeImage = 2131296562;
        public static final int modeLabel = 2131296563;
        public static final int multiMode = 2131296593;
        public static final int nav_configuresharing = 2131296595;
        public static final int nav_disconnect = 2131296596;
        public static final int nav_help = 2131296597;
        public static final int nav_home = 2131296598;
        public static final int nav_mydetails = 2131296599;
        public static final int nav_softwareupdate = 2131296600;
        public static final int nav_sync = 2131296601;
        public static final int nav_view = 2131296602;
        public static final int newVersionAvailable = 2131296605;
        public static final int openSettingsText = 2131296614;
        public static final int pdfview = 2131296627;
        public static final int percent = 2131296629;
        public static final int percentage = 2131296630;
        public static final int personalDetails = 2131296631;
        public static final int phoneSupportButton = 2131296632;
        public static final int privacyPolicy = 2131296636;
        public static final int privacyPolicyLayout = 2131296637;
        public static final int progressBar4 = 2131296638;
        public static final int recommendedAppName = 2131296643;
        public static final int restingHeartRateLabel = 2131296645;
        public static final int restingHeartRateSpinner = 2131296646;
        public static final int restoreUserDetails = 2131296647;
        public static final int rl_custom_layout = 2131296652;
        public static final int running = 2131296655;
        public static final int runningImage = 2131296656;
        public static final int savedFileLayout = 2131296659;
        public static final int savedWorkoutDate = 2131296660;
        public static final int savedWorkoutFileInfo = 2131296661;
        public static final int savedWorkoutInfo = 2131296662;
        public static final int scanMonitorButton = 2131296665;
        public static final int scanneddevices = 2131296666;
        public static final int separator = 2131296686;
        public static final int separator1 = 2131296687;
        public static final int separator2 = 2131296688;
        public static final int separator3 = 2131296689;
        public static final int serialNumber = 2131296690;
        public static final int serialNumberLabel = 2131296691;
        public static final int shareButton = 2131296692;
        public static final int shareDialogTitle = 2131296693;
        public static final int sharingApps_recycler_view = 2131296694;
        public static final int signalImage = 2131296699;
        public static final int softwareUpdateButton = 2131296708;
        public static final int softwareVersion = 2131296709;
        public static final int sportModeLabel = 2131296713;
        public static final int sportModeMenuButton = 2131296714;
        public static final int statusText = 2131296727;
        public static final int swimming = 2131296733;
        public static final int swimmingImage = 2131296734;
        public static final int syncImage = 2131296735;
        public static final int syncImageLayout = 2131296736;
        public static final int textView = 2131296764;
        public static final int textView1 = 2131296765;
        public static final int textView2 = 2131296766;
        public static final int textView4 = 2131296767;
        public static final int toolbar = 2131296782;
        public static final int triathlon = 2131296794;
        public static final int tv = 2131296795;
        public static final int unitsLabel = 2131296798;
        public static final int unitsSelector = 2131296799;
        public static final int updateButton = 2131296802;
        public static final int uploadProgressBar = 2131296803;
        public static final int userGuide = 2131296805;
        public static final int userGuideLayout = 2131296806;
        public static final int version = 2131296807;
        public static final int weight = 2131296813;
        public static final int weightLabel = 2131296814;
        public static final int workoutFileInfo = 2131296818;
        public static final int zoneCircle = 2131296822;
        public static final int zoneConfigurationLabel = 2131296823;
        public static final int zoneConfigurationSelector = 2131296824;
        public static final int zoneFourFiveBPM = 2131296825;
        public static final int zoneFourFiveCircle = 2131296826;
        public static final int zoneFourFiveCustomLabel = 2131296827;
        public static final int zoneFourFiveCustomSpinner = 2131296828;
        public static final int zoneFourFiveValueLabel = 2131296829;
        public static final int zoneLabel = 2131296830;
        public static final int zoneOneBPM = 2131296831;
        public static final int zoneOneCircle = 2131296832;
        public static final int zoneOneLabel = 2131296833;
        public static final int zoneOneTwoBPM = 2131296834;
        public static final int zoneOneTwoCircle = 2131296835;
        public static final int zoneOneTwoCustomLabel = 2131296836;
        public static final int zoneOneTwoCustomSpinner = 2131296837;
        public static final int zoneOneTwoLabel = 2131296838;
        public static final int zoneThreeFourBPM = 2131296839;
        public static final int zoneThreeFourCircle = 2131296840;
        public static final int zoneThreeFourCustomLabel = 2131296841;
        public static final int zoneThreeFourCustomSpinner = 2131296842;
        public static final int zoneThreeFourValueLabel = 2131296843;
        public static final int zoneTwoThreeBPM = 2131296844;
        public static final int zoneTwoThreeCircle = 2131296845;
        public static final int zoneTwoThreeCustomLabel = 2131296846;
        public static final int zoneTwoThreeCustomSpinner = 2131296847;
        public static final int zoneTwoThreeValueLabel = 2131296848;

        private id() {
        }
    }

    public static final class layout {
        public static final int activity_notification = 2131492892;
        public static final int activity_scan = 2131492893;
        public static final int activity_splash = 2131492894;
        public static final int activity_training_peaks_login = 2131492896;
        public static final int app_bar_scan = 2131492897;
        public static final int configure_sharing_error_dialog_layout = 2131492898;
        public static final int connected_app_listview_item = 2131492899;
        public static final int contact_us_dialog_layout = 2131492900;
        public static final int content_scan = 2131492901;
        public static final int content_splash = 2131492902;
        public static final int fit_file = 2131492920;
        public static final int fragment_configure_sharing = 2131492921;
        public static final int fragment_error_message = 2131492922;
        public static final int fragment_heart_rate = 2131492923;
        public static final int fragment_help = 2131492924;
        public static final int fragment_my_details = 2131492925;
        public static final int fragment_scanneddevice = 2131492926;
        public static final int fragment_scanneddevice_list = 2131492927;
        public static final int fragment_software_update = 2131492928;
        public static final int fragment_software_update_progress = 2131492929;
        public static final int fragment_software_update_status = 2131492930;
        public static final int fragment_sync = 2131492931;
        public static final int fragment_user_guide = 2131492932;
        public static final int header_row = 2131492933;
        public static final int nav_header_scan = 2131492978;
        public static final int recommended_apps = 2131492994;
        public static final int saved_fit_file = 2131492995;
        public static final int share_workout_dialog_layout = 2131492999;
        public static final int sharing_app_listview_item = 2131493000;
        public static final int software_update_progress = 2131493001;
        public static final int spinner_dropdown = 2131493002;
        public static final int spinner_item = 2131493003;
        public static final int user_guide_popup = 2131493019;
        public static final int workout_dialog_layout = 2131493020;

        private layout() {
        }
    }

    public static final class menu {
        public static final int activity_scan_drawer = 2131558400;
        public static final int help_menu = 2131558401;
        public static final int mydetails_menu = 2131558402;
        public static final int sportmode_menu = 2131558403;

        private menu() {
        }
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131623936;
        public static final int ic_launcher_round = 2131623937;

        private mipmap() {
        }
    }

    public static final class raw {
        public static final int rhythm_plus_340 = 2131755009;
        public static final int rhythme_application_app_boot_pkg_v118 = 2131755010;
        public static final int rhythme_application_app_boot_pkg_v123 = 2131755011;
        public static final int rhythme_application_app_boot_v119 = 2131755012;
        public static final int rhythme_application_app_only_v123 = 2131755013;
        public static final int rhythme_application_boot_only_119 = 2131755014;
        public static final int scosche_application_app_boot_pkg_v416 = 2131755015;

        private raw() {
        }
    }

    public static final class string {
        public static final int abort_confirm = 2131820571;
        public static final int abort_firmware_update = 2131820572;
        public static final int abort_label = 2131820573;
        public static final int action_settings = 2131820574;
        public static final int additionalInfo_label = 2131820575;
        public static final int advancedTips_label = 2131820576;
        public static final int advancedUserGuide_label = 2131820577;
        public static final int alternateFirmwareUpdate_label = 2131820578;
        public static final int app_name = 2131820580;
        public static final int back_label = 2131820582;
        public static final int batteryLevel_label = 2131820583;
        public static final int birthday_day_key = 2131820584;
        public static final int birthday_label = 2131820585;
        public static final int birthday_month_key = 2131820586;
        public static final int birthday_year_key = 2131820587;
        public static final int bluetoothIssue_label = 2131820588;
        public static final int bpm_label = 2131820591;
        public static final int cancel_label = 2131820599;
        public static final int cantShare_label = 2131820600;
        public static final int configureSharing_label = 2131820624;
        public static final int connect_label = 2131820625;
        public static final int contactUsHow_label = 2131820626;
        public static final int contactUs_label = 2131820627;
        public static final int csv_UDID_label = 2131820628;
        public static final int csv_actual_peak_hr_label = 2131820629;
        public static final int csv_actual_zone1_label = 2131820630;
        public static final int csv_actual_zone2_label = 2131820631;
        public static final int csv_actual_zone3_label = 2131820632;
        public static final int csv_actual_zone4_label = 2131820633;
        public static final int csv_actual_zone5_label = 2131820634;
        public static final int csv_avg_hr_label = 2131820635;
        public static final int csv_date_label = 2131820636;
        public static final int csv_duration_label = 2131820637;
        public static final int csv_max_hr_label = 2131820638;
        public static final int csv_number_steps_label = 2131820639;
        public static final int csv_time_label = 2131820640;
        public static final int csv_zone1_label = 2131820641;
        public static final int csv_zone2_label = 2131820642;
        public static final int csv_zone3_label = 2131820643;
        public static final int csv_zone4_label = 2131820644;
        public static final int csv_zone5_label = 2131820645;
        public static final int cyclingModeInfo_label = 2131820646;
        public static final int cycling_analytics_token = 2131820647;
        public static final int cycling_label = 2131820648;
        public static final int default_web_client_id = 2131820649;
        public static final int delete_label = 2131820650;
        public static final int deviceDisconnected_label = 2131820651;
        public static final int disconnect_label = 2131820679;
        public static final int done_label = 2131820680;
        public static final int duathlonModeInfo_label = 2131820681;
        public static final int duathlon_label = 2131820682;
        public static final int emailSupport_label = 2131820683;
        public static final int english_label = 2131820684;
        public static final int export_csv_label = 2131820686;
        public static final int export_fitFile_label = 2131820687;
        public static final int female_label = 2131820691;
        public static final int firebase_database_url = 2131820692;
        public static final int firmwareUpdateComplete_label = 2131820693;
        public static final int firmwareUpdateFailed_label = 2131820694;
        public static final int firmwareUpdateTimeout_label = 2131820695;
        public static final int gcm_defaultSenderId = 2131820696;
        public static final int gender_key = 2131820697;
        public static final int gender_label = 2131820698;
        public static final int google_api_key = 2131820699;
        public static final int google_app_id = 2131820700;
        public static final int google_crash_reporting_api_key = 2131820701;
        public static final int google_fit_token = 2131820702;
        public static final int google_storage_bucket = 2131820703;
        public static final int heartRateLimits_label = 2131820704;
        public static final int heartRateOnly_label = 2131820705;
        public static final int heartRateVariability_label = 2131820706;
        public static final int heartRateZoneCustom_key = 2131820707;
        public static final int heartRateZoneLimits_label = 2131820708;
        public static final int heightCm_label = 2131820709;
        public static final int height_key = 2131820710;
        public static final int height_label = 2131820711;
        public static final int hello_blank_fragment = 2131820712;
        public static final int help_label = 2131820713;
        public static final int home_label = 2131820715;
        public static final int hrvModeInfo_label = 2131820716;
        public static final int male_label = 2131820719;
        public static final int maxHR_key = 2131820735;
        public static final int maxHeartRateWithBreak_label = 2131820736;
        public static final int maxHeartRate_label = 2131820737;
        public static final int metric_label = 2131820738;
        public static final int modeColon_label = 2131820739;
        public static final int mode_label = 2131820740;
        public static final int monitorRecording_label = 2131820741;
        public static final int multiMode_label = 2131820777;
        public static final int myDetails_label = 2131820778;
        public static final int navigation_drawer_close = 2131820779;
        public static final int navigation_drawer_open = 2131820780;
        public static final int newVersionR19_label = 2131820781;
        public static final int newVersionR24_label = 2131820782;
        public static final int newVersionRE_label = 2131820783;
        public static final int noAppsConfigured_label = 2131820784;
        public static final int noSyncedActivity_label = 2131820785;
        public static final int openSettings_label = 2131820786;
        public static final int personalDetails_label = 2131820792;
        public static final int phoneSupport_label = 2131820793;
        public static final int privacyPolicy_label = 2131820794;
        public static final int project_id = 2131820795;
        public static final int questionMarks_label = 2131820796;
        public static final int restingHR_key = 2131820797;
        public static final int restingHeartRate_label = 2131820798;
        public static final int restoreDefaultDetails_label = 2131820799;
        public static final int rhythmVersion_label = 2131820800;
        public static final int runningModeInfo_label = 2131820801;
        public static final int running_label = 2131820802;
        public static final int savedWorkouts_label = 2131820803;
        public static final int scanMonitor_label = 2131820804;
        public static final int scanningForMonitors_label = 2131820805;
        public static final int serialNumber_label = 2131820807;
        public static final int share_label = 2131820808;
        public static final int softwareUpdate_label = 2131820809;
        public static final int startingFirmwareUpdate_label = 2131820810;
        public static final int strava_token = 2131820812;
        public static final int success_label = 2131820813;
        public static final int swimmingModeInfo_label = 2131820814;
        public static final int swimming_label = 2131820815;
        public static final int sync_label = 2131820816;
        public static final int title_activity_notification = 2131820817;
        public static final int title_activity_splash = 2131820818;
        public static final int title_activity_training_peaks = 2131820819;
        public static final int todays_plan_token = 2131820820;
        public static final int training_peaks_refresh_token = 2131820821;
        public static final int training_peaks_token = 2131820822;
        public static final int triathlonModeInfo_label = 2131820823;
        public static final int triathlon_label = 2131820824;
        public static final int turnOnBluetooth_label = 2131820825;
        public static final int unableToDownload_label = 2131820826;
        public static final int units_key = 2131820827;
        public static final int units_label = 2131820828;
        public static final int updateSoftware_label = 2131820829;
        public static final int update_label = 2131820830;
        public static final int verifying_firmware = 2131820831;
        public static final int version_label = 2131820832;
        public static final int weightKg_label = 2131820833;
        public static final int weightLb_label = 2131820834;
        public static final int weight_key = 2131820835;
        public static final int zeroPercent_label = 2131820836;
        public static final int zoneConfigurationCustom_label = 2131820837;
        public static final int zoneConfigurationMaxHR_label = 2131820838;
        public static final int zoneConfiguration_label = 2131820839;
        public static final int zoneFourFiveBPM_key = 2131820840;
        public static final int zoneFourFiveCustomLabel = 2131820841;
        public static final int zoneFourFive_label = 2131820842;
        public static final int zoneOneTwoBPM_key = 2131820843;
        public static final int zoneOneTwoCustomLabel = 2131820844;
        public static final int zoneOneTwo_label = 2131820845;
        public static final int zoneOne_label = 2131820846;
        public static final int zoneThreeFourBPM_key = 2131820847;
        public static final int zoneThreeFourCustomLabel = 2131820848;
        public static final int zoneThreeFour_label = 2131820849;
        public static final int zoneTwoThreeBPM_key = 2131820850;
        public static final int zoneTwoThreeCustomLabel = 2131820851;
        public static final int zoneTwoThree_label = 2131820852;

        private string() {
        }
    }

    public static final class style {
        public static final int AppTheme = 2131886088;
        public static final int AppTheme_AppBarOverlay = 2131886089;
        public static final int AppTheme_NoActionBar = 2131886090;
        public static final int AppTheme_PopupOverlay = 2131886091;
        public static final int PopupMenu = 2131886342;
        public static final int ShowcaseStyle = 2131886381;
        public static final int SplashTheme = 2131886382;

        private style() {
        }
    }

    public static final class xml {
        public static final int default_firebase_values = 2132017152;
        public static final int provider_paths = 2132017153;

        private xml() {
        }
    }

    private R() {
    }
}
