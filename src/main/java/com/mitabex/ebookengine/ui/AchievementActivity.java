/*
 * Activity shown as a window 90% of the display width that lists achievements and other apps
 * ("fanbooks") and offers sharing buttons. onCreate reads fanbooks.json from the app's files
 * directory into mItems, leaves out this app's own entry, and binds the rest to a grid whose taps
 * open each entry's url. Achievements come from AchievementManager and are shown in a list.
 * updateUI runs from onCreate and again from onResume: it toggles the per-network completion
 * markers and the send-mail counter, refreshes the list and asks AchievementManager to check for
 * new achievements. Both adapters reuse row views through tagged view holders and hide dash-line
 * borders by position.
 */
package com.mitabex.ebookengine.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mitabex.ebookengine.EbrActivity;
import com.mitabex.ebookengine.HomeActivity;
import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.social.Achievement;
import com.mitabex.ebookengine.social.AchievementManager;
import com.mitabex.ebookengine.utils.MiscText;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AchievementActivity extends EbrActivity {

    private static final String LOG_TAG = "AchievementActivity";

    /**
     * Starts empty, so the grid gets an empty adapter when the file can't be read or parsed.
     */
    private JSONObject []mItems = new JSONObject[0];
    private Achievement[] mAchievs;
    private ListView mAchievements;
    private GridView mFanbooks;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(TheApp.RM().get_layout_activity_achievement());

        // Example: a 1080-pixel display gives a 972-pixel window; the height wraps the content.
        getWindow().setLayout(TheApp.getDisplayWidth() *9/10, WindowManager.LayoutParams.WRAP_CONTENT);

        fontToAllTextView(findViewById(TheApp.RM().get_id_root()));

        try {
            // If reading or parsing the file fails, control goes to the outer catches and mItems
            // stays empty.
            JSONObject _fanbooks = new JSONObject(MiscText.FileToString(new File(getFilesDir(), "fanbooks.json")));

            List<JSONObject> fanbooks_array = new ArrayList<>();

            // An error on any entry, such as a missing androidPackage, ends the loop there, but
            // the entries already collected are still kept.
            try {
                JSONArray fanbooks = _fanbooks.getJSONArray("fanbooks");
                for(int n = 0; n < fanbooks.length(); n++) {
                    JSONObject fanbook = fanbooks.getJSONObject(n);

                    // Skip the entry for this app itself
                    if(!TheApp.getContext().getPackageName().equals(fanbook.getString("androidPackage"))) {
                        fanbooks_array.add(fanbook);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The order of mItems matches the grid positions that the click listener below uses as
            // indexes.
            mItems = fanbooks_array.toArray(new JSONObject[fanbooks_array.size()]);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        mFanbooks = (GridView) findViewById(TheApp.RM().get_id_lvFanbooks());
        mFanbooks.setAdapter(new FanbooksListAdapter(this, TheApp.RM().get_layout_fanbook_grid_item(), mItems));
        mFanbooks.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                try {
                    // Opens the entry's url with whatever app handles ACTION_VIEW; a missing url
                    // key is only logged.
                    Intent browse = new Intent( Intent.ACTION_VIEW , Uri.parse(mItems[i].getString("url")) );
                    startActivity( browse );
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        mAchievs = AchievementManager.getAchievements();
        mAchievements = (ListView) findViewById(TheApp.RM().get_id_lvAchievements());
        mAchievements.setAdapter(new AchievementsListAdapter(this, TheApp.RM().get_layout_achievement_grid_item(), mAchievs));
        // Taps on achievement rows do nothing.
        mAchievements.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            }
        });

        // onResume also calls updateUI, so on first start it runs twice.
        updateUI();
    }

    private void updateUI() {
        AchievementManager achievMng = new AchievementManager();

        findViewById(TheApp.RM().get_id_facebook_completed()).setVisibility(
                achievMng.isSocialAchievement_facebook() ? View.VISIBLE : View.GONE);

        findViewById(TheApp.RM().get_id_vk_completed()).setVisibility(
                achievMng.isSocialAchievement_vk() ? View.VISIBLE : View.GONE);

        findViewById(TheApp.RM().get_id_odnoklassniki_completed()).setVisibility(
                achievMng.isSocialAchievement_Odnoklassniki() ? View.VISIBLE : View.GONE);

        findViewById(TheApp.RM().get_id_twitter_completed()).setVisibility(
                achievMng.isSocialAchievement_Twitter() ? View.VISIBLE : View.GONE);

        findViewById(TheApp.RM().get_id_connect_mail_ru_completed()).setVisibility(
                achievMng.isSocialAchievement_connect_mail_ru() ? View.VISIBLE : View.GONE);

        TextView sendmail_cnt = (TextView)findViewById(TheApp.RM().get_id_connect_send_main_counter());

        // The counter is hidden when the count is zero and otherwise shows the number.
        sendmail_cnt.setVisibility(
                achievMng.getSocialAchievement_SendMail_count() == 0 ? View.GONE : View.VISIBLE);

        sendmail_cnt.setText("" + achievMng.getSocialAchievement_SendMail_count());

        ((AchievementsListAdapter)mAchievements.getAdapter()).notifyDataSetChanged();

        AchievementManager.checkNewAchievement();
    }

    public void  onClickBack(View v) {
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateUI();
    }

    /**
     * Records a purchase through AchievementManager.addBuy, then refreshes the markers and the
     * list.
     */
    public void onFakeBuy(View view) {
        AchievementManager.addBuy(this, "fakeBookId", "0");

        updateUI();
    }

    /**
     * Each share handler passes this activity to the matching HomeActivity publish method.
     */
    public void  onClickFacebook(View v) {
        HomeActivity.PublishFacebook(this);
    }

    public void  onClickVK(View v) {
        HomeActivity.PublishVK(this);
    }

    public void  onClickOdnoklassniki(View v) {
        HomeActivity.PublishOdnoklassniki(this);
    }

    public void  onClickTwitter(View v) {
        HomeActivity.PublishTwitter(this);
    }

    public void  onClickConnectMailRu(View v) {
        HomeActivity.Publish_connect_mail_ru(this);
    }

    public void  onClickSendMail(View v) {
        HomeActivity.PublishSendMail(this);
    }

    /**
     * Holds a row's child views so a recycled row can skip findViewById.
     */
    private static class AchievementsViewHolder {
        public TextView title;
        public TextView sub_text;
        public ImageView achievement_complete;
    }

    private static class FanbooksViewHolder {
        public TextView title;
        public CoverImageView image;
    }

    private class AchievementsListAdapter extends ArrayAdapter<Achievement> {
        public AchievementsListAdapter(Context context, int resource,
                                final Achievement[] objects) {
            super(context, resource, objects);
        }

        /**
         * The achievements list has a single column. On older devices the
         * dash lines keep their layout visibility.
         */
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        private void showHideBorders(int position, View v) {
            if(TheApp.isAPI11OrLater()) {
                int num_column = 1;
                // Items in the first row have no horizontal line, and the last item of each row
                // has no vertical line. With one column, position 0 loses the first and every
                // item loses the second.
                if(position < num_column)
                    v.findViewById(TheApp.RM().get_id_dashline_hor()).setVisibility(View.GONE);
                else
                    v.findViewById(TheApp.RM().get_id_dashline_hor()).setVisibility(View.VISIBLE);

                if( (position+1) % num_column == 0 )
                    v.findViewById(TheApp.RM().get_id_dashline_vert()).setVisibility(View.GONE);
                else
                    v.findViewById(TheApp.RM().get_id_dashline_vert()).setVisibility(View.VISIBLE);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;
            AchievementsViewHolder holder = null;
            // A recycled view without a tag still gets a new holder below, and fonts are applied
            // only when a holder is created, so once per view.
            if (convertView != null)  {
                Object tag = convertView.getTag();
                if (tag != null) {
                    v = convertView;
                    holder = (AchievementsViewHolder) tag;
                } else {
                    v = convertView;
                }
            } else {
                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(TheApp.RM().get_layout_achievement_grid_item(), parent, false);
            }
            if (holder == null) {
                holder = new AchievementsViewHolder();
                holder.title = (TextView) v.findViewById(TheApp.RM().get_id_title());
                holder.sub_text = (TextView) v.findViewById(TheApp.RM().get_id_progress());
                holder.achievement_complete = (ImageView) v.findViewById(TheApp.RM().get_id_achievement_complete());
                v.setTag(holder);

                fontToAllTextView(v);
            }

            showHideBorders(position, v);

            Achievement achievement = getItem(position);
            // "[app_name]" in a title is replaced with the app's name string.
            String title = achievement.getTitle().replace("[app_name]", getString(TheApp.RM().get_string_app_name()));
            holder.title.setText(title);
            holder.sub_text.setText(achievement.getCompletionText());
            // For the icon, consumed takes precedence over completed, but the icon is visible only
            // when the achievement is completed.
            if(achievement.isConsumed())
                holder.achievement_complete.setImageResource(TheApp.RM().get_drawable_achievement_consumed());
            else if(achievement.isCompleted())
                holder.achievement_complete.setImageResource(TheApp.RM().get_drawable_achievement_complete());
            holder.achievement_complete.setVisibility(achievement.isCompleted() ? View.VISIBLE : View.GONE);

            return v;
        }
    }

    private class FanbooksListAdapter extends ArrayAdapter<JSONObject> {
        public FanbooksListAdapter(Context context, int resource,
                                final JSONObject[] objects) {
            super(context, resource, objects);
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        private void showHideBorders(int position, View v) {
            if(TheApp.isAPI11OrLater()) {
                // Example: 7 items in 3 columns give last_row = 7 - 1 - 1 = 5, so only position 6,
                // alone in the partial last row, hides its horizontal line. With 6 items, last_row
                // is 5 and every item keeps its line.
                int num_column = mFanbooks.getNumColumns();
                int count = getCount();

                int last_row = count - (count % num_column);
                last_row--;

                if(last_row < position)
                    v.findViewById(TheApp.RM().get_id_dashline_hor()).setVisibility(View.GONE);
                else
                    v.findViewById(TheApp.RM().get_id_dashline_hor()).setVisibility(View.VISIBLE);

                // With 3 columns, positions 2, 5 and so on end a row and hide their vertical line.
                if( (position+1) % num_column == 0 )
                    v.findViewById(TheApp.RM().get_id_dashline_vert()).setVisibility(View.GONE);
                else
                    v.findViewById(TheApp.RM().get_id_dashline_vert()).setVisibility(View.VISIBLE);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;
            FanbooksViewHolder holder = null;
            if (convertView != null)  {
                Object tag = convertView.getTag();
                if (tag != null) {
                    v = convertView;
                    holder = (FanbooksViewHolder) tag;
                } else {
                    v = convertView;
                }
            } else {
                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(TheApp.RM().get_layout_fanbook_grid_item(), parent, false);
            }
            if (holder == null) {
                holder = new FanbooksViewHolder();
                holder.image = (CoverImageView) v.findViewById(TheApp.RM().get_id_image());
                holder.title = (TextView) v.findViewById(TheApp.RM().get_id_title());
                v.setTag(holder);

                fontToAllTextView(v);
            }

            showHideBorders(position, v);

            JSONObject fanbook = getItem(position);
            try {
                // If "icon_url" is missing, the exception comes before the title is set, so the
                // title keeps whatever text the view showed before.
                holder.image.setCoverSource(fanbook.getString("icon_url"), TheApp.RM().get_drawable_refresh());
                holder.title.setText(fanbook.getString("title"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return v;
        }
    }
}
