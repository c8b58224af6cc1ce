/*
 * Widget provider for the short card, which gives its layout to WidgetBase.
 */
package com.example.localmusic;

/** 桌面短卡。 */
public class WidgetCardShort extends WidgetBase {
    @Override
    int layoutId() {
        return R.layout.widget_card_short;
    }
}
