/*
 * Fragment for the reader's status bar: a back button, background and sound toggles, a font-size
 * drop-down with four choices, and two text lines holding a description and the page count.
 * onCreateView looks up the views and attaches click handlers that call into the host activity,
 * which is cast to EBReader or TreeReader and whose reader view is cast to TreeBookView. While
 * resumed, the fragment is registered on the Otto bus. Progress and options events rerun
 * commonUpdate, which recolours icons for night or day mode and refreshes the background and sound
 * buttons. The font menu opens with a scale-in animation, highlights the preset nearest the
 * current size, and locks the status panel until a choice is made or the menu is closed.
 */
package com.mitabex.ebookengine.treebook.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.mitabex.ebookengine.BookViewSettings;
import com.mitabex.ebookengine.EBReader;
import com.mitabex.ebookengine.R;
import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.eventbus.BusProvider;
import com.mitabex.ebookengine.eventbus.UpdateStatusFixedProgressEvent;
import com.mitabex.ebookengine.eventbus.UpdateStatusOptionsVisibilityEvent;
import com.mitabex.ebookengine.eventbus.UpdateStatusVisibilityEvent;
import com.mitabex.ebookengine.treebook.TreeReader;
import com.mitabex.ebookengine.treebook.tree.Tree;
import com.mitabex.ebookengine.treebook.tree.TreeNode;
import com.mitabex.ebookengine.utils.FontManager;
import com.squareup.otto.Subscribe;

