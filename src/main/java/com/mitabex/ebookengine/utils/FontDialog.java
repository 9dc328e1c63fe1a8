/*
 * Shows a modal font chooser made of a font list, a size picker, an always-bold checkbox and a
 * live sample text, and reports the choice through OnResultListener. showFontDialog inflates the
 * layout and fills the size controls through inflateFontSizeView. It then wires listeners so that
 * any change to the list, picker or checkbox restyles the sample at once. The picker and checkbox
 * are held in static fields, so the positive button reads the widgets of the most recently shown
 * dialog. The secondary button opens a confirmation that deletes the selected family, and it is
 * enabled only while FontManager.isDeletableFont accepts the selected file.
 */
package com.mitabex.ebookengine.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.mitabex.ebookengine.R;
import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.ui.EbrScrollBar;
import com.mitabex.ebookengine.ui.NumberPicker;
import com.mitabex.ebookengine.ui.list.FontListView;

import org.apache.commons.io.FilenameUtils;

public class FontDialog {
    /**
     * onPositive gets the list's family name, the picker value and the checkbox state; onCancel is
     * wired to the dialog's dismiss callback.
     */
    public interface OnResultListener {
        public void onPositive(String fontFamily, int fontSize, boolean isBold);

        public void onCancel();
    }

    /**
     * Static and overwritten by every showFontDialog call; getFontSize and the positive button
     * read whatever the last call stored here.
     */
    private static NumberPicker fontSizeNP;
    private static CheckBox chIsAlwaysBold;

    private FontDialog() {
    }

    /**
     * Must run before the CommonDialog is built, because createContent and the positive button use
     * fontSizeNP and chIsAlwaysBold. The picker bounds come from the min_reader_font_size and
     * max_reader_font_size resources.
     */
    private static void inflateFontSizeView(Context context, View content,
                                            int fontSize, boolean isAlwaysBold) {
        fontSizeNP = (NumberPicker) content
                .findViewById(TheApp.RM().get_id_font_size());
        Resources res = context.getResources();
        fontSizeNP.setMinValue(res.getInteger(R.integer.min_reader_font_size));
        fontSizeNP.setMaxValue(res.getInteger(R.integer.max_reader_font_size));

        fontSizeNP.setValue(fontSize);

        chIsAlwaysBold = (CheckBox) content.findViewById(TheApp.RM()
                .get_id_is_always_bold());

        chIsAlwaysBold.setChecked(isAlwaysBold);
    }

    private static int getFontSize() {
        return fontSizeNP.getValue();
    }

    /**
     * fontSize is treated as dips: it is passed through TheApp.dipsToPixels and the result is
     * applied to the sample as raw pixels, both here and on every picker change.
     */
    public static void showFontDialog(final Context context, int fontSize,
                                      String fontFamily, boolean isAlwaysBold,
                                      final OnResultListener onPositive) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View content = inflater.inflate(TheApp.RM()
                .get_layout_font_selection(), null);
        final TextView sample = (TextView) content
                .findViewById(TheApp.RM().get_id_sample_text());
        TextView fontSizeMsg = (TextView) content
                .findViewById(TheApp.RM().get_id_font_size_msg());
        // The size label always uses the app's BOLD flavour font, not the font being chosen.
        fontSizeMsg.setTypeface(FontManager
                .getFont(FontManager.FontFlavour.BOLD));
        final FontListView fontList = (FontListView) content
                .findViewById(TheApp.RM().get_id_font_list());
        EbrScrollBar ebrScrollBar = (EbrScrollBar) content
                .findViewById(TheApp.RM().get_id_ebr_scrollbar());

        inflateFontSizeView(context, content, fontSize, isAlwaysBold);

        // The custom scrollbar is told whenever the list changes between scrollable and not
        // scrollable.
        fontList.setOnScrollableStateChangedListener(ebrScrollBar);
        Log.e("showFontDialog", "fontList.selectByFilename(" + fontFamily
                + ")");
        // The selection has to be made before the sample's typeface is set, because the lines
        // below read getSelectedFontFilename.
        fontList.selectByFontname(fontFamily);

        sample.setTextSize(TypedValue.COMPLEX_UNIT_PX, TheApp.getInstance()
                .dipsToPixels(fontSize));

        // The typeface comes from the selected file's base name with the extension stripped. For
        // example, ".../fonts/PTSans.ttf" becomes "PTSans", which getFont turns back into
        // "PTSans.ttf" and looks up in the app font dir, then /system/fonts. The style argument
        // lets TextView fake bold when the face has no bold variant.
        if (isAlwaysBold) {
            sample.setTypeface(
                    FontManager.getFont(FilenameUtils.getBaseName(fontList
                            .getSelectedFontFilename())), Typeface.BOLD);
        } else {
            sample.setTypeface(
                    FontManager.getFont(FilenameUtils.getBaseName(fontList
                            .getSelectedFontFilename())), Typeface.NORMAL);
        }

