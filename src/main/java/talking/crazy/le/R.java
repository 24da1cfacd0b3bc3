package talking.crazy.le;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int bgblur=0x7f020000;
        public static final int ic_launcher=0x7f020001;
        public static final int notify_panel_notification_icon_bg=0x7f020002;
        public static final int sp0=0x7f020003;
        public static final int sp1=0x7f020004;
        public static final int sp2=0x7f020005;
        public static final int sp3=0x7f020006;
        public static final int sp4=0x7f020007;
        public static final int standmaster=0x7f020008;
        public static final int taps=0x7f020009;
    }
    public static final class id {
        public static final int appIcon=0x7f08000c;
        public static final int description=0x7f080012;
        public static final int ivTaps=0x7f080004;
        public static final int iv_Glass=0x7f080009;
        public static final int iv_Shake=0x7f08000a;
        public static final int iv_danceA=0x7f080008;
        public static final int iv_danceB=0x7f080007;
        public static final int iv_danceC=0x7f080006;
        public static final int linLayFill=0x7f080000;
        public static final int ll_banner=0x7f080001;
        public static final int ll_mainLayout=0x7f080005;
        public static final int menu_more_apps=0x7f080013;
        public static final int notificationLayout=0x7f08000b;
        public static final int progressBar1=0x7f080003;
        public static final int progress_bar=0x7f080011;
        public static final int progress_bar_frame=0x7f080010;
        public static final int progress_text=0x7f08000d;
        public static final int time_remaining=0x7f08000f;
        public static final int title=0x7f08000e;
        public static final int tv1=0x7f080002;
    }
    public static final class layout {
        public static final int check=0x7f030000;
        public static final int main=0x7f030001;
        public static final int status_bar_ongoing_event_progress_bar=0x7f030002;
    }
    public static final class menu {
        public static final int activity_main=0x7f070000;
    }
    public static final class raw {
        public static final int beee=0x7f040000;
        public static final int cake=0x7f040001;
        public static final int cookie_aga=0x7f040002;
        public static final int cookie_hihi=0x7f040003;
        public static final int cookie_oioi=0x7f040004;
        public static final int dollar_ask=0x7f040005;
        public static final int dollar_no=0x7f040006;
        public static final int dollar_yes=0x7f040007;
        public static final int eng_negative=0x7f040008;
        public static final int eng_neutral=0x7f040009;
        public static final int eng_pos=0x7f04000a;
        public static final int eyehit=0x7f04000b;
        public static final int hitnfall=0x7f04000c;
        public static final int idle=0x7f04000d;
        public static final int ponchik=0x7f04000e;
        public static final int rus_negative=0x7f04000f;
        public static final int rus_neutral=0x7f040010;
        public static final int rus_pos=0x7f040011;
        public static final int soup=0x7f040012;
        public static final int trap=0x7f040013;
        public static final int yanw=0x7f040014;
    }
    public static final class string {
        public static final int app_name=0x7f050018;
        public static final int close=0x7f050022;
        public static final int downloading_files=0x7f05001a;
        public static final int hello=0x7f050017;
        public static final int kilobytes_per_second=0x7f050014;
        public static final int later=0x7f05001d;
        public static final int more_apps=0x7f050021;
        public static final int no=0x7f050020;
        public static final int notification_download_complete=0x7f050000;
        public static final int notification_download_failed=0x7f050001;
        public static final int rate_app=0x7f05001c;
        public static final int state_completed=0x7f050007;
        public static final int state_connecting=0x7f050005;
        public static final int state_downloading=0x7f050006;
        public static final int state_failed=0x7f050013;
        public static final int state_failed_cancelled=0x7f050012;
        public static final int state_failed_fetching_url=0x7f050010;
        public static final int state_failed_sdcard_full=0x7f050011;
        public static final int state_failed_unlicensed=0x7f05000f;
        public static final int state_fetching_url=0x7f050004;
        public static final int state_idle=0x7f050003;
        public static final int state_paused_by_request=0x7f05000a;
        public static final int state_paused_network_setup_failure=0x7f050009;
        public static final int state_paused_network_unavailable=0x7f050008;
        public static final int state_paused_roaming=0x7f05000d;
        public static final int state_paused_sdcard_unavailable=0x7f05000e;
        public static final int state_paused_wifi_disabled=0x7f05000c;
        public static final int state_paused_wifi_unavailable=0x7f05000b;
        public static final int state_unknown=0x7f050002;
        public static final int support_app=0x7f05001b;
        public static final int time_remaining=0x7f050015;
        public static final int time_remaining_notification=0x7f050016;
        public static final int unzipping_files=0x7f050019;
        public static final int want_quit=0x7f05001e;
        public static final int yes=0x7f05001f;
    }
    public static final class style {
        public static final int ButtonBackground=0x7f060003;
        public static final int NotificationText=0x7f060000;
        public static final int NotificationTextShadow=0x7f060001;
        public static final int NotificationTitle=0x7f060002;
    }
}
