/*
 * Runs a swipeable help tutorial: a ViewPager fed by SectionsPagerAdapter shows PageFragment
 * pages, four dot images mark the current page, and a back control hides on the first page. The
 * adapter reports five pages, but only the first four have content. Reaching the blank fifth page,
 * pressing forward on the fourth, or flinging left on the fourth all go through onClose. onClose
 * records in Prefs that help was shown, opens TreeActivity when TheApp reports low memory, and
 * finishes. An intent flag can also play a cover-opening animation once on creation.
 */
package com.mitabex.ebookengine.treebook.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mitabex.ebookengine.EbrActivity;
import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.treebook.Prefs;
import com.mitabex.ebookengine.treebook.TreeActivity;
import com.mitabex.ebookengine.ui.animation.CoverOpenAnimation;

public class HelpActivity extends EbrActivity {
    /**
     * This is the number of dot indicators and content pages. The adapter's count is one higher,
     * and that extra page exists only to trigger closing.
     */
    private static final int PAGE_COUNT = 4;

    private GestureDetector      mGestureDetector;
    private View                 mBack;
    private ImageView[]          mDots;
    private SectionsPagerAdapter mSectionsPagerAdapter;
    private ViewPager            mViewPager;

    /**
     * Intent extra telling onCreate whether to animate the cover view away instead of simply
     * hiding it.
     */
    private static final String WITH_COVER = "WITH_COVER";

