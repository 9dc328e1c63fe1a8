package com.mitabex.ebookengine.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.utils.FontManager;

public class ActivityCopyright extends Activity
{
    private TextView txtActors;
    private AutoResizeTextView txtHeader;
    private TextView txtMsg;
    private TextView txtCopyright;
    private String[] strCopyrights_bookname = null;
    private String[] strCopyrights_text = null;

    private String[] strCopyrights_actors = null;
    private String[] strCopyrights_copyright = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View vw = inflater.inflate(TheApp.RM().get_layout_activity_copyright(),
                null);
        // Width and height are 8/9 of the display size, with the multiplication done first in
        // integer math: for example, 1080x1920 gives 960x1706.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(TheApp.getDisplayWidth() * 8/9, TheApp.getDisplayHeight() * 8/9);
        this.setContentView(vw, params);

        Intent intent = getIntent();
        Typeface crtSettingsDialogFont = FontManager.getFont(FontManager.FontFlavour.ITALIC);
        Typeface titlesFont = FontManager.getFont(FontManager.FontFlavour.BOLD);
        Bundle extras = intent.getExtras();
        // Bundle.getInt returns 0 when the key is absent, so a start without "bookID" shows the
        // first entry. The extras Bundle itself must not be null; the putExtra call in
        // showCopyright creates it.
        int bookID = extras.getInt("bookID");

        // The four arrays are parallel: the same bookID indexes all of them, so each must have an
        // entry at that index or the lookups below throw ArrayIndexOutOfBoundsException. The
        // fields start null, so in a new instance these loads always run.
        if (this.strCopyrights_bookname == null)
            this.strCopyrights_bookname = this.getResources().getStringArray(TheApp.RM().get_array_strCopyrights_bookname());
        if (this.strCopyrights_text == null)
            this.strCopyrights_text = this.getResources().getStringArray(TheApp.RM().get_array_strCopyrights_text());

        if (this.strCopyrights_actors == null)
            this.strCopyrights_actors = this.getResources().getStringArray(TheApp.RM().get_array_strCopyrights_actors());
        if (this.strCopyrights_copyright == null)
            this.strCopyrights_copyright = this.getResources().getStringArray(TheApp.RM().get_array_strCopyrights_copyright());


        // The header is an AutoResizeTextView, so a long book name shrinks to fit the header area.
        txtHeader = (AutoResizeTextView)findViewById(TheApp.RM().get_id_txtHeader());
        txtHeader.setTypeface(titlesFont);
        txtHeader.setText(this.strCopyrights_bookname[bookID]);

        txtActors = (TextView)findViewById(TheApp.RM().get_id_txtActors());
        txtActors.setTypeface(crtSettingsDialogFont);
        txtActors.setText(this.strCopyrights_actors[bookID]);

        txtMsg = (TextView)findViewById(TheApp.RM().get_id_txtMsg());
        txtMsg.setTypeface(titlesFont);
        txtMsg.setText(this.strCopyrights_text[bookID]);

        txtCopyright = (TextView)findViewById(TheApp.RM().get_id_txtCopyright());
        txtCopyright.setTypeface(crtSettingsDialogFont);
        txtCopyright.setText(this.strCopyrights_copyright[bookID]);

        // One listener is shared by both clickable layouts, and finish() returns to the activity
        // that started this one.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        };

        ((LinearLayout)findViewById(TheApp.RM().get_id_msgRoot())).setOnClickListener(listener);
        ((LinearLayout)findViewById(TheApp.RM().get_id_layout_clickable())).setOnClickListener(listener);
    }

    /**
     * Entry point for callers: it packs the book index into the "bookID" extra that onCreate reads
     * back.
     */
    public static void showCopyright(Context ctx, int bookID)
    {
        Intent intent = new Intent(ctx, ActivityCopyright.class);
        intent.putExtra("bookID", bookID);
        ctx.startActivity(intent);
    }
}
