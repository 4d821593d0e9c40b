/*
 * Defines a fixed table of int constants, reached by name through the nested class ViewIds. It has
 * no methods and no mutable state, so no call order or setup is involved. The 734 values rise by
 * exactly one per declaration with no gaps, from 2131230720 on the first field to 2131231453 on
 * the last. The names are listed in ASCII character order, so every name starting with an
 * uppercase letter comes before every lowercase one. Each field is a compile-time constant, so
 * readers may use it as a switch label, and the number itself, not a field lookup, is built into
 * each class that reads it.
 */
package kr.co.weltalor.home2;

/**
 * Declared final, so it cannot be subclassed. It declares no fields or methods of its own, only
 * the nested ViewIds class, so each constant is written as ResourceIds.ViewIds.NAME, or as
 * ViewIds.NAME once the nested class is imported.
 */
public final class ResourceIds {
/**
 * Static, so it needs no enclosing ResourceIds instance. Reading any of its fields does not run
 * class initialization for either class, because Java resolves constant variables at compile time.
 * There is also no static initializer here whose side effects a reader could depend on.
 */
public static final class ViewIds {
        /**
         * Base of the sequence: a field's value is 2131230720 plus its zero-based position in this
         * list. A value v maps back to a position as v minus 2131230720; for example, 2131231000
         * gives 280, the 281st field, which is groups. Values outside 2131230720 through
         * 2131231453 match no field here.
         */
        public static final int AFRIKAANS=2131230720;
         public static final int ALT=2131230721;
         public static final int ARABIC=2131230722;
         public static final int BENGALI=2131230723;
         /**
          * BOTTOM and bottom are separate fields because Java names are case-sensitive, and they
          * hold different numbers: 2131230724 here against 2131230839, 115 positions later. Code
          * comparing a value with one will not match the other, so the exact spelling must be kept
          * when referring to either.
          */
         public static final int BOTTOM=2131230724;
         public static final int BOTTOM_CENTER=2131230725;
         public static final int BOTTOM_LEFT=2131230726;
         public static final int BOTTOM_RIGHT=2131230727;
         /**
          * CENTER is 2131230728 and the lowercase center is 2131230915, a gap of 187. As with the
          * other uppercase and lowercase pairs in this list, neither can stand in for the other in
          * a comparison.
          */
         public static final int CENTER=2131230728;
         public static final int CHINESE_SIMPLIFIED=2131230729;
         public static final int CHINESE_TRADITIONAL=2131230730;
         public static final int CTRL=2131230731;
         public static final int CZECH=2131230732;
         public static final int DUTCH=2131230733;
         public static final int ENGLISH=2131230734;
         public static final int FARSI=2131230735;
         public static final int FIXED_LINE=2131230736;
         public static final int FIXED_LINE_OR_MOBILE=2131230737;
         public static final int FLOAT=2131230738;
         public static final int FRENCH=2131230739;
         public static final int FUNCTION=2131230740;
         public static final int GERMAN=2131230741;
         public static final int GUJARATI=2131230742;
         public static final int HEBREW=2131230743;
         public static final int HINDI=2131230744;
         public static final int HORIZONTAL=2131230745;
         /**
          * Placed after HORIZONTAL rather than at the start of the H names because the ordering
          * compares character codes: HORIZONTAL's second letter O is 79, while HalfLineIndicator's
          * a is 97. All-capitals names therefore sort before mixed-case names that share a first
          * letter. The same rule puts KiteIndicator after KOREAN and LineIndicator after
          * LOCALE_SIM_NETWORK.
          */
         public static final int HalfLineIndicator=2131230746;
         public static final int INDONESIA=2131230747;
         public static final int INTEGER=2131230748;
         public static final int ITALIAN=2131230749;
         public static final int JAPANESE=2131230750;
         /**
          * Worked position check: 2131230751 minus the base 2131230720 is 31, so KOREAN is the
          * 32nd field, which matches its place in the list. Any field's number can be checked the
          * same way before relying on it.
          */
         public static final int KOREAN=2131230751;
         public static final int KiteIndicator=2131230752;
         /**
          * LEFT is 2131230753 while left is 2131231089, 336 apart. The two are distinct constants,
          * and a value equal to one never equals the other.
          */
         public static final int LEFT=2131230753;
         public static final int LOCALE_NETWORK=2131230754;
         public static final int LOCALE_NETWORK_SIM=2131230755;
         public static final int LOCALE_ONLY=2131230756;
         public static final int LOCALE_SIM=2131230757;
         public static final int LOCALE_SIM_NETWORK=2131230758;
         public static final int LineIndicator=2131230759;
         public static final int META=2131230760;
         public static final int MOBILE=2131230761;
         public static final int NETWORK_LOCALE=2131230762;
         public static final int NETWORK_LOCALE_SIM=2131230763;
         public static final int NETWORK_ONLY=2131230764;
         public static final int NETWORK_SIM=2131230765;
         public static final int NETWORK_SIM_LOCALE=2131230766;
         /**
          * NORMAL holds 2131230767 and normal holds 2131231115, 348 apart. NeedleIndicator,
          * NoIndicator and NormalIndicator follow it in the uppercase run because a second letter
          * O (79) sorts before e (101) and o (111).
          */
         public static final int NORMAL=2131230767;
         public static final int NeedleIndicator=2131230768;
         public static final int NoIndicator=2131230769;
         public static final int NormalIndicator=2131230770;
         public static final int NormalSmallIndicator=2131230771;
         public static final int PAGER=2131230772;
         public static final int PERSONAL_NUMBER=2131230773;
         public static final int POLISH=2131230774;
         public static final int PORTUGUESE=2131230775;
         public static final int PREMIUM_RATE=2131230776;
         public static final int PUNJABI=2131230777;
         public static final int QuarterLineIndicator=2131230778;
         /**
          * RIGHT is 2131230779 and right is 2131231159, a gap of 380. Both exist side by side and
          * are not aliases of each other.
          */
         public static final int RIGHT=2131230779;
         public static final int RUSSIAN=2131230780;
         public static final int SHARED_COST=2131230781;
         public static final int SHIFT=2131230782;
         public static final int SIM_LOCALE=2131230783;
         public static final int SIM_LOCALE_NETWORK=2131230784;
         public static final int SIM_NETWORK=2131230785;
         public static final int SIM_NETWORK_LOCALE=2131230786;
         public static final int SIM_ONLY=2131230787;
         public static final int SLOVAK=2131230788;
         public static final int SPANISH=2131230789;
         public static final int SWEDISH=2131230790;
         public static final int SYM=2131230791;
         public static final int SpindleIndicator=2131230792;
         public static final int TOLL_FREE=2131230793;
         /**
          * TOP is 2131230794 and top is 2131231374, 580 apart. TOP_CENTER, TOP_LEFT and TOP_RIGHT
          * follow it because TOP is a prefix of each, and a shorter prefix sorts first.
          */
         public static final int TOP=2131230794;
         public static final int TOP_CENTER=2131230795;
         public static final int TOP_LEFT=2131230796;
         public static final int TOP_RIGHT=2131230797;
         public static final int TURKISH=2131230798;
         public static final int TriangleIndicator=2131230799;
         public static final int UAN=2131230800;
         public static final int UKRAINIAN=2131230801;
         public static final int UNKNOWN=2131230802;
         public static final int UZBEK=2131230803;
         /**
          * VERTICAL is 2131230804 and vertical is 2131231391, 587 positions apart, the widest gap
          * among the uppercase and lowercase name pairs in this list.
          */
         public static final int VERTICAL=2131230804;
         public static final int VOICEMAIL=2131230805;
         /**
          * Last of the 87 fields whose names start with an uppercase letter, at position 86 with
          * value 2131230806. Every later name starts with a lowercase letter and every later value
          * is larger, so any value from 2131230720 to 2131230806 belongs to an uppercase-named
          * field, and any value from 2131230807 to 2131231453 belongs to one of the 647
          * lowercase-named fields.
          */
         public static final int VOIP=2131230806;
         /**
          * First lowercase-named field, at position 87 with value 2131230807. It sorts before
          * action_bar because the digit 0 (48) is below the underscore (95). The underscore in
          * turn sorts before every lowercase letter (97 and up), which is why action_bar and its
          * longer variants all come before actions.
          */
         public static final int action0=2131230807;
         public static final int action_bar=2131230808;
         public static final int action_bar_activity_content=2131230809;
         public static final int action_bar_container=2131230810;
         public static final int action_bar_root=2131230811;
         public static final int action_bar_spinner=2131230812;
         public static final int action_bar_subtitle=2131230813;
         public static final int action_bar_title=2131230814;
         public static final int action_container=2131230815;
         public static final int action_context_bar=2131230816;
         public static final int action_divider=2131230817;
         public static final int action_image=2131230818;
         public static final int action_menu_divider=2131230819;
         public static final int action_menu_presenter=2131230820;
         public static final int action_mode_bar=2131230821;
         public static final int action_mode_bar_stub=2131230822;
         public static final int action_mode_close_button=2131230823;
         public static final int action_text=2131230824;
         public static final int actions=2131230825;
         public static final int activity_chooser_view_content=2131230826;
         public static final int add=2131230827;
         public static final int adjust_height=2131230828;
         public static final int adjust_width=2131230829;
         /**
          * alertTitle comes before all because e (101) is below l (108) at the third character.
          * Capital letters inside a name, like the T here, only affect the order when all earlier
          * characters tie.
          */
         public static final int alertTitle=2131230830;
         public static final int all=2131230831;
         public static final int always=2131230832;
         public static final int ascending=2131230833;
         public static final int async=2131230834;
         public static final int auto=2131230835;
         public static final int barrier=2131230836;
         public static final int beginning=2131230837;
         public static final int blocking=2131230838;
         public static final int bottom=2131230839;
         public static final int bottom_guide=2131230840;
         public static final int buttonPanel=2131230841;
         public static final int button_action=2131230842;
         public static final int button_active=2131230843;
         public static final int button_auto_lock=2131230844;
         public static final int button_back=2131230845;
         /**
          * button_cancel and button_cancle on the next line are two distinct fields, 2131230846
          * and 2131230847, one apart. Whichever spelling is used at a call site decides which
          * number is produced, and the two never compare equal.
          */
         public static final int button_cancel=2131230846;
         public static final int button_cancle=2131230847;
         public static final int button_card_key=2131230848;
         public static final int button_change=2131230849;
         public static final int button_change_alarm=2131230850;
         public static final int button_change_door_name=2131230851;
         public static final int button_change_name=2131230852;
         public static final int button_change_notice=2131230853;
         public static final int button_change_setting=2131230854;
         public static final int button_create_code=2131230855;
         public static final int button_delete=2131230856;
         public static final int button_door_auto_lock=2131230857;
         public static final int button_door_lock_change_setting_notice=2131230858;
         public static final int button_door_lock_open_notice=2131230859;
         public static final int button_door_lock_user_notice=2131230860;
         public static final int button_edit_profile=2131230861;
         public static final int button_end_date=2131230862;
         public static final int button_end_time=2131230863;
         public static final int button_family_key=2131230864;
         public static final int button_faq=2131230865;
         public static final int button_filter_all=2131230866;
         public static final int button_filter_open_history=2131230867;
         public static final int button_filter_setting_changed=2131230868;
         public static final int button_filter_user=2131230869;
         public static final int button_guest_key_delete=2131230870;
         /**
          * button_install is a prefix of the next three names, so it takes the lowest value of the
          * group, 2131230871. It is followed by _finish, _next and _retry in alphabetical order at
          * 2131230872 to 2131230874.
          */
         public static final int button_install=2131230871;
         public static final int button_install_finish=2131230872;
         public static final int button_install_next=2131230873;
         public static final int button_install_retry=2131230874;
         public static final int button_left=2131230875;
         public static final int button_logout=2131230876;
         public static final int button_menu=2131230877;
         public static final int button_mobile_key=2131230878;
         public static final int button_mute_door_lock=2131230879;
         public static final int button_negative=2131230880;
         public static final int button_period_code_length=2131230881;
         public static final int button_photo_default=2131230882;
         public static final int button_photo_select=2131230883;
         public static final int button_photo_shoot=2131230884;
         public static final int button_policy_detail=2131230885;
         /**
          * button_positive (2131230886) and button_possitive (2131230887) are likewise separate
          * constants one apart. Replacing one name with the other in a comparison changes which
          * value is matched.
          */
         public static final int button_positive=2131230886;
         public static final int button_possitive=2131230887;
         public static final int button_program_code=2131230888;
         public static final int button_registration=2131230889;
         public static final int button_request=2131230890;
         public static final int button_reset=2131230891;
         public static final int button_right=2131230892;
         public static final int button_search_retry=2131230893;
         public static final int button_send_key=2131230894;
         public static final int button_send_key_add=2131230895;
         public static final int button_send_key_family=2131230896;
         public static final int button_send_key_guest=2131230897;
         public static final int button_send_key_next=2131230898;
         public static final int button_send_key_period_code=2131230899;
         public static final int button_send_key_sms=2131230900;
         public static final int button_service_type=2131230901;
         public static final int button_set=2131230902;
         public static final int button_setting=2131230903;
         public static final int button_sign_in=2131230904;
         public static final int button_sign_up=2131230905;
         public static final int button_sign_up_finished=2131230906;
         public static final int button_sign_up_next=2131230907;
         public static final int button_start_date=2131230908;
         public static final int button_start_time=2131230909;
         public static final int button_time=2131230910;
         public static final int button_user_code=2131230911;
         public static final int button_user_guide=2131230912;
         public static final int button_withdrawal=2131230913;
         /**
          * Every field here is a static final int set from a literal, so Java inlines the value at
          * each place it is read. A class that used cancel_action and was compiled against
          * 2131230914 keeps that number, even if this line changes, until that class is
          * recompiled. Any edit to a value therefore needs a rebuild of every class that reads it.
          */
         public static final int cancel_action=2131230914;
         public static final int center=2131230915;
         public static final int centerCrop=2131230916;
         public static final int centerInside=2131230917;
         public static final int center_guide=2131230918;
         public static final int center_horizontal=2131230919;
         public static final int center_horizontal_guide=2131230920;
         public static final int center_vertical=2131230921;
         public static final int center_vertical_guide=2131230922;
         public static final int chains=2131230923;
         public static final int check_arrow=2131230924;
         public static final int check_arrow_family=2131230925;
         public static final int check_arrow_guest=2131230926;
         public static final int check_service_type=2131230927;
         public static final int check_sign_up_policy=2131230928;
         /**
          * The seven check_week_ fields are in alphabetical order, not weekday order, so their
          * values 2131230929 through 2131230935 run fri, mon, sat, sun, thr, tue, wed. Mon is
          * 2131230930 and tue is 2131230934, so adding one to a day's value does not give the next
          * day.
          */
         public static final int check_week_fri=2131230929;
         public static final int check_week_mon=2131230930;
         public static final int check_week_sat=2131230931;
         public static final int check_week_sun=2131230932;
         public static final int check_week_thr=2131230933;
         public static final int check_week_tue=2131230934;
         public static final int check_week_wed=2131230935;
         public static final int checkbox=2131230936;
         public static final int checkbox_username=2131230937;
         public static final int chronometer=2131230938;
         public static final int clip_horizontal=2131230939;
         public static final int clip_vertical=2131230940;
         public static final int collapseActionView=2131230941;
         public static final int container=2131230942;
         public static final int contentPanel=2131230943;
         public static final int coordinator=2131230944;
         public static final int countryCodeHolder=2131230945;
         public static final int custom=2131230946;
         public static final int customPanel=2131230947;
         public static final int dark=2131230948;
         public static final int dayview=2131230949;
         public static final int decor_content_parent=2131230950;
         public static final int default_activity_button=2131230951;
         public static final int delete_button=2131230952;
         public static final int descending=2131230953;
         public static final int design_bottom_sheet=2131230954;
         public static final int design_menu_item_action_area=2131230955;
         public static final int design_menu_item_action_area_stub=2131230956;
         public static final int design_menu_item_text=2131230957;
         public static final int design_navigation_view=2131230958;
         /**
          * Any of these fields can appear as a case label; for example, a case on
          * ResourceIds.ViewIds.dimensions matches 2131230959. This works only while values stay
          * distinct: if two fields were given the same number, a switch listing both would fail to
          * compile with a duplicate case label.
          */
         public static final int dimensions=2131230959;
         public static final int direct=2131230960;
         public static final int disableHome=2131230961;
         public static final int doorlock_name=2131230962;
         public static final int editText_search=2131230963;
         public static final int edit_auto_lock=2131230964;
         public static final int edit_change_door_name=2131230965;
         public static final int edit_install_oval_name=2131230966;
         public static final int edit_phone_number=2131230967;
         public static final int edit_profile_name=2131230968;
         public static final int edit_program_code=2131230969;
         public static final int edit_query=2131230970;
         public static final int edit_send_key_input_name=2131230971;
         public static final int edit_send_key_phone_number=2131230972;
         public static final int edit_sign_up_name=2131230973;
         public static final int edit_user_code=2131230974;
         public static final int edit_verification_code=2131230975;
         public static final int end=2131230976;
         public static final int end_padder=2131230977;
         /**
          * enterAlways precedes enterAlwaysCollapsed because a name that is a prefix of another
          * sorts first. homeAsUp after home and text2 after text follow the same rule.
          */
         public static final int enterAlways=2131230978;
         public static final int enterAlwaysCollapsed=2131230979;
         public static final int exitUntilCollapsed=2131230980;
         public static final int expand_activities_button=2131230981;
         public static final int expanded_menu=2131230982;
         public static final int fastscroll=2131230983;
         public static final int fill=2131230984;
         public static final int fill_horizontal=2131230985;
         public static final int fill_vertical=2131230986;
         public static final int fitBottomStart=2131230987;
         public static final int fitCenter=2131230988;
         public static final int fitEnd=2131230989;
         public static final int fitStart=2131230990;
         public static final int fitXY=2131230991;
         public static final int fixed=2131230992;
         public static final int focusCrop=2131230993;
         public static final int forever=2131230994;
         public static final int fragment_install=2131230995;
         public static final int fragment_send_key=2131230996;
         /**
          * The full day names are spread out rather than grouped. friday here is 2131230997, while
          * monday is 2131231109 and wednesday is 2131231445, because each sorts among all other
          * lowercase names by its own leading letters.
          */
         public static final int friday=2131230997;
         public static final int ghost_view=2131230998;
         public static final int gone=2131230999;
         public static final int groups=2131231000;
         public static final int guest_period_text_info=2131231001;
         public static final int guest_period_text_info_2=2131231002;
         public static final int guide_left=2131231003;
         public static final int guide_management=2131231004;
         public static final int guide_profile=2131231005;
         public static final int guide_right=2131231006;
         public static final int guide_setting=2131231007;
         public static final int guide_top=2131231008;
         public static final int home=2131231009;
         public static final int homeAsUp=2131231010;
         /**
          * horizontal is 2131231011 and the all-capitals HORIZONTAL is 2131230745, 266 apart.
          * Matching on one never catches the other.
          */
         public static final int horizontal=2131231011;
         public static final int icon=2131231012;
         public static final int icon_group=2131231013;
         public static final int icon_only=2131231014;
         public static final int ifRoom=2131231015;
         public static final int image=2131231016;
         public static final int imageView_arrow=2131231017;
         public static final int image_flag=2131231018;
         public static final int image_view_crop=2131231019;
         public static final int image_view_logo=2131231020;
         public static final int image_view_profile=2131231021;
         public static final int image_view_state_aspect_ratio=2131231022;
         public static final int image_view_state_rotate=2131231023;
         public static final int image_view_state_scale=2131231024;
         public static final int imageview_from_user=2131231025;
         public static final int imageview_to_user=2131231026;
         public static final int imageview_user_picture=2131231027;
         public static final int img_clear_query=2131231028;
         public static final int img_dismiss=2131231029;
         public static final int indicator_install_guide=2131231030;
         public static final int info=2131231031;
         public static final int invisible=2131231032;
         public static final int italic=2131231033;
         /**
          * item_touch_helper_previous_elevation, at position 314 with 2131231034, shows that the
          * length of a name has no effect on its value. Only the field's place in the sorted
          * sequence decides it.
          */
         public static final int item_touch_helper_previous_elevation=2131231034;
         public static final int key_bottom_menu=2131231035;
         public static final int key_type=2131231036;
         /**
          * key_use_day precedes its seven suffixed forms because it is their shorter prefix. Those
          * forms follow the same alphabetical day order as the check_week_ fields, from
          * key_use_day_fri at 2131231038 to key_use_day_wed at 2131231044.
          */
         public static final int key_use_day=2131231037;
         public static final int key_use_day_fri=2131231038;
         public static final int key_use_day_mon=2131231039;
         public static final int key_use_day_sat=2131231040;
         public static final int key_use_day_sun=2131231041;
         public static final int key_use_day_thr=2131231042;
         public static final int key_use_day_tue=2131231043;
         public static final int key_use_day_wed=2131231044;
         public static final int largeLabel=2131231045;
         public static final int layout_action_time=2131231046;
         public static final int layout_add=2131231047;
         public static final int layout_aspect_ratio=2131231048;
         public static final int layout_dayview=2131231049;
         public static final int layout_disposable_code=2131231050;
         public static final int layout_end=2131231051;
         public static final int layout_family_info=2131231052;
         public static final int layout_family_key=2131231053;
         public static final int layout_filter_on=2131231054;
         public static final int layout_from_user_name=2131231055;
         public static final int layout_guest=2131231056;
         public static final int layout_guest_info=2131231057;
         public static final int layout_guest_key=2131231058;
         public static final int layout_guest_member_period=2131231059;
         public static final int layout_guide_01=2131231060;
         public static final int layout_guide_01_01=2131231061;
         public static final int layout_guide_01_02=2131231062;
         public static final int layout_guide_02=2131231063;
         public static final int layout_guide_02_01=2131231064;
         public static final int layout_guide_02_02=2131231065;
         public static final int layout_guide_03=2131231066;
         public static final int layout_guide_03_01=2131231067;
         public static final int layout_info=2131231068;
         public static final int layout_install_guide_header=2131231069;
         public static final int layout_install_searching=2131231070;
         public static final int layout_key=2131231071;
         public static final int layout_keysend=2131231072;
         public static final int layout_member=2131231073;
         public static final int layout_name=2131231074;
         public static final int layout_parent=2131231075;
         public static final int layout_period_code=2131231076;
         public static final int layout_phone_num=2131231077;
         public static final int layout_policy=2131231078;
         public static final int layout_profile_guest_date=2131231079;
         public static final int layout_profile_key=2131231080;
         public static final int layout_rotate_wheel=2131231081;
         public static final int layout_scale_wheel=2131231082;
         public static final int layout_setting=2131231083;
         public static final int layout_setting_fragment=2131231084;
         public static final int layout_setting_menu=2131231085;
         public static final int layout_sign_in=2131231086;
         /**
          * Keeping the one-step sequence while adding a field ties all later values together. A
          * new name inserted just before layout_time_box would take 2131231087, and
          * layout_time_box and every field after it would each rise by one, ending with
          * wrapper_states at 2131231454. Giving only the new field a number already in use would
          * make two fields equal.
          */
         public static final int layout_time_box=2131231087;
         public static final int layout_user_code=2131231088;
         public static final int left=2131231089;
         public static final int left_guide=2131231090;
         public static final int light=2131231091;
         public static final int line1=2131231092;
         public static final int line3=2131231093;
         public static final int linear_flag_border=2131231094;
         public static final int linear_flag_holder=2131231095;
         public static final int listMode=2131231096;
         public static final int list_item=2131231097;
         public static final int main_logo=2131231098;
         public static final int masked=2131231099;
         public static final int material_calendar=2131231100;
         public static final int mcv_pager=2131231101;
         public static final int media_actions=2131231102;
         public static final int menu_crop=2131231103;
         public static final int menu_loader=2131231104;
         public static final int message=2131231105;
         public static final int middle=2131231106;
         public static final int mini=2131231107;
         public static final int mobilekey_tpye=2131231108;
         public static final int monday=2131231109;
         public static final int multiply=2131231110;
         public static final int navigation_header_container=2131231111;
         public static final int never=2131231112;
         public static final int nick_name=2131231113;
         public static final int none=2131231114;
         public static final int normal=2131231115;
         public static final int notification_background=2131231116;
         public static final int notification_main_column=2131231117;
         public static final int notification_main_column_container=2131231118;
         /**
          * np__numberpicker_input sorts before number_picker because, after the shared n, p (112)
          * is below u (117). Its double underscore plays no part in the ordering here.
          */
         public static final int np__numberpicker_input=2131231119;
         public static final int number_picker=2131231120;
         public static final int number_picker_end=2131231121;
         public static final int number_picker_start=2131231122;
         public static final int packed=2131231123;
         public static final int parallax=2131231124;
         public static final int parent=2131231125;
         public static final int parentPanel=2131231126;
         public static final int parent_matrix=2131231127;
         public static final int percent=2131231128;
         public static final int period_code_tap=2131231129;
         public static final int pin=2131231130;
         public static final int preferenceDivider=2131231131;
         public static final int profile_name=2131231132;
         public static final int profile_phone_num=2131231133;
         public static final int progressBar=2131231134;
         public static final int progress_circular=2131231135;
         public static final int progress_horizontal=2131231136;
         public static final int radio=2131231137;
         /**
          * Suffixes that start with a digit sort by character code, so radio_4_digits,
          * radio_6_digits and radio_8_digits take three consecutive values, 2131231138 to
          * 2131231140, ahead of radio_disposable_code. The numbers in their names have no
          * arithmetic relation to their values.
          */
         public static final int radio_4_digits=2131231138;
         public static final int radio_6_digits=2131231139;
         public static final int radio_8_digits=2131231140;
         public static final int radio_disposable_code=2131231141;
         public static final int radio_group_digits=2131231142;
         public static final int radio_period_code=2131231143;
         public static final int radio_send_key_contacts=2131231144;
         public static final int radio_send_key_direct=2131231145;
         public static final int range=2131231146;
         public static final int range_left=2131231147;
         public static final int range_right=2131231148;
         public static final int recycler_contacts=2131231149;
         public static final int recycler_countryDialog=2131231150;
         public static final int recycler_direct_member=2131231151;
         public static final int recycler_guest_period=2131231152;
         public static final int recycler_key=2131231153;
         public static final int recycler_keyfop=2131231154;
         public static final int recycler_select_share_member=2131231155;
         public static final int recycler_view_family_key=2131231156;
         public static final int recycler_view_guest_key=2131231157;
         public static final int recyclerview_keyhistory=2131231158;
         public static final int right=2131231159;
         public static final int right_guide=2131231160;
         public static final int right_icon=2131231161;
         public static final int right_side=2131231162;
         /**
          * rlClickConsumer precedes rl_holder because uppercase C (67) is below the underscore
          * (95) at the third character.
          */
         public static final int rlClickConsumer=2131231163;
         public static final int rl_holder=2131231164;
         public static final int rl_query_holder=2131231165;
         public static final int rl_title=2131231166;
         public static final int rotate_scroll_wheel=2131231167;
         public static final int saturday=2131231168;
         public static final int save_image_matrix=2131231169;
         public static final int save_non_transition_alpha=2131231170;
         public static final int save_scale_type=2131231171;
         public static final int scale_scroll_wheel=2131231172;
         public static final int screen=2131231173;
         public static final int scroll=2131231174;
         public static final int scrollIndicatorDown=2131231175;
         public static final int scrollIndicatorUp=2131231176;
         public static final int scrollView=2131231177;
         public static final int scroll_key=2131231178;
         public static final int scroll_view_family_key=2131231179;
         public static final int scrollable=2131231180;
         public static final int search_badge=2131231181;
         public static final int search_bar=2131231182;
         public static final int search_button=2131231183;
         public static final int search_close_btn=2131231184;
         public static final int search_edit_frame=2131231185;
         public static final int search_go_btn=2131231186;
         public static final int search_mag_icon=2131231187;
         public static final int search_plate=2131231188;
         public static final int search_src_text=2131231189;
         public static final int search_voice_btn=2131231190;
         public static final int searchview_filter=2131231191;
         public static final int select_dialog_listview=2131231192;
         public static final int send_key_tap=2131231193;
         public static final int shortcut=2131231194;
         public static final int showCustom=2131231195;
         public static final int showHome=2131231196;
         public static final int showTitle=2131231197;
         public static final int smallLabel=2131231198;
         public static final int snackbar_action=2131231199;
         public static final int snackbar_text=2131231200;
         public static final int snap=2131231201;
         public static final int spacer=2131231202;
         public static final int split_action_bar=2131231203;
         public static final int spread=2131231204;
         public static final int spread_inside=2131231205;
         public static final int src_atop=2131231206;
         public static final int src_in=2131231207;
         public static final int src_over=2131231208;
         public static final int standard=2131231209;
         public static final int start=2131231210;
         public static final int state_aspect_ratio=2131231211;
         public static final int state_rotate=2131231212;
         public static final int state_scale=2131231213;
         public static final int status_bar_latest_event_content=2131231214;
         public static final int submenuarrow=2131231215;
         public static final int submit_area=2131231216;
         public static final int sunday=2131231217;
         public static final int switch_auto_lock=2131231218;
         public static final int switch_door_lock_change_setting_notice=2131231219;
         public static final int switch_door_lock_open_notice=2131231220;
         public static final int switch_door_lock_user_notice=2131231221;
         public static final int switch_mute=2131231222;
         public static final int switch_reset=2131231223;
         public static final int switch_user_code=2131231224;
         public static final int tabMode=2131231225;
         public static final int tag_transition_group=2131231226;
         /**
          * From text onward the order runs text, text2, textSpacerNoButtons, textView_code, then
          * text_battery_info. After the shared prefix, the next characters compare as 2 (50), S
          * (83), V (86) and _ (95).
          */
         public static final int text=2131231227;
         public static final int text2=2131231228;
         public static final int textSpacerNoButtons=2131231229;
         public static final int textSpacerNoTitle=2131231230;
         public static final int textView_code=2131231231;
         public static final int textView_countryName=2131231232;
         public static final int textView_noresult=2131231233;
         public static final int textView_selectedCountry=2131231234;
         public static final int textView_title=2131231235;
         public static final int text_battery_info=2131231236;
         public static final int text_bluetooth=2131231237;
         public static final int text_card_use_count=2131231238;
         public static final int text_caution=2131231239;
         public static final int text_code_id=2131231240;
         public static final int text_country_code=2131231241;
         public static final int text_date=2131231242;
         public static final int text_day=2131231243;
         public static final int text_day_title=2131231244;
         public static final int text_door_auto_lock=2131231245;
         public static final int text_door_lock_change_setting_notice=2131231246;
         public static final int text_door_lock_notice_info=2131231247;
         public static final int text_door_lock_open_notice=2131231248;
         public static final int text_door_lock_user_notice=2131231249;
         public static final int text_door_name=2131231250;
         public static final int text_doorlock_name=2131231251;
         public static final int text_end_date=2131231252;
         public static final int text_end_time=2131231253;
         public static final int text_family_key=2131231254;
         public static final int text_family_use_count=2131231255;
         public static final int text_from=2131231256;
         public static final int text_from_title=2131231257;
         public static final int text_from_user_name=2131231258;
         public static final int text_guest_key=2131231259;
         public static final int text_guest_key_delete=2131231260;
         public static final int text_guest_key_guide=2131231261;
         public static final int text_guest_key_help=2131231262;
         public static final int text_guest_period=2131231263;
         public static final int text_guest_period_02=2131231264;
         public static final int text_guest_period_info=2131231265;
         public static final int text_guest_period_user_name=2131231266;
         public static final int text_guestkey_period=2131231267;
         /**
          * The text_guide_ fields with numeric suffixes precede the text_guide_count_ ones because
          * digits (48 to 57) sort below c (99). text_guide_01_01 is 2131231268 and
          * text_guide_count_01 is 2131231280.
          */
         public static final int text_guide_01_01=2131231268;
         public static final int text_guide_01_02=2131231269;
         public static final int text_guide_01_03=2131231270;
         public static final int text_guide_01_04=2131231271;
         public static final int text_guide_01_05=2131231272;
         public static final int text_guide_02_01=2131231273;
         public static final int text_guide_02_02=2131231274;
         public static final int text_guide_02_03=2131231275;
         public static final int text_guide_02_04=2131231276;
         public static final int text_guide_02_05=2131231277;
         public static final int text_guide_03_02=2131231278;
         public static final int text_guide_03_03=2131231279;
         public static final int text_guide_count_01=2131231280;
         public static final int text_guide_count_02=2131231281;
         public static final int text_guide_count_03=2131231282;
         public static final int text_history_filter=2131231283;
         public static final int text_history_time=2131231284;
         public static final int text_history_type=2131231285;
         public static final int text_info=2131231286;
         public static final int text_input_password_toggle=2131231287;
         public static final int text_install_info=2131231288;
         public static final int text_install_info_1=2131231289;
         public static final int text_install_info_2=2131231290;
         public static final int text_install_oval_name=2131231291;
         public static final int text_install_title=2131231292;
         public static final int text_key_oval_name=2131231293;
         public static final int text_key_type=2131231294;
         public static final int text_keyfop_id=2131231295;
         public static final int text_management=2131231296;
         public static final int text_message=2131231297;
         public static final int text_mobilekey=2131231298;
         public static final int text_mobilekey_tpye=2131231299;
         public static final int text_name=2131231300;
         public static final int text_navi=2131231301;
         public static final int text_nick_name=2131231302;
         public static final int text_oval_add=2131231303;
         public static final int text_oval_name=2131231304;
         public static final int text_oval_num=2131231305;
         public static final int text_period=2131231306;
         public static final int text_period_code=2131231307;
         public static final int text_period_code_info=2131231308;
         public static final int text_period_code_info_2=2131231309;
         public static final int text_period_code_length=2131231310;
         public static final int text_period_code_oval_name=2131231311;
         public static final int text_period_title=2131231312;
         public static final int text_phone_number=2131231313;
         /**
          * The values sit close to the top of the int range, so arithmetic that adds two of them
          * overflows. For example, 2131231314 plus itself is 4262462628, which wraps to -32504668
          * as an int. Differences stay small; the largest, last minus first, is 733.
          */
         public static final int text_profile_family_date=2131231314;
         public static final int text_profile_oval_name=2131231315;
         public static final int text_profile_phone_num=2131231316;
         public static final int text_select_period=2131231317;
         public static final int text_send_key_country_code=2131231318;
         public static final int text_send_key_day=2131231319;
         public static final int text_send_key_day_value=2131231320;
         public static final int text_send_key_info=2131231321;
         public static final int text_send_key_list_title=2131231322;
         public static final int text_send_key_oval_name=2131231323;
         public static final int text_send_key_period=2131231324;
         public static final int text_send_key_period_value=2131231325;
         public static final int text_send_key_phone=2131231326;
         public static final int text_send_key_phone_value=2131231327;
         public static final int text_send_key_time=2131231328;
         public static final int text_send_key_time_value=2131231329;
         public static final int text_send_key_title=2131231330;
         public static final int text_setting=2131231331;
         public static final int text_setting_auto_lock=2131231332;
         public static final int text_setting_change_name=2131231333;
         public static final int text_setting_info=2131231334;
         public static final int text_setting_info_01=2131231335;
         public static final int text_setting_info_02=2131231336;
         public static final int text_setting_oval_name=2131231337;
         public static final int text_setting_title=2131231338;
         public static final int text_setting_user_code_info_01=2131231339;
         public static final int text_setting_user_code_info_02=2131231340;
         public static final int text_sign_up_info=2131231341;
         public static final int text_sign_up_user_name=2131231342;
         public static final int text_sign_up_welcome=2131231343;
         public static final int text_start_date=2131231344;
         public static final int text_start_time=2131231345;
         public static final int text_status=2131231346;
         public static final int text_subtitle=2131231347;
         public static final int text_timer=2131231348;
         public static final int text_title=2131231349;
         public static final int text_to_user_name=2131231350;
         public static final int text_toolbar_title=2131231351;
         public static final int text_type=2131231352;
         public static final int text_use_date=2131231353;
         public static final int text_use_time=2131231354;
         public static final int text_user_code=2131231355;
         public static final int text_user_code_title=2131231356;
         public static final int text_user_code_use_count=2131231357;
         public static final int text_user_count=2131231358;
         public static final int text_user_name=2131231359;
         public static final int text_version=2131231360;
         public static final int text_view_rotate=2131231361;
         public static final int text_view_scale=2131231362;
         public static final int text_welcome=2131231363;
         /**
          * textinput_counter and textinput_error sort after text_welcome because i (105) follows _
          * (95) at the fifth character. This places them after the whole long run of text_ names.
          */
         public static final int textinput_counter=2131231364;
         public static final int textinput_error=2131231365;
         public static final int thursday=2131231366;
         public static final int time=2131231367;
         public static final int title=2131231368;
         public static final int titleDividerNoCustom=2131231369;
         public static final int title_template=2131231370;
         public static final int toolbar=2131231371;
         public static final int toolbar_layout=2131231372;
         public static final int toolbar_title=2131231373;
         public static final int top=2131231374;
         public static final int topPanel=2131231375;
         public static final int top_guide=2131231376;
         public static final int touch_outside=2131231377;
         public static final int transition_current_scene=2131231378;
         public static final int transition_layout_save=2131231379;
         public static final int transition_position=2131231380;
         public static final int transition_scene_layoutid_cache=2131231381;
         public static final int transition_transform=2131231382;
         public static final int tuesday=2131231383;
         public static final int ucrop=2131231384;
         public static final int ucrop_frame=2131231385;
         public static final int ucrop_photobox=2131231386;
         public static final int uniform=2131231387;
         public static final int unlimited_icon=2131231388;
         public static final int up=2131231389;
         public static final int useLogo=2131231390;
         public static final int vertical=2131231391;
         public static final int view_arrow=2131231392;
         public static final int view_battery_icon=2131231393;
         public static final int view_button_divider=2131231394;
         public static final int view_day_time_box=2131231395;
         public static final int view_disable_key=2131231396;
         public static final int view_divider=2131231397;
         /**
          * view_divider_01 through view_divider_03 come before view_divider_1 through
          * view_divider_7 because, in the character after view_divider_, 0 (48) sorts below 1
          * (49). view_divider_01 is 2131231398 and view_divider_1 is 2131231401, so the two naming
          * styles form separate runs.
          */
         public static final int view_divider_01=2131231398;
         public static final int view_divider_02=2131231399;
         public static final int view_divider_03=2131231400;
         public static final int view_divider_1=2131231401;
         public static final int view_divider_2=2131231402;
         public static final int view_divider_3=2131231403;
         public static final int view_divider_4=2131231404;
         public static final int view_divider_5=2131231405;
         public static final int view_divider_6=2131231406;
         public static final int view_divider_7=2131231407;
         public static final int view_divider_family=2131231408;
         public static final int view_divider_guest=2131231409;
         public static final int view_family_key_header=2131231410;
         public static final int view_familykey_icon=2131231411;
         public static final int view_guest_key_delete=2131231412;
         public static final int view_guest_key_header=2131231413;
         /**
          * Reflection does not keep the written field order: Class.getDeclaredFields returns
          * fields in no particular order. Code that turns a number back into a field therefore has
          * to work from the value, as v minus 2131230720, and not from an index into that array.
          */
         public static final int view_guest_member_header=2131231414;
         public static final int view_guide=2131231415;
         public static final int view_guide_01=2131231416;
         public static final int view_guide_02=2131231417;
         public static final int view_guide_03_01=2131231418;
         public static final int view_guide_code=2131231419;
         public static final int view_install_finish=2131231420;
         public static final int view_install_installing=2131231421;
         public static final int view_install_searching=2131231422;
         public static final int view_left_guide=2131231423;
         public static final int view_loading=2131231424;
         public static final int view_management=2131231425;
         public static final int view_offset_helper=2131231426;
         public static final int view_option=2131231427;
         public static final int view_oval_key_type=2131231428;
         public static final int view_overlay=2131231429;
         public static final int view_pager_guide=2131231430;
         public static final int view_period_box=2131231431;
         public static final int view_period_code_box=2131231432;
         public static final int view_period_code_select_box=2131231433;
         public static final int view_right_guide=2131231434;
         public static final int view_send_key_icon=2131231435;
         public static final int view_setting=2131231436;
         public static final int view_setting_cancel=2131231437;
         public static final int view_setting_icon=2131231438;
         public static final int view_sign_up_success=2131231439;
         public static final int view_type_icon=2131231440;
         public static final int viewpager=2131231441;
         public static final int viewpager_sendkey=2131231442;
         public static final int visible=2131231443;
         public static final int web_view=2131231444;
         public static final int wednesday=2131231445;
         public static final int wide=2131231446;
         public static final int withText=2131231447;
         public static final int wrap=2131231448;
         public static final int wrap_content=2131231449;
         public static final int wrapper_controls=2131231450;
         public static final int wrapper_reset_rotate=2131231451;
         public static final int wrapper_rotate_by_angle=2131231452;
         /**
          * Last field, at position 733 with the highest value, 2131231453. The next number in the
          * sequence would be 2131231454, and 16252194 values remain before Integer.MAX_VALUE, so
          * extending the run by one per new field stays within the int range.
          */
         public static final int wrapper_states=2131231453;

    }

    }
