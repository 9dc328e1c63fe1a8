/*
 * Builds and shows one modal AlertDialog that asks the user for several answers at once. It
 * inflates a prompts layout and, for each prompt, adds a label with an EditText, or a button when
 * the matching callname starts with "btn". The InputFilterSetter classes set the keyboard type,
 * filters and a default hint on individual fields. The dialog and checkbox references are static
 * and shared across calls, so a new showPrompt cancels the previous dialog. Each button handler
 * cancels the dialog and then reports once to OnUserAnswerListener.
 */
package com.mitabex.ebookengine.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.utils.FontManager;

import java.util.regex.Pattern;

/**
 * @brief: Input prompt wizard utility to ask user for several answers
 * @param prompt_string_ids - list of string ids with prompts for every EditText
 * @param prompt_callnames - list of strings, used as initial values of the EditText's.
 *                         - buttons could be added as special ids, the pattern id must be like "btnUser" .
 *                             The id of the pressed button is passed as buttonText in the
 *                             OnUserAnswerListener callback
 * @param enabled - list of enabled or disabled EditText's, disabled EditText could show readonly
 *                  field value
 * @param set_input_type - list of InputFilterSetter's. That setters are automatically set to the
 *                         responding EditText's and will handle user inputs and set keyboard
 *                         properties
 * @param hints - list of optional hint strings
 * @param checkbox_caption - set this parameter to not null if you need an Checkbox, its value
 *                           will be available in CallBack. Null value disables CheckBox
 * @param okButtonText - set this parameter to not null if you need an OkButton. If null, okButton
 *                       will not be created Integer value must be ResourceId, see R.string
 * @param callback CallBack
 * */
public class MessageUserPrompt {
    /**
     * Dialog currently on screen. It is static so a later showPrompt can cancel it, and it is
     * nulled by the button handlers and the dismiss listener.
     */
    private static AlertDialog atn = null;

    public interface OnUserAnswerListener{
        /**
         * isOkPressed is false only from the back button, which passes null answers and a null
         * buttonText. Otherwise answers has one slot per prompt, null at the slots that became
         * buttons.
         */
        void OnUserAnswer(boolean isOkPressed, String answers[], String buttonText, boolean checkBoxValue);
    }

    /**
     * Runs on each EditText before that field's entry from the hints array is applied, so it can
     * set the input type, filters and a default hint.
     */
    public interface InputFilterSetter{
        void setMyInputType(EditText et);
    }


    public static class IFSNumber implements InputFilterSetter {
        @Override
        public void setMyInputType(EditText et) {
            et.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
    }

    public static class IFSTextCapsLock implements InputFilterSetter {
        @Override
        public void setMyInputType(EditText et) {
            et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        }
    }

    /**
     * Numeric keyboard plus ExpDateInputFilter, so the field holds at most four characters.
     */
    public static class IFSExpDate implements InputFilterSetter {
        @Override
        public void setMyInputType(EditText et) {
            et.setInputType(InputType.TYPE_CLASS_NUMBER);
            et.setFilters(new InputFilter[] {
                    new ExpDateInputFilter()
            });
        }
    }

    public static class IFSMobilePhone implements InputFilterSetter {
        @Override
        public void setMyInputType(EditText et) {
            et.setHint(TheApp.RM().get_string_hint_mobilephone());
            et.setInputType(InputType.TYPE_CLASS_PHONE);
        }
    }

    public static class IFSMoney implements InputFilterSetter {
        @Override
        public void setMyInputType(EditText et) {
            // The filter is installed first, then the hint, then a number input type that also
            // allows a decimal point.
            et.setFilters(new InputFilter[] {
                    new MoneyInputFilter()
            });
            et.setHint(TheApp.RM().get_string_hint_money());
            et.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);

        }
    }

    public static class IFSEmail implements InputFilterSetter {
        @Override
        public void setMyInputType(EditText et) {
            et.setHint(TheApp.RM().get_string_hint_email());
            et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        }
    }

