package app.strings;

/**
 * Holds one int identifier per named string and no text itself. The class is abstract and every
 * member is static, so it is never instantiated and callers read the fields through the class
 * name.
 */
public abstract class StringIds {
        /**
         * These fields are public static but not final, so they are not compile-time constants.
         * The compiler does not copy their values into callers, they cannot be used as switch case
         * labels, and any code can reassign them at runtime. Making them final would copy each
         * value into every caller at compile time, so a later change here would not reach classes
         * built against the old value.
         */
        public static int APPLICATION_MESSAGE_MAIDO_INTERFACE_NEED_LOGIN = 0x7f0f0000;
        public static int APPLICATION_REMARKS_DISPLAY_SEATTYPE = 0x7f0f0001;
        /**
         * Names beginning with an uppercase letter come first and take the lowest values, because
         * uppercase letters sort before lowercase ones in character order.
         */
        public static int ErrMsg_ERR_PARAM = 0x7f0f0002;
        public static int ErrMsg_GetServerDataUnknoun = 0x7f0f0003;
        public static int ErrMsg_HttpConnect = 0x7f0f0004;
        public static int ErrMsg_Login = 0x7f0f0005;
        public static int ErrMsg_Member_No = 0x7f0f0006;
        public static int ErrMsg_Member_Withd = 0x7f0f0007;
        public static int ErrMsg_NotLoginData = 0x7f0f0008;
        public static int ErrMsg_PASSWORD = 0x7f0f0009;
        public static int ErrMsg_SynergyID_Invalid = 0x7f0f000a;
        public static int ErrMsg_Unknown = 0x7f0f000b;
        /**
         * The values jump here from 0x7f0f000b to 0x7f0f0028, and there are more jumps further
         * down, such as 0x7f0f003a to 0x7f0f0042. The sequence is not contiguous, so no id can be
         * found by adding an offset to a neighbouring field.
         */
        public static int app_name = 0x7f0f0028;
        public static int app_name2 = 0x7f0f0029;
        public static int application_connection_error_message_code = 0x7f0f002a;
        public static int application_connection_error_title = 0x7f0f002b;
        public static int application_general_yes = 0x7f0f002c;
        public static int application_login_already_has_account = 0x7f0f002d;
        public static int application_login_description_login = 0x7f0f002e;
        public static int application_login_label_account_creation = 0x7f0f002f;
        public static int application_login_label_email = 0x7f0f0030;
        public static int application_login_label_forgot_password = 0x7f0f0031;
        public static int application_login_label_password = 0x7f0f0032;
        public static int application_login_questionnaire_login = 0x7f0f0033;
        public static int application_login_reservation_required = 0x7f0f0034;
        public static int application_login_subtitle_login = 0x7f0f0035;
        public static int application_registration_description = 0x7f0f0036;
        public static int application_registration_goto_login_page = 0x7f0f0037;
        public static int application_remark_status_view_net_ticket = 0x7f0f0038;
        public static int application_remark_status_view_reservation = 0x7f0f0039;
        public static int application_server2_error_message = 0x7f0f003a;
        public static int cancel_action = 0x7f0f0042;
        public static int default_web_client_id = 0x7f0f0058;
        public static int distance_to_store_label = 0x7f0f005b;
        public static int error_general_message = 0x7f0f005c;
        public static int error_title = 0x7f0f005d;
        public static int firebase_database_url = 0x7f0f0063;
        public static int gcm_defaultSenderId = 0x7f0f0064;
        public static int google_api_key = 0x7f0f0065;
        public static int google_app_id = 0x7f0f0066;
        public static int google_crash_reporting_api_key = 0x7f0f0067;
        public static int google_storage_bucket = 0x7f0f0068;
        public static int infomation_hasbeen_logout = 0x7f0f0069;
        public static int information_logout = 0x7f0f006a;
        public static int information_title = 0x7f0f006b;
        public static int input_adult_children_label = 0x7f0f006c;
        public static int input_adult_label = 0x7f0f006d;
        public static int input_children_label = 0x7f0f006e;
        public static int input_counter_seat = 0x7f0f006f;
        public static int input_table_seat = 0x7f0f0070;
        public static int label_list_nowait = 0x7f0f0072;
        public static int label_qa_message = 0x7f0f0073;
        public static int label_review_message = 0x7f0f0074;
        public static int label_store_status_closed = 0x7f0f0075;
        public static int label_store_status_emergency = 0x7f0f0076;
        public static int label_store_status_other = 0x7f0f0077;
        public static int label_store_status_renewal = 0x7f0f0078;
        public static int loading_indicator = 0x7f0f0079;
        public static int loading_indicator_http_access = 0x7f0f007a;
        public static int local_ticket_warning_bottom_label = 0x7f0f007b;
        public static int menu_item_exit = 0x7f0f0083;
        public static int menu_item_version = 0x7f0f0084;
        public static int message_custom_maximum_single = 0x7f0f0085;
        public static int message_custom_minimum_maximum = 0x7f0f0086;
        public static int message_custom_minimum_single = 0x7f0f0087;
        public static int message_logout_question = 0x7f0f0088;
        public static int message_store_status_closed = 0x7f0f0089;
        public static int message_store_status_closing = 0x7f0f008a;
        public static int message_store_status_disconnected = 0x7f0f008b;
        public static int message_store_status_emergency = 0x7f0f008c;
        public static int message_store_status_offline = 0x7f0f008d;
        public static int message_store_status_offline_holiday = 0x7f0f008e;
        public static int message_store_status_renewal = 0x7f0f008f;
        public static int message_store_status_reservation_disabled = 0x7f0f0090;
        public static int message_store_status_stopped = 0x7f0f0091;
        public static int okay_action = 0x7f0f0093;
        public static int popup_checkin_title = 0x7f0f0094;
        public static int popup_error_invalid_ssl_certificate = 0x7f0f0095;
        public static int popup_error_maximum_counter = 0x7f0f0096;
        public static int popup_error_maximum_table = 0x7f0f0097;
        public static int popup_error_minimum_counter = 0x7f0f0098;
        public static int popup_error_minimum_table = 0x7f0f0099;
        public static int popup_mypage_checkin_message = 0x7f0f009a;
        public static int popup_mypage_loggedin = 0x7f0f009b;
        public static int popup_mypage_loggedin_content = 0x7f0f009c;
        public static int popup_mypage_loggedin_title = 0x7f0f009d;
        public static int popup_mypage_notloggedin = 0x7f0f009e;
        public static int popup_mypage_notloggedin_content = 0x7f0f009f;
        public static int popup_mypage_notloggedin_title = 0x7f0f00a0;
        public static int popup_pending_status_message = 0x7f0f00a1;
        public static int project_id = 0x7f0f00a4;
        public static int remarks_adult_child_input = 0x7f0f00a5;
        public static int remarks_car_travel = 0x7f0f00a6;
        public static int remarks_local_ticket = 0x7f0f00a7;
        public static int remarks_netticket_counter = 0x7f0f00a8;
        public static int remarks_notification_early_arrival = 0x7f0f00a9;
        public static int remarks_notification_timing = 0x7f0f00aa;
        public static int remarks_notification_timing_reservation = 0x7f0f00ab;
        public static int remarks_over_six_people = 0x7f0f00ac;
        public static int remarks_reservation_counter = 0x7f0f00ad;
        public static int remarks_store_top = 0x7f0f00ae;
        public static int remarks_ticket_instruction = 0x7f0f00af;
        public static int reservation_end_time_tag = 0x7f0f00b0;
        public static int reservation_start_time_tag = 0x7f0f00b1;
        public static int reservation_ticket_number_label = 0x7f0f00b2;
        public static int reservation_warning_bottom_label = 0x7f0f00b3;
        public static int seat_type_counter = 0x7f0f00b5;
        public static int seat_type_table = 0x7f0f00b6;
        public static int text_CallMail = 0x7f0f00c1;
        public static int text_Copyright = 0x7f0f00c2;
        public static int text_Exp_CallMail = 0x7f0f00c3;
        public static int text_Exp_MemberEdit = 0x7f0f00c4;
        public static int text_Exp_in_mail_pass = 0x7f0f00c5;
        public static int text_Exp_new_member = 0x7f0f00c6;
        public static int text_MemberEdit = 0x7f0f00c7;
        public static int text_PartitionLogin = 0x7f0f00c8;
        public static int text_PartitionMenu = 0x7f0f00c9;
        public static int text_QR_NoRead = 0x7f0f00ca;
        public static int text_QR_exp1 = 0x7f0f00cb;
        public static int text_VersionTitle = 0x7f0f00cc;
        public static int text_ZingLicense = 0x7f0f00cd;
        public static int text_ZingLicense2 = 0x7f0f00ce;
        public static int text_account_remark = 0x7f0f00cf;
        public static int text_change_password = 0x7f0f00d0;
        public static int text_chkmsg_exp1 = 0x7f0f00d1;
        public static int text_chkmsg_exp1_1 = 0x7f0f00d2;
        public static int text_error = 0x7f0f00d3;
        public static int text_facebook_twitter_top_page = 0x7f0f00d4;
        public static int text_go_help = 0x7f0f00d5;
        public static int text_local_ticket_display_remark_label = 0x7f0f00d6;
        public static int text_local_ticket_header = 0x7f0f00d7;
        public static int text_local_ticket_information_label = 0x7f0f00d8;
        public static int text_login = 0x7f0f00d9;
        public static int text_maido_top_page_0 = 0x7f0f00da;
        public static int text_maido_top_page_1 = 0x7f0f00db;
        /**
         * Fields are sorted by name as plain character strings, not by numeric suffix. That is why
         * _10 through _19 come before _2, and the low 16 bits rise in this same order. A field
         * placed by numeric order would break the match between name order and value order.
         */
        public static int text_maido_top_page_10 = 0x7f0f00dc;
        public static int text_maido_top_page_11 = 0x7f0f00dd;
        public static int text_maido_top_page_12 = 0x7f0f00de;
        public static int text_maido_top_page_13_17 = 0x7f0f00df;
        public static int text_maido_top_page_18 = 0x7f0f00e0;
        public static int text_maido_top_page_19 = 0x7f0f00e1;
        public static int text_maido_top_page_2 = 0x7f0f00e2;
        public static int text_maido_top_page_20 = 0x7f0f00e3;
        public static int text_maido_top_page_21 = 0x7f0f00e4;
        public static int text_maido_top_page_22 = 0x7f0f00e5;
        public static int text_maido_top_page_23 = 0x7f0f00e6;
        public static int text_maido_top_page_24 = 0x7f0f00e7;
        public static int text_maido_top_page_25_29 = 0x7f0f00e8;
        public static int text_maido_top_page_3 = 0x7f0f00e9;
        public static int text_maido_top_page_30 = 0x7f0f00ea;
        public static int text_maido_top_page_31 = 0x7f0f00eb;
        public static int text_maido_top_page_32 = 0x7f0f00ec;
        public static int text_maido_top_page_33 = 0x7f0f00ed;
        public static int text_maido_top_page_34 = 0x7f0f00ee;
        public static int text_maido_top_page_35 = 0x7f0f00ef;
        public static int text_maido_top_page_36 = 0x7f0f00f0;
        public static int text_maido_top_page_37_41 = 0x7f0f00f1;
        public static int text_maido_top_page_4 = 0x7f0f00f2;
        public static int text_maido_top_page_42 = 0x7f0f00f3;
        public static int text_maido_top_page_43 = 0x7f0f00f4;
        public static int text_maido_top_page_44 = 0x7f0f00f5;
        public static int text_maido_top_page_45 = 0x7f0f00f6;
        public static int text_maido_top_page_46 = 0x7f0f00f7;
        public static int text_maido_top_page_47 = 0x7f0f00f8;
        public static int text_maido_top_page_48 = 0x7f0f00f9;
        public static int text_maido_top_page_5 = 0x7f0f00fa;
        public static int text_maido_top_page_6 = 0x7f0f00fb;
        public static int text_maido_top_page_7 = 0x7f0f00fc;
        public static int text_maido_top_page_8 = 0x7f0f00fd;
        public static int text_maido_top_page_9 = 0x7f0f00fe;
        public static int text_refer_qa = 0x7f0f00ff;
        public static int text_reg_member = 0x7f0f0100;
        public static int text_reset_password_instructions = 0x7f0f0101;
        public static int text_survey_age_20_29 = 0x7f0f0102;
        public static int text_survey_age_30_39 = 0x7f0f0103;
        public static int text_survey_age_40_49 = 0x7f0f0104;
        public static int text_survey_age_50_59 = 0x7f0f0105;
        public static int text_survey_age_60 = 0x7f0f0106;
        public static int text_survey_age_label = 0x7f0f0107;
        public static int text_survey_age_under20 = 0x7f0f0108;
        public static int text_survey_gender_label = 0x7f0f0109;
        public static int text_survey_gender_man = 0x7f0f010a;
        public static int text_survey_gender_woman = 0x7f0f010b;
        public static int text_survey_title1 = 0x7f0f010c;
        public static int text_survey_title2 = 0x7f0f010d;
        public static int text_survey_title3 = 0x7f0f010e;
        public static int text_title_mail = 0x7f0f010f;
        public static int text_title_password = 0x7f0f0110;
        public static int text_title_reset_password = 0x7f0f0111;
        public static int ticket_people_type = 0x7f0f0112;
        public static int title_activity_account_update = 0x7f0f0114;
        public static int title_activity_all_storelist = 0x7f0f0115;
        public static int title_activity_localticketing_input = 0x7f0f0116;
        public static int title_activity_localticketing_input_checkin = 0x7f0f0117;
        public static int title_activity_login_page = 0x7f0f0118;
        public static int title_activity_netticketing_input = 0x7f0f0119;
        public static int title_activity_netticketing_result = 0x7f0f011a;
        public static int title_activity_new_acouunt_creation = 0x7f0f011b;
        public static int title_activity_password_change_page = 0x7f0f011c;
        public static int title_activity_remove_account_page = 0x7f0f011d;
        public static int title_activity_reservation_input = 0x7f0f011e;
        public static int title_activity_reservation_result = 0x7f0f011f;
        public static int title_activity_reservation_status = 0x7f0f0120;
        public static int title_activity_store_congestion = 0x7f0f0121;
        public static int title_activity_store_list_nettiketing = 0x7f0f0122;
        public static int title_activity_store_list_reservation = 0x7f0f0123;
        public static int title_activity_store_location_map = 0x7f0f0124;
        public static int title_activity_store_selection = 0x7f0f0125;
        public static int title_activity_ticket_status = 0x7f0f0126;
        public static int tmsg_check_info = 0x7f0f0127;
        public static int tmsg_check_load = 0x7f0f0128;
        public static int tmsg_check_login = 0x7f0f0129;
        public static int url_scheme = 0x7f0f012a;
        public static int user_options_allergy_header = 0x7f0f012b;
        public static int user_options_login_header = 0x7f0f012c;
        public static int user_options_news_header = 0x7f0f012d;
        public static int user_options_terms_header = 0x7f0f012e;
        public static int waiting_time_cancelled_ticket = 0x7f0f0131;
        public static int waiting_time_cap_label = 0x7f0f0132;
        public static int waiting_time_cap_minutes_label = 0x7f0f0133;
        public static int waiting_time_cap_minutes_label_alone = 0x7f0f0134;
        public static int waiting_time_customer_cap_label = 0x7f0f0135;
        public static int waiting_time_customer_label = 0x7f0f0136;
        public static int waiting_time_customer_label_alone = 0x7f0f0137;
        public static int waiting_time_label = 0x7f0f0138;
        public static int waiting_time_localticket_issued = 0x7f0f0139;
        public static int waiting_time_missed_ticket = 0x7f0f013a;
        public static int waiting_time_notime_label = 0x7f0f013b;
        public static int waiting_time_seated_ticket = 0x7f0f013c;
        public static int waiting_time_store_cap_label = 0x7f0f013d;
        public static int waiting_time_store_counter_minutes = 0x7f0f013e;
        public static int waiting_time_store_counter_minutes_cap = 0x7f0f013f;
        public static int waiting_time_store_label = 0x7f0f0140;
        public static int waiting_time_store_label_text = 0x7f0f0141;
        public static int waiting_time_store_local_label = 0x7f0f0142;
        public static int waiting_time_store_minutes = 0x7f0f0143;
        public static int waiting_time_store_minutes_cap = 0x7f0f0144;
        public static int waiting_time_store_table_minutes = 0x7f0f0145;
        public static int waiting_time_store_table_minutes_cap = 0x7f0f0146;
        public static int waring_ask_to_use_geolocation = 0x7f0f0147;
        public static int waring_connection_problem = 0x7f0f0148;
        public static int waring_email_validation = 0x7f0f0149;
        public static int waring_password_validation = 0x7f0f014a;
        public static int waring_re_execution = 0x7f0f014b;
        public static int waring_survey_is_blank = 0x7f0f014c;
        public static int waring_timeslot_is_blank = 0x7f0f014d;
        public static int warning_account_confirmation_required = 0x7f0f014e;
        public static int warning_cancel_timeout_input = 0x7f0f014f;
        public static int warning_dob_empty = 0x7f0f0150;
        public static int warning_dob_validation = 0x7f0f0151;
        public static int warning_message_store_is_not_available = 0x7f0f0152;
        public static int warning_message_store_is_out_of_service = 0x7f0f0153;
        public static int warning_need_id = 0x7f0f0154;
        public static int warning_need_login = 0x7f0f0155;
        public static int warning_not_implemented = 0x7f0f0156;
        public static int warning_password_confirmation = 0x7f0f0157;
        public static int warning_postalcode_validation = 0x7f0f0158;
        public static int warning_short_password = 0x7f0f0159;
        public static int warning_split_table = 0x7f0f015a;
        public static int warning_ticket_missed_popup = 0x7f0f015b;
        public static int warning_title = 0x7f0f015c;
        /**
         * This is the highest value in the class. A new field must take a value no other field
         * already uses, since callers tell strings apart only by the int.
         */
        public static int warning_trial_popup = 0x7f0f015d;
}
