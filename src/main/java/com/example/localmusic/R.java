package com.example.localmusic;

public final class R {
    public static final class attr {
        public static final int cAccent1=0x7f010000;
        public static final int cAccent2=0x7f010001;
        public static final int cBgBottom=0x7f010002;
        public static final int cBgMid=0x7f010003;
        public static final int cBgTop=0x7f010004;
        public static final int cCardBottom=0x7f010005;
        public static final int cCardGloss=0x7f010006;
        public static final int cCardStroke=0x7f010007;
        public static final int cCardTop=0x7f010008;
        public static final int cCheckBg=0x7f010009;
        public static final int cCheckStroke=0x7f01000a;
        public static final int cChipBg=0x7f01000b;
        public static final int cChipOnBg=0x7f01000c;
        public static final int cChipOnStroke=0x7f01000d;
        public static final int cChipOnText=0x7f01000e;
        public static final int cChipStroke=0x7f01000f;
        public static final int cChipText=0x7f010010;
        public static final int cChipTextSoft=0x7f010011;
        public static final int cDanger=0x7f010012;
        public static final int cItemPlayingBg=0x7f010013;
        public static final int cItemPlayingStroke=0x7f010014;
        public static final int cItemSelBg=0x7f010015;
        public static final int cItemSelStroke=0x7f010016;
        public static final int cItemTitle=0x7f010017;
        public static final int cOnAccent=0x7f010018;
        public static final int cSeekBg=0x7f010019;
        public static final int cSeekSecondary=0x7f01001a;
        public static final int cTagText=0x7f01001b;
        public static final int cTextDim=0x7f01001c;
        public static final int cTextMuted=0x7f01001d;
        public static final int cTextPrimary=0x7f01001e;
        public static final int cTextSecondary=0x7f01001f;
        public static final int cTextSoft=0x7f010020;
        public static final int cThumb=0x7f010021;
    }
    public static final class color {
        public static final int ic_launcher_background=0x7f020000;
    }
    public static final class drawable {
        public static final int bg_bottom_card=0x7f030000;
        public static final int bg_main=0x7f030001;
        public static final int btn_play_bg=0x7f030002;
        public static final int card_gloss=0x7f030003;
        public static final int check_off=0x7f030004;
        public static final int check_on=0x7f030005;
        public static final int chip_bg=0x7f030006;
        public static final int chip_bg_on=0x7f030007;
        public static final int ic_logo=0x7f030008;
        public static final int ic_notify_music=0x7f030009;
        public static final int ic_notify_next=0x7f03000a;
        public static final int ic_notify_pause=0x7f03000b;
        public static final int ic_notify_play=0x7f03000c;
        public static final int ic_notify_prev=0x7f03000d;
        public static final int ic_notify_stop=0x7f03000e;
        public static final int ic_w_next=0x7f03000f;
        public static final int ic_w_prev=0x7f030010;
        public static final int ic_w_ring=0x7f030011;
        public static final int item_bg_playing=0x7f030012;
        public static final int item_bg_selected=0x7f030013;
        public static final int seekbar_progress=0x7f030014;
        public static final int seekbar_thumb=0x7f030015;
        public static final int widget_bg=0x7f030016;
        public static final int widget_btn=0x7f030017;
        public static final int widget_btn_main=0x7f030018;
        public static final int widget_cat_bg=0x7f030019;
        public static final int widget_preview_short=0x7f03001a;
        public static final int widget_preview_tall=0x7f03001b;
    }
    public static final class id {
        public static final int anim_layer=0x7f040000;
        public static final int btn_back=0x7f040001;
        public static final int btn_clear=0x7f040002;
        public static final int btn_eq=0x7f040003;
        public static final int btn_mode=0x7f040004;
        public static final int btn_next=0x7f040005;
        public static final int btn_pick_folder=0x7f040006;
        public static final int btn_play=0x7f040007;
        public static final int btn_prev=0x7f040008;
        public static final int btn_refresh=0x7f040009;
        public static final int btn_rescan=0x7f04000a;
        public static final int btn_search=0x7f04000b;
        public static final int btn_search_clear=0x7f04000c;
        public static final int btn_sel_add=0x7f04000d;
        public static final int btn_sel_all=0x7f04000e;
        public static final int btn_sel_delete=0x7f04000f;
        public static final int btn_sel_exit=0x7f040010;
        public static final int btn_sel_remove=0x7f040011;
        public static final int btn_sel_rename=0x7f040012;
        public static final int btn_settings=0x7f040013;
        public static final int btn_settings_disco=0x7f040014;
        public static final int btn_sort=0x7f040015;
        public static final int btn_timer=0x7f040016;
        public static final int disco_view=0x7f040017;
        public static final int et_search=0x7f040018;
        public static final int header_bar=0x7f040019;
        public static final int header_logo=0x7f04001a;
        public static final int header_titles=0x7f04001b;
        public static final int header_wrap=0x7f04001c;
        public static final int item_artist=0x7f04001d;
        public static final int item_check=0x7f04001e;
        public static final int item_dur=0x7f04001f;
        public static final int item_root=0x7f040020;
        public static final int item_tag=0x7f040021;
        public static final int item_title=0x7f040022;
        public static final int iv_logo=0x7f040023;
        public static final int ll_disco=0x7f040024;
        public static final int ll_duck=0x7f040025;
        public static final int ll_folders=0x7f040026;
        public static final int ll_logo_mode=0x7f040027;
        public static final int ll_play_breath=0x7f040028;
        public static final int ll_sources=0x7f040029;
        public static final int ll_theme=0x7f04002a;
        public static final int lv_songs=0x7f04002b;
        public static final int root_col=0x7f04002c;
        public static final int search_row=0x7f04002d;
        public static final int seek_bar=0x7f04002e;
        public static final int selection_bar=0x7f04002f;
        public static final int tv_count=0x7f040030;
        public static final int tv_dur=0x7f040031;
        public static final int tv_empty=0x7f040032;
        public static final int tv_now_artist=0x7f040033;
        public static final int tv_now_title=0x7f040034;
        public static final int tv_pos=0x7f040035;
        public static final int tv_timer=0x7f040036;
        public static final int widget_artist=0x7f040037;
        public static final int widget_next=0x7f040038;
        public static final int widget_play=0x7f040039;
        public static final int widget_prev=0x7f04003a;
        public static final int widget_root=0x7f04003b;
        public static final int widget_title=0x7f04003c;
    }
    public static final class layout {
        public static final int activity_main=0x7f050000;
        public static final int activity_settings=0x7f050001;
        public static final int item_song=0x7f050002;
        public static final int widget_card_short=0x7f050003;
        public static final int widget_card_tall=0x7f050004;
    }
    public static final class mipmap {
        public static final int ic_launcher=0x7f060000;
    }
    public static final class string {
        public static final int app_name=0x7f070000;
        public static final int empty_hint=0x7f070001;
        public static final int next=0x7f070002;
        public static final int not_playing=0x7f070003;
        public static final int pause=0x7f070004;
        public static final int pick_hint=0x7f070005;
        public static final int play=0x7f070006;
        public static final int prev=0x7f070007;
        public static final int widget_desc=0x7f070008;
        public static final int widget_desc_short=0x7f070009;
        public static final int widget_desc_tall=0x7f07000a;
    }
    public static final class style {
        public static final int AppTheme=0x7f080000;
        public static final int AppTheme_Light=0x7f080001;
        public static final int BarChip=0x7f080002;
    }
    public static final class xml {
        public static final int backup_rules=0x7f090000;
        public static final int data_extraction_rules=0x7f090001;
        public static final int widget_card_short_info=0x7f090002;
        public static final int widget_card_tall_info=0x7f090003;
    }
}