    public static class ExpDateInputFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Rebuilds the text as it would read after the edit by splicing source into dest
            // between dstart and dend; e.g. dest "123" with "45" typed at the end gives "12345".
            String newVal = dest.toString().substring(0, dstart) + source.toString() + dest.toString().substring(dend, dest.toString().length());
            // Returning "" drops the whole insertion, so "12345" (5 chars) is refused and the
            // field stays "123". Returning null keeps the edit as typed.
            if(newVal.length()> 4) {
                return "";
            }
            return null;
        }
    }

    public static class MoneyInputFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            String newVal = dest.toString().substring(0, dstart) + source.toString() + dest.toString().substring(dend, dest.toString().length());
            // A trailing point is padded to ".0" only for the check, so a half-typed "12." passes;
            // the padding never reaches the field.
            if(newVal.length() > 0 && newVal.charAt(newVal.length() - 1) == '.')
                newVal += "0";
            // An edit that leaves a non-matching value is refused: "12.5" and "12.50" pass, while
            // "12.505" and "1.2.3" fail.
            if (!Pattern.matches(getPattern(), newVal))
                return "";
            return null;
        }

        /**
         * Accepts one or more digits, optionally followed by a lone point or by a point and one or
         * two digits.
         */
        private String getPattern() {
            return "[0-9]+([" + "." + "]{1}||["+ "." + "]{1}[0-9]{1,2})?";
        }
    }

    /**
     * Checkbox of the current prompt, or null when none was requested. The button handlers read it
     * to report its state.
     */
    private static CheckBox checker;

    /**
     * Resolves each prompt label from its string resource id through the context, then delegates
     * to the String overload with all other arguments unchanged.
     */
    public static void showPrompt(final Context context, int icon_resource_id, String title, String description,
                                  int prompt_string_ids[], final String prompt_callnames[], final boolean[] enabled_edittext,
                                  final InputFilterSetter[] set_input_type, final int hints[], final String checkbox_caption,
                                  final Integer okButtonText, final OnUserAnswerListener listener){

        final String prompt_string[] = new String[prompt_string_ids.length];
        for(int kk=0;kk<prompt_string_ids.length;kk++) prompt_string[kk] = context.getString(prompt_string_ids[kk]);
        showPrompt(context, icon_resource_id, title, description,  prompt_string, prompt_callnames, enabled_edittext,
                set_input_type, hints, checkbox_caption, okButtonText, listener);
    }

    public static void showPrompt(final Context context, int icon_resource_id, String title, String description,
                                  final String prompt_string[], final String prompt_callnames[], final boolean[] enabled_edittext,
                                  final InputFilterSetter[] set_input_type, final int hints[], final String checkbox_caption,
                                  final Integer okButtonText, final OnUserAnswerListener listener) {

        // Only one prompt is kept. An earlier dialog is cancelled first, any
        // IllegalArgumentException from cancel is ignored, and the reference is dropped either
        // way.
        if(atn !=null) {
            try {
                atn.cancel();
            } catch(IllegalArgumentException iae) {;}
            atn = null;
        }

        LayoutInflater li = LayoutInflater.from(context);
        final View promptsView = li.inflate(TheApp.RM().get_layout_prompts(), null);
        Typeface typeface = FontManager.getFont(FontManager.FontFlavour.BOLD);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

        alertDialogBuilder.setView(promptsView);
        ((ImageView) promptsView.findViewById(TheApp.RM().get_id_header_icon())).setImageResource(icon_resource_id);

        final TextView tvTitle = (TextView)promptsView.findViewById(TheApp.RM().get_id_title());
        tvTitle.setTypeface(typeface);
        tvTitle.setText(title);

        // The description section keeps its layout-defined visibility unless a description is
        // given.
        if(description != null) {
            final TextView tvDesc = (TextView)promptsView.findViewById(TheApp.RM().get_id_tvDesc());
            tvDesc.setTypeface(typeface);
            tvDesc.setText(description);
            promptsView.findViewById(TheApp.RM().get_id_desc_layout()).setVisibility(View.VISIBLE);
        }

        // Back ends the prompt as a refusal: isOkPressed is false, there are no answers and no
        // button id, and the checkbox is reported as false.
        promptsView.findViewById(TheApp.RM().get_id_button_back()).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    atn.cancel();
                    atn = null;

                    if (listener != null) {
                        final String[] outResult = null;
                        listener.OnUserAnswer(false, outResult, null, false);
                    }
                }
            });

        LinearLayout body_layout = (LinearLayout)promptsView.findViewById(TheApp.RM().get_id_body_layout());
        LinearLayout.LayoutParams prm = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // One params object with 10 px margins is shared by every label, field, button and
        // checkbox added below.
        prm.setMargins(10,10,10,10);
        // Indexed like prompt_string. Slots for "btn" entries stay null, so answer indices still
        // line up with prompt indices.
        final EditText [] userInput = new EditText[prompt_string.length];
        for(int ii=0;ii<prompt_string.length;++ii) {
            // A callname starting with "btn" turns this entry into a button labelled with the
            // prompt text instead of a field. For example, callnames {"John","btnSkip"} give one
            // field prefilled with John and a button whose press reports buttonText "btnSkip".
            if( prompt_callnames != null && prompt_callnames.length > ii  &&
                prompt_callnames[ii].startsWith("btn") ) { // create special buttons if any in prompt_callnames
                AkuninButton po = new AkuninButton(context);
                po.setTypeface(typeface);
                po.setTextColor(Color.BLACK);
                po.setLayoutParams(prm);

                final String capturedCall = prompt_callnames[ii];

                po.setText( prompt_string[ii] );
                po.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Collects each field's text at press time, including fields created after
                        // this button, because the loop fills userInput before any click can
                        // happen.
                        String outResult[] = new String[userInput.length];
                        for(int kj=0;kj<userInput.length;++kj)
                            if(userInput[kj]!=null) outResult[kj] = userInput[kj].getText().toString();
                        boolean checkerState = false;
                        if(MessageUserPrompt.checker != null) {
                            checkerState = MessageUserPrompt.checker.isChecked();
                        }
                        // The dialog is cancelled and the static reference cleared before the
                        // listener runs, so a listener that opens a new prompt does not have it
                        // cancelled.
                        atn.cancel();
                        atn = null;
                        if (listener != null)
                            listener.OnUserAnswer(true, outResult, capturedCall, checkerState);
                    }
                });
                userInput[ii] = null;

                body_layout.addView(po);
            } else {
                TextView to = new TextView(context);
                to.setTypeface(typeface);
                to.setTextColor(Color.BLACK);
                to.setText(prompt_string[ii]);
                to.setLayoutParams(prm);
                body_layout.addView(to);

                userInput[ii] = new EditText(context);

                // Non-button callnames become the initial text. When an option array is shorter
                // than the prompt list, the later fields keep their defaults.
                if(prompt_callnames!=null && prompt_callnames.length>ii) userInput[ii].setText(prompt_callnames[ii]);
                if(enabled_edittext !=null && enabled_edittext.length>ii) userInput[ii].setEnabled(enabled_edittext[ii]);
                // The setter runs before the hint, so a hint resource id other than -1 replaces
                // any hint the setter placed.
                if(set_input_type !=null && set_input_type.length>ii && set_input_type[ii]!=null) set_input_type[ii].setMyInputType(userInput[ii]);
                if(hints !=null && hints.length>ii && hints[ii] != -1) userInput[ii].setHint(hints[ii]);
                userInput[ii].setLayoutParams(prm);
                userInput[ii].setTypeface(typeface);
                body_layout.addView(userInput[ii]);
            }
        }

        if(checkbox_caption!=null) {
            checker = new CheckBox(context);
            checker.setLayoutParams(prm);
            checker.setTypeface(typeface);
            checker.setText(checkbox_caption);
            // The checkbox starts checked, so it reports true unless the user unticks it.
            checker.setChecked(true);
            body_layout.addView(checker);
        } else {
            // Cleared so that a prompt without a checkbox does not read the previous prompt's
            // checkbox.
            checker = null;
        }

        // Without okButtonText the OK row is hidden, and answers then come only from "btn"
        // buttons.
        if(okButtonText == null)
            promptsView.findViewById(TheApp.RM().get_id_okBtn_layout()).setVisibility(View.GONE);
        else {
            promptsView.findViewById(TheApp.RM().get_id_okBtn_layout()).setVisibility(View.VISIBLE);

            AkuninButton bv = (AkuninButton)promptsView.findViewById(TheApp.RM().get_id_btnOk());
            // The Integer is unboxed here, so setText treats it as a string resource id.
            bv.setText(okButtonText);

            bv.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    String outResult[] = new String[userInput.length];
                    for(int kj=0;kj<userInput.length;++kj)
                        if(userInput[kj]!=null) outResult[kj] = userInput[kj].getText().toString();
                    boolean checkerState = false;
                    if(MessageUserPrompt.checker != null) {
                        checkerState = MessageUserPrompt.checker.isChecked();
                    }
                    atn.cancel();
                    atn = null;
                    if (listener != null)
                        listener.OnUserAnswer(true, outResult, null, checkerState);
                }
            });
        }

        // create alert dialog
        atn = alertDialogBuilder.create();
        // However the dialog closes, drop the static references unless a newer prompt owns them.
        atn.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // atn is null when a button handler has already cleared it. A different non-null
                // atn means a newer showPrompt replaced this dialog, so its checker must survive.
                if (atn == null || atn == dialog) {
                    atn = null;
                    checker = null;
                }
            }
        });

        atn.show();
        // The width is set after show() on a later message-loop turn, once the dialog's views are
        // attached. Landscape uses 80% of the display height and portrait 90% of the width; e.g. a
        // display 1080 px wide in portrait gives 972.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                View relLay = promptsView.findViewById(TheApp.RM().get_id_main_layout());
                ViewGroup.LayoutParams params = relLay.getLayoutParams();
                if(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    params.width = TheApp.getDisplayHeight() * 8 / 10;
                } else {
                    params.width = TheApp.getDisplayWidth() * 9 / 10;
                }
                relLay.setLayoutParams(params);
            }
        });
    }

}
