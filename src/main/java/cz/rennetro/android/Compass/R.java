package cz.rennetro.android.Compass;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int ic_exit=0x7f020000;
        public static final int ic_launcher=0x7f020001;
        public static final int ic_menu=0x7f020002;
        public static final int ic_record=0x7f020003;
        public static final int ic_search=0x7f020004;
        public static final int icon=0x7f020005;
    }
    public static final class layout {
        public static final int about=0x7f030000;
        public static final int alert=0x7f030001;
        public static final int eula=0x7f030002;
        public static final int main=0x7f030003;
        public static final int place=0x7f030004;
        public static final int plist=0x7f030005;
        public static final int result=0x7f030006;
        public static final int setup=0x7f030007;
        public static final int sfile=0x7f030008;
    }
    public static final class string {
        public static final int Degree=0x7f060011;
        public static final int Minute=0x7f060012;
        public static final int Second=0x7f060013;
        public static final int about=0x7f06002b;
        public static final int accept=0x7f060045;
        public static final int add_place=0x7f06002e;
        public static final int alert_dialog_add_new_place=0x7f060047;
        public static final int alert_dialog_back=0x7f060056;
        public static final int alert_dialog_buy=0x7f060058;
        public static final int alert_dialog_cancel=0x7f060055;
        public static final int alert_dialog_delete=0x7f060054;
        public static final int alert_dialog_delete_database=0x7f06004c;
        public static final int alert_dialog_delete_place=0x7f06004b;
        public static final int alert_dialog_edit_place=0x7f060048;
        public static final int alert_dialog_info=0x7f06004a;
        public static final int alert_dialog_insufficient_license=0x7f06004f;
        public static final int alert_dialog_lic_check=0x7f06005a;
        public static final int alert_dialog_location_expired=0x7f06004d;
        public static final int alert_dialog_main_menu=0x7f06002a;
        public static final int alert_dialog_no=0x7f060052;
        public static final int alert_dialog_no_connection=0x7f06004e;
        public static final int alert_dialog_ok=0x7f060050;
        public static final int alert_dialog_save=0x7f060053;
        public static final int alert_dialog_stop=0x7f060057;
        public static final int alert_dialog_tracking_route=0x7f06005b;
        public static final int alert_dialog_visit_web=0x7f060059;
        public static final int alert_dialog_yes=0x7f060051;
        public static final int alert_dialog_yes_no=0x7f060049;
        public static final int app_copy=0x7f060002;
        public static final int app_name=0x7f060001;
        public static final int chs_cco=0x7f06006d;
        public static final int chs_lun=0x7f06006b;
        public static final int chs_sun=0x7f06006c;
        public static final int chs_tri=0x7f06006a;
        public static final int corr0=0x7f06001b;
        public static final int corr1=0x7f06001c;
        public static final int corr2=0x7f06001d;
        public static final int corr3=0x7f06001e;
        public static final int drop_database=0x7f060033;
        public static final int edit_place=0x7f06002f;
        public static final int ermaps=0x7f06003f;
        public static final int ernavi=0x7f06003e;
        public static final int exit=0x7f06003a;
        public static final int fabSeaLevel=0x7f060015;
        public static final int fileName=0x7f060024;
        public static final int hello=0x7f060000;
        public static final int hgmaps=0x7f06003d;
        public static final int hgnavi=0x7f06003b;
        public static final int hgpath=0x7f06003c;
        public static final int lic_free=0x7f060043;
        public static final int lic_full=0x7f060042;
        public static final int lic_trial=0x7f060044;
        public static final int license=0x7f060041;
        public static final int load_database=0x7f060032;
        public static final int mabSeaLevel=0x7f060014;
        public static final int msg_cannot_write_into=0x7f060068;
        public static final int msg_enter_filename=0x7f060067;
        public static final int msg_no_place_selected=0x7f06005d;
        public static final int msg_places_loading_finished=0x7f06005e;
        public static final int msg_places_saving_finished=0x7f06005f;
        public static final int msg_rows_bad=0x7f060064;
        public static final int msg_rows_failed=0x7f060063;
        public static final int msg_rows_ok=0x7f060065;
        public static final int msg_rows_skipped=0x7f060062;
        public static final int msg_rows_total=0x7f060061;
        public static final int msg_same_place_found=0x7f060060;
        public static final int msg_select_file=0x7f060066;
        public static final int msg_share_using=0x7f060069;
        public static final int msg_wait=0x7f06005c;
        public static final int noLocData=0x7f060025;
        public static final int placeAcc=0x7f060023;
        public static final int placeAlt=0x7f060022;
        public static final int placeLat=0x7f060020;
        public static final int placeLon=0x7f060021;
        public static final int placeName=0x7f06001f;
        public static final int record_place=0x7f06002d;
        public static final int refuse=0x7f060046;
        public static final int rgmaps=0x7f060037;
        public static final int rgnavi=0x7f060035;
        public static final int rgpath=0x7f060036;
        public static final int save_database=0x7f060031;
        public static final int search_hint=0x7f060027;
        public static final int search_label=0x7f060026;
        public static final int search_null=0x7f060028;
        public static final int search_place=0x7f06002c;
        public static final int search_results=0x7f060029;
        public static final int setup=0x7f060034;
        public static final int shortEast=0x7f060004;
        public static final int shortFS=0x7f06000d;
        public static final int shortFoot=0x7f060009;
        public static final int shortKMH=0x7f06000f;
        public static final int shortKilo=0x7f060007;
        public static final int shortMPH=0x7f060010;
        public static final int shortMS=0x7f06000c;
        public static final int shortMeter=0x7f060008;
        public static final int shortMile=0x7f06000b;
        public static final int shortNorth=0x7f060003;
        public static final int shortSouth=0x7f060005;
        public static final int shortWest=0x7f060006;
        public static final int shortYS=0x7f06000e;
        public static final int shortYard=0x7f06000a;
        public static final int shrloc=0x7f060038;
        public static final int shrtgt=0x7f060039;
        public static final int tAge=0x7f060016;
        public static final int tDay=0x7f060017;
        public static final int tHr=0x7f060018;
        public static final int tMin=0x7f060019;
        public static final int tSec=0x7f06001a;
        public static final int track_route=0x7f060030;
        public static final int uni_fps=0x7f060073;
        public static final int uni_kmh=0x7f060072;
        public static final int uni_met=0x7f06006f;
        public static final int uni_mil=0x7f060070;
        public static final int uni_mph=0x7f060075;
        public static final int uni_mps=0x7f060071;
        public static final int uni_off=0x7f06006e;
        public static final int uni_yps=0x7f060074;
        public static final int version=0x7f060040;
    }
    public static final class id {
        public static final int aboutLayout=0x7f090000;
        public static final int aboutView=0x7f090001;
        public static final int alertLayout=0x7f090003;
        public static final int alertView=0x7f090004;
        public static final int azimuthDistView=0x7f090015;
        public static final int buttonExit=0x7f090009;
        public static final int buttonMenu=0x7f09000b;
        public static final int buttonRec=0x7f090014;
        public static final int buttonSearch=0x7f090016;
        public static final int buy_btn=0x7f090002;
        public static final int ccLabel=0x7f09002f;
        public static final int ccSpinner=0x7f090030;
        public static final int coverLayout1=0x7f090008;
        public static final int coverLayout2=0x7f090010;
        public static final int coverLayout3=0x7f09000d;
        public static final int devLocationView=0x7f09000c;
        public static final int eulaLayout=0x7f090005;
        public static final int eulaView=0x7f090006;
        public static final int fileLayout=0x7f090031;
        public static final int fileName=0x7f090032;
        public static final int list=0x7f090023;
        public static final int luLabel=0x7f090029;
        public static final int luSpinner=0x7f09002a;
        public static final int nickLayout=0x7f090025;
        public static final int nickLayout2=0x7f090027;
        public static final int nickScroll=0x7f090026;
        public static final int orientationView=0x7f09000a;
        public static final int placeAcc=0x7f090021;
        public static final int placeAccLabel=0x7f090020;
        public static final int placeAlt=0x7f09001f;
        public static final int placeAltLabel=0x7f09001e;
        public static final int placeLat=0x7f09001b;
        public static final int placeLatLabel=0x7f09001a;
        public static final int placeLayout=0x7f090017;
        public static final int placeLon=0x7f09001d;
        public static final int placeLonLabel=0x7f09001c;
        public static final int placeName=0x7f090019;
        public static final int placeNameLabel=0x7f090018;
        public static final int rgmaps=0x7f090035;
        public static final int rgnavi=0x7f090033;
        public static final int rgpath=0x7f090034;
        public static final int rootLayout=0x7f090007;
        public static final int rplace=0x7f090024;
        public static final int setup=0x7f090028;
        public static final int shrloc=0x7f090036;
        public static final int shrtgt=0x7f090037;
        public static final int speedView=0x7f09000e;
        public static final int suLabel=0x7f09002b;
        public static final int suSpinner=0x7f09002c;
        public static final int sunitView=0x7f09000f;
        public static final int text=0x7f090022;
        public static final int tgtDescriptView=0x7f090012;
        public static final int tgtFlipper=0x7f090011;
        public static final int tgtLocationView=0x7f090013;
        public static final int tiLabel=0x7f09002d;
        public static final int tiSpinner=0x7f09002e;
    }
    public static final class menu {
        public static final int menu=0x7f080000;
    }
    public static final class raw {
        public static final int eula=0x7f050000;
        public static final int places=0x7f050001;
    }
    public static final class array {
        public static final int corr_items=0x7f070005;
        public static final int luni_items=0x7f070001;
        public static final int main_menu_items=0x7f070000;
        public static final int sume_items=0x7f070002;
        public static final int sumi_items=0x7f070003;
        public static final int tint_items=0x7f070004;
    }
    public static final class xml {
        public static final int searchable=0x7f040000;
    }
}