    public static void show(Activity activity, boolean withCover) {
        Intent intent = new Intent(activity, HelpActivity.class);
        intent.putExtra(WITH_COVER, withCover);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(TheApp.RM().treebook_get_layout_activity_help());

        mBack = findViewById(TheApp.RM().treebook_get_id_back());

        mDots = new ImageView[PAGE_COUNT];
        mDots[0] = (ImageView) findViewById(TheApp.RM().treebook_get_id_round0());
        mDots[1] = (ImageView) findViewById(TheApp.RM().treebook_get_id_round1());
        mDots[2] = (ImageView) findViewById(TheApp.RM().treebook_get_id_round2());
        mDots[3] = (ImageView) findViewById(TheApp.RM().treebook_get_id_round3());

        // Create the adapter that returns a fragment for each help page.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(TheApp.RM().treebook_get_id_help_pager());
        // Keeps one page on each side of the current one alive, so the neighbouring pages are
        // ready when swiping.
        mViewPager.setOffscreenPageLimit(1);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int arg0) {
                // Selecting index 4, the blank page, closes the activity. The dot loop below then
                // marks no dot as selected, because mDots holds only indices 0 to 3.
                if (mViewPager.getCurrentItem() == (mSectionsPagerAdapter.getCount() - 1)) {
                    // Last page
                    onClose(null);
                }

                for (int i = 0; i < mDots.length; i++) {
                    if (i == arg0) {
                        mDots[i].setImageResource(TheApp.RM().treebook_get_drawable_round_selected());
                    } else {
                        mDots[i].setImageResource(TheApp.RM().treebook_get_drawable_round_unselected());
                    }
                }

                // There is no earlier page from index 0, so the back control is hidden there but
                // still takes up its space.
                mBack.setVisibility((arg0 == 0) ? View.INVISIBLE : View.VISIBLE);
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }
        });
        mViewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The null check covers touches that arrive before the detector is assigned below.
                // The detector's listener callbacks all return false, so the touch is not consumed
                // and the pager still pages normally.
                return (mGestureDetector != null) ? mGestureDetector.onTouchEvent(event) : false;
            }
        });
        mGestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                int x = (int) (e2.getX() - e1.getX());

                // Only on the fourth page (adapter count minus 2) does a leftward fling close
                // early. With a display minimum width of 1080 the threshold is -216, so a fling
                // from x 900 to 600 (x = -300) closes.
                if (mViewPager.getCurrentItem() == (mSectionsPagerAdapter.getCount() - 2)) {
                    // Prev to last page
                    if (x < (-TheApp.getDisplayMinWidth() / 5)) {
                        onClose(null);
                    }
                }

                return false;
            }
        });

        Intent intent = getIntent();
        // The flag is set back to false on this activity's intent, so later reads of that intent
        // do not replay the cover animation.
        if (intent.getBooleanExtra(WITH_COVER, false)) {
            intent.putExtra(WITH_COVER, false);
            CoverOpenAnimation.startAnimation(
                            findViewById(TheApp.RM().treebook_get_id_cover()),
                            null);
        } else {
            findViewById(TheApp.RM().treebook_get_id_cover()).setVisibility(View.GONE);
        }
    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public static class SectionsPagerAdapter extends FragmentPagerAdapter {
        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Each position gets a fresh PageFragment, and FragmentPagerAdapter calls this only
            // when it has no stored fragment for that position.
            return PageFragment.newInstance(position);
        }

        @Override
        public int getCount() {
            // Show 5 total pages.
            return 5;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return null;
        }
    }

    public static class PageFragment extends Fragment {
        private static final String INDEX = "index";

        private View      rootView;
        private ImageView mImage;
        private TextView  mTitle;
        private int       mIndex;

        /**
         * The index goes into the arguments bundle rather than a field, so it is still there when
         * the FragmentManager recreates the fragment through the empty public constructor.
         */
        public static PageFragment newInstance(int index) {
            PageFragment fragment = new PageFragment();
            Bundle args = new Bundle();
            args.putInt(INDEX, index);
            fragment.setArguments(args);
            return fragment;
        }

        public PageFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                        Bundle savedInstanceState) {
            rootView = inflater.inflate(TheApp.RM().treebook_get_layout_fragment_help(), container, false);

            mTitle = ((TextView) rootView.findViewById(TheApp.RM().treebook_get_id_title()));
            mImage = ((ImageView) rootView.findViewById(TheApp.RM().treebook_get_id_image()));

            mIndex = getArguments().getInt(INDEX);

            // Devices whose memory class is 64 or less get the smaller drawable variant of each
            // picture.
            boolean lowMemory = TheApp.getMemoryClass() <= 64;
            if (mIndex == 0) {
                if (lowMemory) {
                    mImage.setImageResource(TheApp.RM().treebook_get_drawable_h0_small());
                } else {
                    mImage.setImageResource(TheApp.RM().treebook_get_drawable_h0());
                }
                mTitle.setText(TheApp.RM().treebook_get_string_h0());
            } else if (mIndex == 1) {
                if (lowMemory) {
                    mImage.setImageResource(TheApp.RM().treebook_get_drawable_h1_small());
                } else {
                    mImage.setImageResource(TheApp.RM().treebook_get_drawable_h1());
                }
                mTitle.setText(TheApp.RM().treebook_get_string_h1());
            } else if (mIndex == 2) {
                if (lowMemory) {
                    mImage.setImageResource(TheApp.RM().treebook_get_drawable_h2_small());
                } else {
                    mImage.setImageResource(TheApp.RM().treebook_get_drawable_h2());
                }
                mTitle.setText(TheApp.RM().treebook_get_string_h2());
            } else if (mIndex == 3) {
                if (lowMemory) {
                    mImage.setImageResource(TheApp.RM().treebook_get_drawable_h3_small());
                } else {
                    mImage.setImageResource(TheApp.RM().treebook_get_drawable_h3());
                }
                mTitle.setText(TheApp.RM().treebook_get_string_h3());
            } else {
                // Index 4, and any other index, gets an empty page with no picture and no title.
                mImage.setImageBitmap(null);
                mTitle.setText(null);
            }

            return rootView;
        }
    }

    public void onBack(View view) {
        // Clamps at page 0, so pressing back on the first page does nothing.
        mViewPager.setCurrentItem(Math.max(0, mViewPager.getCurrentItem() - 1));
    }

    public void onFwd(View view) {
        // On the fourth page (index 3), the forward button closes the activity instead of moving
        // to the blank page.
        if (mViewPager.getCurrentItem() == PAGE_COUNT - 1) {
            onClose(null);
        } else {
            mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
        }
    }

    /**
     * Takes a View so it matches a click handler's signature; internal callers pass null.
     */
    public void onClose(View view) {
        new Prefs().setHelpShowed();
        // Only on low-memory devices is TreeActivity started here before finishing.
        if (TheApp.isMemoryClassLow()) {
            TreeActivity.show(this, null);
        }
        finish();
    }
}