        // createContent attaches the picker listener, so every picker step resizes the sample with
        // the same dip-to-pixel conversion used above.
        final CommonDialog dlg = new CommonDialog(context) {
            @Override
            protected View createContent(final Dialog dialog) {
                fontSizeNP
                        .setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                            @Override
                            public void onValueChange(NumberPicker picker,
                                                      int oldVal, int newVal) {
                                sample.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                        TheApp.getInstance().dipsToPixels(
                                                newVal));
                            }
                        });

                return content;
            }
        }.setHeaderIcon(TheApp.RM().get_drawable_font_dlg_icon())
                .setTitle(TheApp.RM().get_string_msg_title_font())
                .setPositiveButtonText(
                        TheApp.RM().get_string_btn_select_font())
                .setOnPositiveButton(new Runnable() {
                    @Override
                    public void run() {
                        fontList.requestFocus();
                        // The family name is reported, not the file name; the size is the raw
                        // picker value within the resource bounds.
                        onPositive.onPositive(fontList.getSelectedFontFamily(),
                                getFontSize(), chIsAlwaysBold.isChecked());
                    }
                })
                .setOnDismiss(new Runnable() {
                    @Override
                    public void run() {
                        onPositive.onCancel();
                    }
                })
                .setSecondaryButtonText(
                        TheApp.RM().get_string_btn_delete_font());

        // Deletion goes through a second confirmation dialog. Only confirming calls
        // FontManager.DeleteFont with the selected family; its callback runs after the background
        // delete and the native rescan.
        dlg.setOnSecondaryButton(new Runnable() {
            @Override
            public void run() {
                CommonDialog dialog = new CommonDialog(context);

                dialog.setTitle(
                        TheApp.RM().get_string_dlg_title_delete())
                        .setHeaderIcon(
                                TheApp.RM()
                                        .get_drawable_error_dlg_icon())
                        .setPositiveButtonText(
                                TheApp.RM()
                                        .get_string_dlg_button_confirm())
                        .setMessage(
                                TheApp.RM()
                                        .get_string_msg_font_delete_confirm())
                        .setOnPositiveButton(new Runnable() {
                            @Override
                            public void run() {
                                FontManager.DeleteFont(
                                        fontList.getSelectedFontFamily(), new Runnable() {
                                            @Override
                                            public void run() {
                                                // The list is reloaded from the rescanned fonts and
                                                // the first entry is selected, since the deleted
                                                // entry is gone.
                                                fontList.updateData();
                                                fontList.selectItem(0);
                                            }
                                        });
                            }
                        });

                dialog.show();
            }
        });

        // On each selection the sample is restyled with the current bold state, and the delete
        // button is re-evaluated for the new file.
        fontList.setOnSelectionChangedListener(new FontListView.IOnSelectionChanged() {
            @Override
            public void onSelectionChanged() {
                String fontFilename = fontList.getSelectedFontFilename();
                if (chIsAlwaysBold.isChecked()) {
                    sample.setTypeface(FontManager.getFont(FilenameUtils
                            .getBaseName(fontFilename)), Typeface.BOLD);
                } else {
                    sample.setTypeface(FontManager.getFont(FilenameUtils
                            .getBaseName(fontFilename)), Typeface.NORMAL);
                }
                dlg.getSecondaryButton().setEnabled(
                        FontManager.isDeletableFont(fontList
                                .getSelectedFontFilename()));
            }
        });

        // Toggling the checkbox restyles the sample only; the bold state is read again when the
        // positive button is pressed.
        chIsAlwaysBold
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton button,
                                                 boolean isChecked) {
                        String fontFilename = fontList
                                .getSelectedFontFilename();
                        if (chIsAlwaysBold.isChecked()) {
                            sample.setTypeface(
                                    FontManager.getFont(FilenameUtils
                                            .getBaseName(fontFilename)),
                                    Typeface.BOLD);
                        } else {
                            sample.setTypeface(
                                    FontManager.getFont(FilenameUtils
                                            .getBaseName(fontFilename)),
                                    Typeface.NORMAL);
                        }
                    }
                });

        dlg.show();
        // Sets the initial enabled state for the preselected font; later changes come from the
        // selection listener above.
        dlg.getSecondaryButton().setEnabled(
                FontManager.isDeletableFont(fontList
                        .getSelectedFontFilename()));
    }
}
