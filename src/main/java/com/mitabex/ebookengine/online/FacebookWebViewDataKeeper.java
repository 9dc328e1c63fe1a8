/*
 * Supplies a single fixed list entry that opens the Facebook web page in WebViewActivity instead
 * of holding downloaded posts. Because the entry is built on demand, takeData, resetNewMark and
 * sort have nothing to do and are left empty.
 */
package com.mitabex.ebookengine.online;

import android.app.Activity;

import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.online.webview.WebViewActivity;
import com.mitabex.ebookengine.online.webview.WebViewListItemData;
import com.mitabex.ebookengine.utils.MiscNetwork;

import java.util.ArrayList;

public class FacebookWebViewDataKeeper extends DataKeeper {

    @Override
    public ArrayList<OnlineListItemData> getData() {
        // A new one-item list is built on every call, so the title string is read from resources
        // each time and callers may keep or change the list.
        ArrayList<OnlineListItemData> res = new ArrayList<>();
        OnlineListItemData data = new WebViewListItemData(this, 0, "", "", TheApp.getContext().getString(TheApp.RM().get_string_facebook_webview_title()));
        res.add(data);
        return res;
    }

    @Override
    public void takeData() {
    }

    @Override
    public void resetNewMark() {
    }

    @Override
    public boolean launch(Activity activity, int index) {
        // When the internet check fails, this returns false and no page is opened; index is
        // ignored because only one entry exists.
        if (!MiscNetwork.checkInternetAndShowMessage(activity))
            return false;
        WebViewActivity.show(activity, TheApp.RM().get_layout_activity_webview(), TheApp.RM().get_urlFacebook_web());
        return true;
    }

    @Override
    public int getIconResId() {
        return TheApp.RM().get_drawable_facebook();
    }

    @Override
    public void sort() {
    }

}