public class TreeBookStatusPanel extends Fragment {

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so bus events only arrive while the fragment is
        // resumed; the handlers below use views that only exist after onCreateView.
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
    }

    private ImageView m_statusBack;
    private ImageView m_statusBG;
    private ImageView m_statusMusic;
    private ImageView m_statusFont;
    private TextView m_statusText1;
    private TextView m_statusText2;

    private View mStatusFontMenu;
    /**
     * Four font-menu buttons, matched by index to mFontSize: the button at index i applies
     * mFontSize[i].
     */
    private ImageView[] mStatusFontMenus = new ImageView[4];
    /**
     * Static, so initFontSizes computes the four preset sizes once per process, and every instance
     * and the static getFontSize share them.
     */
    private static int[] mFontSize = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the root's layout_ attributes are not resolved against a
        // container.
        final View v = inflater.inflate(TheApp.RM().treebook_get_layout_status_panel(), null);

        // Get references
        m_statusBack = (ImageView)v.findViewById(TheApp.RM().treebook_get_id_status_back());
        m_statusBG = (ImageView)v.findViewById(TheApp.RM().treebook_get_id_status_bg());
        m_statusMusic = (ImageView)v.findViewById(TheApp.RM().treebook_get_id_status_music());
        m_statusFont = (ImageView)v.findViewById(TheApp.RM().treebook_get_id_status_font());
        m_statusText1 = (TextView)v.findViewById(TheApp.RM().treebook_get_id_status_text1());
        m_statusText2 = (TextView)v.findViewById(TheApp.RM().treebook_get_id_status_text2());

        m_statusText1.setTypeface(FontManager.getFont("MyriadPro"));
        m_statusText2.setTypeface(FontManager.getFont("MyriadPro"));

        mStatusFontMenu = v.findViewById(TheApp.RM().treebook_get_id_status_font_menu());

        mStatusFontMenus[0] = (ImageView)v.findViewById(TheApp.RM().treebook_get_id_status_font_menu_1());
        mStatusFontMenus[1] = (ImageView)v.findViewById(TheApp.RM().treebook_get_id_status_font_menu_2());
        mStatusFontMenus[2] = (ImageView)v.findViewById(TheApp.RM().treebook_get_id_status_font_menu_3());
        mStatusFontMenus[3] = (ImageView)v.findViewById(TheApp.RM().treebook_get_id_status_font_menu_4());

        // The show listener makes the menu visible when the animation starts. The hide listener
        // sets it GONE only when the animation ends, so the roll-up is seen before the view leaves
        // the layout. Both animation fields are created at construction, before this method runs.
        mFontSizePanelShowAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) { mStatusFontMenu.setVisibility(View.VISIBLE); }
            public void onAnimationRepeat(Animation animation) { }
            public void onAnimationEnd(Animation animation) { }
        });

        mFontSizePanelHideAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) { }
            public void onAnimationRepeat(Animation animation) { }
            public void onAnimationEnd(Animation animation) { mStatusFontMenu.setVisibility(View.GONE); }
        });

        mFontSizePanelShowAnimation.setDuration(ANIMATION_DURATION);
        mFontSizePanelHideAnimation.setDuration(ANIMATION_DURATION);

        // Attach listeners

        m_statusBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back button uses the activity's normal back handling.
                getActivity().onBackPressed();
            }
        });

        m_statusBG.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // toggleBackground(true) returns the new background type, and the button icon is
                // then chosen from that type.
                TreeBookView.BackgroundType type = ((TreeBookView)((EBReader)getActivity()).getReaderView()).toggleBackground(true);
                updateBGButton(type);
                ((EBReader)getActivity()).resetTouchedTime();
            }
        });

        m_statusMusic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((TreeReader)getActivity()).toogleSound();
                updateMusicButton();
                ((EBReader)getActivity()).resetTouchedTime();
            }
        });

        m_statusFont.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The font icon toggles the menu: it opens when the menu is not visible; otherwise
                // it plays the hide animation and unlocks the panel.
                if (mStatusFontMenu.getVisibility() != View.VISIBLE)
                    openFontMenu();
                else {
                    mStatusFontMenu.startAnimation(mFontSizePanelHideAnimation);
                    ((EBReader)getActivity()).lockStatusPanel(false);
                }
            }
        });

        return v;
    }

    private static final int ANIMATION_DURATION = 300;
    /**
     * The show animation scales Y from 0 to 1 while X stays at 1, pivoting on the horizontal
     * centre and the top edge, so the menu unrolls downward from its top. The hide animation runs
     * the reverse and rolls the menu back up to its top edge.
     */
    private Animation mFontSizePanelShowAnimation = new ScaleAnimation(1.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.0f);
    private Animation mFontSizePanelHideAnimation = new ScaleAnimation(1.0f, 1.0f, 1.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.0f);

    /**
     * Lazily builds the presets from DEFAULT_FONT_SIZE as 50%, 75%, 100% and 150%, each truncated
     * to int. With a default of 20 the presets are 10, 15, 20 and 30; with 15 they are 7, 11, 15
     * and 22.
     */
    private static void initFontSizes() {
        if (mFontSize == null) {
            int fontSize = TheApp.getContext().getResources().getInteger(R.integer.DEFAULT_FONT_SIZE);
            mFontSize = new int[4];
            mFontSize[0] = (int)(fontSize * 0.5f);
            mFontSize[1] = (int)(fontSize * 0.75f);
            mFontSize[2] = fontSize;
            mFontSize[3] = (int)(fontSize * 1.5f);
        }
    }

    /**
     * menuPos must be 0 to 3, or the array access throws. The unscaled preset is multiplied by
     * display density and truncated: preset 15 at density 1.5 gives 22.5, which becomes 22.
     */
    public static int getFontSize(int menuPos) {
        initFontSizes();
        return (int) (mFontSize[menuPos] * TheApp.getStaticApplicationContext().getResources().getDisplayMetrics().density);
    }

    private void openFontMenu() {
        // The presets must exist before the current size is compared against them below.
        initFontSizes();

        mStatusFontMenu.setVisibility(View.VISIBLE);
        mStatusFontMenu.startAnimation(mFontSizePanelShowAnimation);
        ((EBReader)getActivity()).lockStatusPanel(true);

        // A new BookViewSettings supplies the saved font size. It is held as the final variable
        // size, so each item's listener compares against the size in effect when the menu was
        // opened.
        final BookViewSettings cfg = new BookViewSettings();
        final int size = cfg.getFontSize();

        // The highlight goes to the first preset not smaller than the current size, and any size
        // above mFontSize[2] falls to index 3. With presets 10, 15, 20 and 30, size 10 selects
        // index 0, size 18 selects index 2, and size 25 selects index 3. A background resource of
        // 0 clears the highlight on the other three buttons.
        if (size <= mFontSize[0]) {
            mStatusFontMenus[0].setBackgroundResource(TheApp.RM().treebook_get_drawable_menu_font_bg_selected());
            mStatusFontMenus[1].setBackgroundResource(0);
            mStatusFontMenus[2].setBackgroundResource(0);
            mStatusFontMenus[3].setBackgroundResource(0);
        } else if (size <= mFontSize[1]) {
            mStatusFontMenus[0].setBackgroundResource(0);
            mStatusFontMenus[1].setBackgroundResource(TheApp.RM().treebook_get_drawable_menu_font_bg_selected());
            mStatusFontMenus[2].setBackgroundResource(0);
            mStatusFontMenus[3].setBackgroundResource(0);
        } else if (size <= mFontSize[2]) {
            mStatusFontMenus[0].setBackgroundResource(0);
            mStatusFontMenus[1].setBackgroundResource(0);
            mStatusFontMenus[2].setBackgroundResource(TheApp.RM().treebook_get_drawable_menu_font_bg_selected());
            mStatusFontMenus[3].setBackgroundResource(0);
        } else {
            mStatusFontMenus[0].setBackgroundResource(0);
            mStatusFontMenus[1].setBackgroundResource(0);
            mStatusFontMenus[2].setBackgroundResource(0);
            mStatusFontMenus[3].setBackgroundResource(TheApp.RM().treebook_get_drawable_menu_font_bg_selected());
        }

        // Listeners are reattached on every open so that they capture the current size. Each one
        // closes the menu, calls setFont only when the preset differs from the captured size, and
        // unlocks the panel.
        mStatusFontMenus[0].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeFontMenu();
                if (size != mFontSize[0])
                    ((TreeBookView)((EBReader)getActivity()).getReaderView()).setFont(mFontSize[0]);
                ((EBReader)getActivity()).lockStatusPanel(false);
            }
        });

        mStatusFontMenus[1].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeFontMenu();
                if (size != mFontSize[1])
                    ((TreeBookView)((EBReader)getActivity()).getReaderView()).setFont(mFontSize[1]);
                ((EBReader)getActivity()).lockStatusPanel(false);
            }
        });

        mStatusFontMenus[2].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeFontMenu();
                if (size != mFontSize[2])
                    ((TreeBookView)((EBReader)getActivity()).getReaderView()).setFont(mFontSize[2]);
                ((EBReader)getActivity()).lockStatusPanel(false);
            }
        });

        mStatusFontMenus[3].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeFontMenu();
                if (size != mFontSize[3])
                    ((TreeBookView)((EBReader)getActivity()).getReaderView()).setFont(mFontSize[3]);
                ((EBReader)getActivity()).lockStatusPanel(false);
            }
        });
    }

    /**
     * Only plays the hide animation, whose end listener sets the menu GONE; callers unlock the
     * panel themselves.
     */
    private void closeFontMenu() {
        mStatusFontMenu.startAnimation(mFontSizePanelHideAnimation);
    }

    /**
     * Requires an EBReader host whose reader view is a TreeBookView; otherwise the casts throw.
     */
    private boolean isVerdictFile() {
        return (((TreeBookView)((EBReader)getActivity()).getReaderView()).isVerdictFile());
    }

    /**
     * The icon is chosen from the background type and the colour type of the tree's current node.
     * For BLACK the icon is blue, pink or white to match the node's colour. For PINK it is black
     * when the node's colour is NONE and white otherwise. With no current node, both cases fall
     * back to white. WHITE always shows black, and any other type leaves the icon unchanged.
     */
    private void updateBGButton(TreeBookView.BackgroundType bgType) {
        // For verdict files the button is hidden before the icon is set.
        if (isVerdictFile())
            m_statusBG.setVisibility(View.GONE);

        TreeNode node = Tree.getInstance().getCurrentNode();

        switch (bgType) {
            case WHITE:
                m_statusBG.setImageResource(TheApp.RM().treebook_get_drawable_menu_background_black());
                break;
            case BLACK:
                if (node != null) {
                    TreeNode.ColorType colorType = node.getColorType();
                    if (colorType == TreeNode.ColorType.BLUE)
                        m_statusBG.setImageResource(TheApp.RM().treebook_get_drawable_menu_background_blue());
                    else if (colorType == TreeNode.ColorType.PINK)
                        m_statusBG.setImageResource(TheApp.RM().treebook_get_drawable_menu_background_pink());
                    else
                        m_statusBG.setImageResource(TheApp.RM().treebook_get_drawable_menu_background_white());
                } else {
                    m_statusBG.setImageResource(TheApp.RM().treebook_get_drawable_menu_background_white());
                }
                break;
            case PINK:
                if (node != null) {
                    TreeNode.ColorType colorType = node.getColorType();
                    if (colorType == TreeNode.ColorType.NONE)
                        m_statusBG.setImageResource(TheApp.RM().treebook_get_drawable_menu_background_black());
                    else
                        m_statusBG.setImageResource(TheApp.RM().treebook_get_drawable_menu_background_white());
                } else {
                    m_statusBG.setImageResource(TheApp.RM().treebook_get_drawable_menu_background_white());
                }
                break;
            default:
                break;
        }
    }

    private void updateMusicButton() {
        // The sound button is hidden for files that are not verdict files.
        if (!isVerdictFile())
            m_statusMusic.setVisibility(View.GONE);

        // When sound is on, the button shows the menu_sound_off drawable; when sound is off, it
        // shows menu_sound_on.
        if (((TreeReader)getActivity()).isSoundOn()) {
            m_statusMusic.setImageResource(TheApp.RM().treebook_get_drawable_menu_sound_off());
        } else {
            m_statusMusic.setImageResource(TheApp.RM().treebook_get_drawable_menu_sound_on());
        }
    }

    private boolean getNightMode() {
        boolean nightMode = false;
        // Falls back to day mode when the host is not an EBReader.
        if (getActivity() instanceof EBReader)
            nightMode = ((EBReader)getActivity()).getNightMode();
        return nightMode;
    }

    private int[] mFontResIdWhite = {
            TheApp.RM().treebook_get_drawable_menu_font_1(),
            TheApp.RM().treebook_get_drawable_menu_font_2(),
            TheApp.RM().treebook_get_drawable_menu_font_3(),
            TheApp.RM().treebook_get_drawable_menu_font_4(),
    };

    private int[] mFontResIdBlack = {
            TheApp.RM().treebook_get_drawable_menu_font_1_night(),
            TheApp.RM().treebook_get_drawable_menu_font_2_night(),
            TheApp.RM().treebook_get_drawable_menu_font_3_night(),
            TheApp.RM().treebook_get_drawable_menu_font_4_night(),
    };

    /**
     * Applies night or day styling and then refreshes the background and sound buttons. It needs
     * the views from onCreateView and an EBReader host whose reader view is a TreeBookView.
     */
    private void commonUpdate() {

        if (getNightMode()) {
            m_statusBack.setImageResource(TheApp.RM().treebook_get_drawable_menu_back_night());
            m_statusFont.setImageResource(TheApp.RM().treebook_get_drawable_menu_font_night());
            // Night mode uses black text; day mode uses dark grey text, RGB 80, 80, 80.
            m_statusText1.setTextColor(Color.BLACK);
            m_statusText2.setTextColor(Color.BLACK);
        } else {
            m_statusBack.setImageResource(TheApp.RM().treebook_get_drawable_menu_back());
            m_statusFont.setImageResource(TheApp.RM().treebook_get_drawable_menu_font());
            m_statusText1.setTextColor(Color.rgb(80, 80, 80));
            m_statusText2.setTextColor(Color.rgb(80, 80, 80));
        }

        // Each font-menu button gets the drawable for its own size, in the night or day variant.
        if (getNightMode()) {
            mStatusFontMenus[0].setImageResource(TheApp.RM().treebook_get_drawable_menu_font_1_night());
            mStatusFontMenus[1].setImageResource(TheApp.RM().treebook_get_drawable_menu_font_2_night());
            mStatusFontMenus[2].setImageResource(TheApp.RM().treebook_get_drawable_menu_font_3_night());
            mStatusFontMenus[3].setImageResource(TheApp.RM().treebook_get_drawable_menu_font_4_night());

        } else {
            mStatusFontMenus[0].setImageResource(TheApp.RM().treebook_get_drawable_menu_font_1());
            mStatusFontMenus[1].setImageResource(TheApp.RM().treebook_get_drawable_menu_font_2());
            mStatusFontMenus[2].setImageResource(TheApp.RM().treebook_get_drawable_menu_font_3());
            mStatusFontMenus[3].setImageResource(TheApp.RM().treebook_get_drawable_menu_font_4());
        }

        TreeBookView bookView = (TreeBookView)((EBReader)getActivity()).getReaderView();
        // Called with false, whereas the background button passes true; the returned type picks
        // the icon.
        TreeBookView.BackgroundType bgType = bookView.toggleBackground(false);
        updateBGButton(bgType);
        updateMusicButton();
    }

    @Subscribe
    public void onUpdateStatusOptionsVisibilityEvent(UpdateStatusOptionsVisibilityEvent event) {
        commonUpdate();
    }

    @Subscribe
    public void onUpdateStatus(UpdateStatusVisibilityEvent event) {
        // When the status bar is hidden, the font menu is rolled up with it.
        if (!event.isVisible())
            mStatusFontMenu.startAnimation(mFontSizePanelHideAnimation);
    }

    @Subscribe
    public void onUpdateStatus(UpdateStatusFixedProgressEvent event) {
        // Styling is refreshed before the null check, so a null event still recolours the panel
        // but leaves both texts unchanged.
        commonUpdate();

        if (event == null)
            return;

        // Set texts
        m_statusText1.setText(event.getDescription1());
        // Positions are zero-based, so one is added for display: currentPos 0 with overallPos 12
        // shows 1/12 after the page label.
        m_statusText2.setText("страница " + (event.getCurrentPos() + 1) + "/" + event.getOverallPos());
    }
}
