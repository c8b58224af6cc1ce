/*
 * Widget provider for the tall card, which gives its layout to WidgetBase.
 */
package com.example.localmusic;

/** 桌面高卡。 */
public class WidgetCardTall extends WidgetBase {
    @Override
    int layoutId() {
        return R.layout.widget_card_tall;
    }
}
