package com.mitabex.ebookengine.youtubeplayer;

import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.mitabex.ebookengine.EbrActivity;
import com.mitabex.ebookengine.TheApp;

/**
 * Plays one YouTube video, named by the "video_file" extra, in the layout's player view
 * (TheApp.RM().get_id_youtube_view(), a web view showing the video's embed page). The "title"
 * extra becomes the screen title.
 */
public class VideoPlayer extends EbrActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(TheApp.RM().get_layout_video_player());
        setTitle(getIntent().getStringExtra("title"));

        WebView view = (WebView) findViewById(TheApp.RM().get_id_youtube_view());
        view.setWebChromeClient(new WebChromeClient());
        view.getSettings().setJavaScriptEnabled(true);
        view.loadUrl("https://www.youtube.com/embed/" + getIntent().getStringExtra("video_file"));
    }
}
