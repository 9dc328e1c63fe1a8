/*
 * Runs the account top-up flows offered from one choice dialog: a terminal-instructions screen, a
 * bank-card payment and a mobile payment. The card flow chains an authorization query, then a
 * card-init query. That query's param entities become both the fields the user is asked for and
 * the full parameter set later sent to the returned URL, with entered values replacing server
 * defaults by name. The gateway reply is judged by CardPaymentAnswerParser, then waitPaymentResult
 * polls the order state and reports through OnCreditCardAnswerListener. The mobile flow issues one
 * init query and then uses the same polling; it sets no listener, so its poll results are not
 * reported through one.
 */
package com.mitabex.ebookengine.litres;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.mitabex.ebookengine.Message;
import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.eventbus.BusProvider;
import com.mitabex.ebookengine.eventbus.UpdateStatusProgressTextEvent;
import com.mitabex.ebookengine.litres.ui.ActivityLitresLogin;
import com.mitabex.ebookengine.ui.MessageUserPrompt;
import com.mitabex.ebookengine.ui.SettingsView;
import com.mitabex.ebookengine.utils.API8;
import com.mitabex.ebookengine.utils.Log_debug;
import com.mitabex.ebookengine.utils.MiscText;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LitresRefiller {

    private static final String LOG_TAG = "LitresRefiller";
    /**
     * Number of dots appended to the "processing" status text; it is static, so it is shared by
     * every flow. onClickBankCard resets it to 0, and each PAYMENT_PROCESSING callback advances it
     * through 0..10 and wraps.
     */
    private static int payment_check_count;
    /**
     * Every param entity from the last card-init answer, both fixed and user-supplied.
     * sendCardPayment sends all of them, so catalitCreditCardInit must have filled this on the
     * same instance before a payment is sent.
     */
    private List<LitresAnswer.Entity> mCreditCardAllParams;
    /**
     * Set only by doCreditCardRefill; the AsyncTask callbacks null-check it before each use.
     */
    private OnCreditCardAnswerListener mOnCreditCardAnswerListener;
    /**
     * Used for strings, toasts and dialogs, and cast to Activity when the login screen is started,
     * so those paths need an Activity here.
     */
    private final Context context;
    /**
     * These three maps are keyed by the server's param names and built lazily on first lookup by
     * the getters below.
     */
    private HashMap<String, Integer> mStrings = null;
    private HashMap<String, Integer> mHints = null;
    private HashMap<String, MessageUserPrompt.InputFilterSetter> mIFS = null;

    /**
     * Maps each param name the card-init answer can ask for to the resource id of its field label.
     */
    private void initStrings() {
        mStrings = new HashMap<String, Integer>();
        mStrings.put("Amount", TheApp.RM().get_string_txt_litres_refill_card_getdata_amount());
        mStrings.put("Currency", TheApp.RM().get_string_txt_litres_refill_card_getdata_currency());
        mStrings.put("Email", TheApp.RM().get_string_txt_litres_refill_card_getdata_email());
        mStrings.put("CardHolderName", TheApp.RM().get_string_txt_litres_refill_card_getdata_cardholdername());
        mStrings.put("CardNumber", TheApp.RM().get_string_txt_litres_refill_card_getdata_cardnumber());
        mStrings.put("CardExpDate", TheApp.RM().get_string_txt_litres_refill_card_getdata_cardexpdate());
        mStrings.put("CardCvv", TheApp.RM().get_string_txt_litres_refill_card_getdata_cardcvv());
        mStrings.put("Country", TheApp.RM().get_string_txt_litres_refill_card_getdata_country());
        mStrings.put("City", TheApp.RM().get_string_txt_litres_refill_card_getdata_city());
        mStrings.put("Zip", TheApp.RM().get_string_txt_litres_refill_card_getdata_zip());
        mStrings.put("Address", TheApp.RM().get_string_txt_litres_refill_card_getdata_address());
        mStrings.put("State", TheApp.RM().get_string_txt_litres_refill_card_getdata_state());
        mStrings.put("Phone", TheApp.RM().get_string_txt_litres_refill_card_getdata_phone());
        mStrings.put("Issuer", TheApp.RM().get_string_txt_litres_refill_card_getdata_issuer());
    }

    /**
     * Only some names get a hint; getHintByParName returns -1 for the rest, such as Currency or
     * City.
     */
    private void initHints() {
        mHints = new HashMap<String, Integer>();
        mHints.put("Amount", TheApp.RM().get_string_hint_money());
        mHints.put("Email", TheApp.RM().get_string_hint_CardPaymentEmail());
        mHints.put("CardHolderName", TheApp.RM().get_string_hint_CardHolderName());
        mHints.put("CardNumber", TheApp.RM().get_string_hint_CardNumber());
        mHints.put("CardExpDate", TheApp.RM().get_string_hint_CardExpiredDate());
        mHints.put("CardCvv", TheApp.RM().get_string_hint_CardCvv());
        mHints.put("Country", TheApp.RM().get_string_hint_Country());
        mHints.put("Phone", TheApp.RM().get_string_hint_mobilephone());
    }

    /**
     * Names without an entry here, such as Country or Zip, get a null filter from
     * getInputFilterSetterByParName.
     */
    private void initInputFilterSetters() {
        mIFS = new HashMap<String, MessageUserPrompt.InputFilterSetter>();
        mIFS.put("Amount", new MessageUserPrompt.IFSMoney());
        mIFS.put("Email", new MessageUserPrompt.IFSEmail());
        mIFS.put("CardHolderName", new MessageUserPrompt.IFSTextCapsLock());
        mIFS.put("CardNumber", new MessageUserPrompt.IFSNumber());
        mIFS.put("CardExpDate", new MessageUserPrompt.IFSExpDate());
        mIFS.put("CardCvv", new MessageUserPrompt.IFSNumber());
        mIFS.put("Phone", new MessageUserPrompt.IFSMobilePhone());
    }

    /**
     * The lookup result is unboxed to int, so callers must pass only names that initStrings puts
     * in the map.
     */
    private int getStringId(String para) {
        if (mStrings == null) initStrings();
        return mStrings.get(para);
    }

    /**
     * -1 is the "no hint" sentinel, the same value onGetData uses for its three fixed rows.
     */
    private int getHintByParName(String para) {
        if (mHints == null) initHints();
        Integer i = mHints.get(para);
        return i == null ? -1 : i;
    }

    /**
     * A null return means the prompt field gets no input filter.
     */
    private MessageUserPrompt.InputFilterSetter getInputFilterSetterByParName(String para) {
        if (mIFS == null) initInputFilterSetters();
        return mIFS.get(para);
    }

    /**
     * Private: instances are created only by the static click handlers, one per user answer, so
     * listener and param state belong to a single payment attempt.
     */
    private LitresRefiller(Context context) {
        this.context = context;
    }

    /**
     * onGetData fires once, when card-init succeeds, carrying the gateway URL, method, display
     * data and the names of the fields to ask for. onStateProcessing fires repeatedly during
     * sending and polling.
     */
    private interface OnCreditCardAnswerListener {
        void onGetData(String creditCardUrl, String creditCardMethod, String creditCardName, String creditCardHomepage, String orderId, String Amount, String Currency, String[] PaymentMethodParData);

        void onStateProcessing(PaymentState mState, String mAccountAmount, String mErrorMsg);
    }

    /**
     * PAYMENT_PROCESSING is published on each poll; the other two are terminal outcomes.
     */
    private enum PaymentState {
        PAYMENT_PROCESSING, PAYMENT_FAIL, PAYMENT_SUCCESS
    }

    /**
     * Stores the listener first, so callbacks from later steps can reach it. It then runs the
     * authorization query through doConnectionSync and continues to catalitCreditCardInit only on
     * an authorization-ok answer. That happens after LitresAccount.collectData has stored the new
     * data, so the SID read next comes from this answer.
     */
    private void doCreditCardRefill(final float refill_value, final boolean rebillingEnabled, final boolean preventRebillingMode, OnCreditCardAnswerListener mOnCreditCardAnswerListener) {
        this.mOnCreditCardAnswerListener = mOnCreditCardAnswerListener;
        new LitresQuery(new LitresQuery.OnGetDataFinishListener() {
            @Override
            public void onGetDataFinish(LitresAnswer result) {
                // Any transport error, whatever its type, is shown to the user as the
                // wifi-disabled warning.
                if (result.isError()) {
                    Log_debug.e(LOG_TAG, "ErrorType=" + result.getErrorType());
                    Log_debug.e(LOG_TAG, result.getErrorMessage());
                    Toast.makeText(context, context.getString(TheApp.RM().get_string_warningMsgWifiDisabled()), Toast.LENGTH_LONG).show();
                } else if (!result.tag("catalit-authorization-ok").isEmpty()) {
                    LitresAccount.collectData(result.tag("catalit-authorization-ok"));
                    Log_debug.i(LOG_TAG, "auth SID received");
                    Log_debug.i(LOG_TAG, "auth email=" + result.tag("catalit-authorization-ok").getAttr("mail"));
                    catalitCreditCardInit(refill_value, rebillingEnabled, preventRebillingMode);
                } else if (!result.tag("catalit-authorization-failed").isEmpty()) {
                    // This branch opens the login screen; the cast below needs the context to be
                    // an Activity.
                    Log_debug.i(LOG_TAG, "Need registrate!!!");
		            ((Activity)context).startActivity(new Intent(context, ActivityLitresLogin.class));
                } else {
                    Log_debug.i(LOG_TAG, context.getString(TheApp.RM().get_string_warningMsgUnknownAuthorizationError()));
                }
            }
        }).Authorization().doConnectionSync();
    }

    /**
     * Requests payment form data for refill_value using the stored SID, with both rebilling flags
     * passed straight into the query. The answer's params are split into fixed values and names
     * the user must supply.
     */
    private void catalitCreditCardInit(final float refill_value, final boolean rebillingEnabled, boolean preventRebillingMode) {
        Log_debug.d(LOG_TAG, "LitresAccount.isCanRebill()=" + LitresAccount.isCanRebill());

        new LitresQuery(new LitresQuery.OnGetDataFinishListener() {
            @Override
            public void onGetDataFinish(LitresAnswer result) {
                if (result.isError()) {
                    Log_debug.e(LOG_TAG, "ErrorType=" + result.getErrorType());
                    Log_debug.e(LOG_TAG, result.getErrorMessage());
                    Toast.makeText(context, context.getString(TheApp.RM().get_string_warningMsgWifiDisabled()), Toast.LENGTH_LONG).show();
                } else if (!result.tag("catalit-paycard-processing").isEmpty()) {
                    final LitresAnswer.Entity entity = result.tag("catalit-paycard-processing");
                    String creditCardUrl = entity.tag("url").getText();
                    Log_debug.d(LOG_TAG, "url=" + creditCardUrl);
                    final String creditCardMethod = entity.tag("method").getText();
                    Log_debug.d(LOG_TAG, "method=" + creditCardMethod);
                    Log_debug.d(LOG_TAG, "name=" + entity.tag("name").getText());
                    Log_debug.d(LOG_TAG, "homepage=" + entity.tag("homepage").getText());
                    Log_debug.d(LOG_TAG, "params:");
                    String amount = null;
                    String currency = null;
                    String orderId = null;
                    // The whole list is kept, fixed and substitute params alike, because the later
                    // GET or POST sends every one of them.
                    mCreditCardAllParams = entity.tags("param");
                    List<String> dataNeedLabels = new ArrayList<String>();
                    // A param with no substitute attribute carries a server value; only Amount,
                    // Currency and OrderId (matched case-insensitively) are kept for display. A
                    // param with a substitute must be filled by the user, and its name is
                    // collected in server order. For example, Amount "100", OrderId "42" and
                    // CardNumber with a substitute give amount "100", orderId "42" and a dataNeed
                    // of ["CardNumber"].
                    for (LitresAnswer.Entity param : mCreditCardAllParams) {
                        String substitute = param.getAttr("substitute");
                        String name = param.getAttr("name");
                        if (API8.isEmpty(substitute)) {
                            if (name.equalsIgnoreCase("Amount")) amount = param.getText();
                            else if (name.equalsIgnoreCase("Currency")) currency = param.getText();
                            else if (name.equalsIgnoreCase("OrderId")) orderId = param.getText();
                        } else {
                            dataNeedLabels.add(name);
                        }
                        Log_debug.d(LOG_TAG, "name=" + name + (API8.isEmpty(substitute) ? "" : " substitute=" + substitute) + " value=" + param.getText());
                    }
                    // Without a listener the form data is parsed but nothing prompts the user.
                    if (mOnCreditCardAnswerListener != null) {
                        // The array is pre-sized to the list, so toArray fills it in place and
                        // keeps the server order that sendCardPayment relies on.
                        String[] dataNeed = new String[dataNeedLabels.size()];
                        mOnCreditCardAnswerListener.onGetData(creditCardUrl, creditCardMethod, entity.tag("name").getText(), entity.tag("homepage").getText(), orderId, amount, currency, dataNeedLabels.toArray(dataNeed));
                    }
                } else if (!result.tag("catalit-authorization-failed").isEmpty()) {
                    Log_debug.i(LOG_TAG, "Need registrate!!!");
                    ((Activity)context).startActivity(new Intent(context, ActivityLitresLogin.class));
                } else if (!result.tag("catalit-paycard-processing-fail").isEmpty()) {
                    // The server's error attribute becomes the message body under the
                    // processing-fail title.
                    Message.ShowMessage(context, context.getString(TheApp.RM().get_string_warningMsgPaycardProcessingFail()), result.tag("catalit-paycard-processing-fail").getAttr("error"), null);
                } else {
                    Log_debug.i(LOG_TAG, context.getString(TheApp.RM().get_string_warningMsgUnknownError()));
                    Message.ShowMessage(context, TheApp.RM().get_string_warningMsgPaycardProcessingFail(), TheApp.RM().get_string_warningMsgUnknownError(), null);
                }
            }
        }).catalitCreditCardInit(LitresAccount.getLitresSID(), refill_value, rebillingEnabled, preventRebillingMode).doConnectionSync();
    }

    /**
     * paramNames and paramData are parallel arrays in the order onGetData delivered. The request
     * runs on a background thread and the listener is called from onPostExecute on the UI thread.
     */
    private void sendCardPayment(final String creditCardUrl, final String creditCardMethod, final String orderId, final String[] paramNames, final String[] paramData) {
        new AsyncTask<Void, Void, CardPaymentAnswerParser>() {
            @Override
            protected CardPaymentAnswerParser doInBackground(Void... params) {
                HashMap<String, String> credCardArgs = new HashMap<String, String>();
                // Pairs each name with the value at the same index, so paramData must be at least
                // as long as paramNames.
                for (int i = 0; i < paramNames.length; i++) credCardArgs.put(paramNames[i], paramData[i]);
                InputStream inputStream = null;
                CardPaymentAnswerParser answer;
                try {
                    // The method is compared case-insensitively, and any value other than POST
                    // falls through to GET.
                    if (creditCardMethod.equalsIgnoreCase("POST"))
                        inputStream = getHttpConnPOST(creditCardUrl, mCreditCardAllParams, credCardArgs);
                    else
                        inputStream = getHttpConnGET(creditCardUrl, mCreditCardAllParams, credCardArgs);
                    String answerStr = MiscText.InputStreamToString(inputStream);
                    answer = new CardPaymentAnswerParser(answerStr);
                    Log_debug.d(LOG_TAG, "sendCardPayment answerStr=" + answerStr + " answer=" + answer.toString());
                } catch (IOException e) {
                    // An IOException yields null, which onPostExecute reports as PAYMENT_FAIL with
                    // no message.
                    e.printStackTrace();
                    return null;
                } finally {
                    if (inputStream != null) try {
                        inputStream.close();
                    } catch (IOException ignore) {
                        return null;
                    }
                }
                return answer;
            }

            @Override
            protected void onPostExecute(CardPaymentAnswerParser answer) {
                // A null answer (I/O failure) and a rejected answer both end in PAYMENT_FAIL; only
                // the rejected one carries the gateway's Message text.
                if (answer != null) {
                    if (answer.isOK()) {
                        // Gateway acceptance does not settle the payment; the order state is then
                        // polled until it leaves "pending".
                        waitPaymentResult(orderId);
                    } else {
                        if (mOnCreditCardAnswerListener != null)
                            mOnCreditCardAnswerListener.onStateProcessing(PaymentState.PAYMENT_FAIL, null, answer.mErrorMsg);
                    }
                } else {
                    if (mOnCreditCardAnswerListener != null)
                        mOnCreditCardAnswerListener.onStateProcessing(PaymentState.PAYMENT_FAIL, null, null);
                }
            }
        }.execute();
    }

    /**
     * Builds the query string from every server param: the first is prefixed with "?" and the rest
     * with "&". Each value is the user's entry when it is non-empty, else the server text,
     * URL-encoded as UTF-8. For example, URL "u" with A (text "1") and B (entered "x y") becomes
     * "u?A=1&B=x+y". An empty list leaves the bare URL.
     */
    private InputStream getHttpConnGET(String creditCardUrl, List<LitresAnswer.Entity> mCreditCardAllParams, HashMap<String, String> credCardArgs) throws IOException {
        String queryStr = null;
        for (LitresAnswer.Entity param : mCreditCardAllParams) {
            queryStr = queryStr == null ? creditCardUrl + "?" : queryStr + "&";
            String name = param.getAttr("name");
            String value = credCardArgs.get(name);
            queryStr += name + "=" + URLEncoder.encode(value == null || value.length() == 0 ? param.getText() : value, "UTF-8");
        }
        LitresQuery.LitresQueryData litresQueryData = new LitresQuery.LitresQueryData(queryStr == null ? creditCardUrl : queryStr);
        return LitresQuery.getInputStreamFromNetwork(litresQueryData, LitresQuery.ConnectType.GET, TheApp.getInstance().getUserAgent());
    }

    /**
     * Uses the same substitution rule as the GET variant: a non-empty user entry wins over the
     * server text. Each value is added as a form field instead of a query parameter.
     */
    private InputStream getHttpConnPOST(String creditCardUrl, List<LitresAnswer.Entity> mCreditCardAllParams, HashMap<String, String> credCardArgs) throws IOException {
        LitresQuery.LitresQueryData litresQueryData = new LitresQuery.LitresQueryData(creditCardUrl);
        for (LitresAnswer.Entity param : mCreditCardAllParams) {
            String name = param.getAttr("name");
            String value = credCardArgs.get(name);
            Log_debug.d(LOG_TAG, "getHttpConnPOST paramName=" + name + " param.getText()=" + param.getText());
            value = (value == null || value.length() == 0 ? param.getText() : value);
            litresQueryData.addPost(name, value);
        }
        return LitresQuery.getInputStreamFromNetwork(litresQueryData, LitresQuery.ConnectType.POST, TheApp.getInstance().getUserAgent());
    }

    /**
     * Polls the order state on a background thread and encodes the outcome as an int. -1 means
     * success, and any other value is the resource id of the failure message, which onPostExecute
     * converts into a state callback.
     */
    private void waitPaymentResult(final String orderId) {
        new AsyncTask<Void, PaymentState, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                Log_debug.d(LOG_TAG, "waitPaymentResult begin");
                String mAccountAmount, mOrder, mErr;
                // Stays -1 only when the loop ends on "closed_ok"; every other exit sets a message
                // id.
                int resultStrId = -1;
                String mState = "pending";
                while (mState.equalsIgnoreCase("pending")) {
                    // Published before every check, so each poll advances the dotted progress text
                    // once.
                    publishProgress(PaymentState.PAYMENT_PROCESSING);
                    // Built with no listener: the answer is read directly from doConnection on
                    // this worker thread.
                    final LitresAnswer result = new LitresQuery(null).catalitPayorderCheckState(orderId).doConnection();
                    Log_debug.d(LOG_TAG, "waitPaymentResult result.isError()=" + result.isError());
                    if (result.isError()) {
                        Log_debug.e(LOG_TAG, "ErrorType=" + result.getErrorType());
                        Log_debug.e(LOG_TAG, result.getErrorMessage());
                        // A transport error ends the polling at once, with no retry.
                        resultStrId = TheApp.RM().get_string_warningMsgNetworkError();
                        break;
                    } else {
                        LitresAnswer.Entity answer_log = result.tag("catalit-payorder-processing-check");
                        mOrder = answer_log.getAttr("order");
                        Log_debug.d(LOG_TAG, "waitPaymentResult order=" + mOrder + " orderId=" + orderId + " state=" + answer_log.getAttr("state"));
                        // An answer about a different order is treated as an unknown error and
                        // stops polling.
                        if (!orderId.equalsIgnoreCase(mOrder)) {
                            resultStrId = TheApp.RM().get_string_warningMsgUnknownError();
                            break;
                        }
                        mAccountAmount = answer_log.getAttr("account");
                        mState = answer_log.getAttr("state");
                        mErr = answer_log.getAttr("error-code");
                        Log_debug.d(LOG_TAG, "waitPaymentResult resultCheck: order=" + mOrder + " mAccountAmount=" + mAccountAmount + " state=" + mState + " err=" + mErr);
                        // A "pending" answer waits two seconds and checks again. There is no retry
                        // cap, so polling stops only on a non-pending state or an error.
                        if (mState.equalsIgnoreCase("pending")) {
                            try {
                                Thread.sleep(2000);
                            } catch (InterruptedException e) {
                                // An interrupt is only logged; the loop still continues with the
                                // next check.
                                e.printStackTrace();
                            }
                            continue;
                        } else if (mState.equalsIgnoreCase("failed") && (mErr == null || mErr.length() == 0)) {
                            resultStrId = TheApp.RM().get_string_warningMsgUnknownError();
                            break;
                        } else if (mState.equalsIgnoreCase("failed")) {
                            if (mErr.equalsIgnoreCase("1"))
                                resultStrId = TheApp.RM().get_string_txt_litres_refill_payment_error_1();
                            else if (mErr.equalsIgnoreCase("2"))
                                resultStrId = TheApp.RM().get_string_txt_litres_refill_payment_error_2();
                            else if (mErr.equalsIgnoreCase("3"))
                                resultStrId = TheApp.RM().get_string_txt_litres_refill_payment_error_3();
                            else if (mErr.equalsIgnoreCase("4"))
                                resultStrId = TheApp.RM().get_string_txt_litres_refill_payment_error_4();
                            else resultStrId = TheApp.RM().get_string_warningMsgUnknownError();
                            break;
                        } else if (mState.equalsIgnoreCase("closed_ok")) {
                            resultStrId = -1;
                            break;
                        } else {
                            // Any state other than pending, failed or closed_ok is reported as an
                            // unknown error.
                            resultStrId = TheApp.RM().get_string_warningMsgUnknownError();
                            break;
                        }
                    }
                }
                return resultStrId;
            }

            @Override
            protected void onProgressUpdate(PaymentState... progress) {
                // Only one state is published per call, so only progress[0] is read.
                if (mOnCreditCardAnswerListener != null)
                    mOnCreditCardAnswerListener.onStateProcessing(progress[0], null, null);
            }

            @Override
            protected void onPostExecute(Integer strId) {
                // The -1 sentinel becomes PAYMENT_SUCCESS with no message; any other id is
                // resolved to its text on the UI thread.
                if (mOnCreditCardAnswerListener != null)
                    mOnCreditCardAnswerListener.onStateProcessing(strId == -1 ? PaymentState.PAYMENT_SUCCESS : PaymentState.PAYMENT_FAIL, null, (strId == -1 ? null : context.getString(strId)));
            }
        }.execute();
    }

    /**
     * Starts a mobile payment with the stored SID, with no authorization step first. On "success"
     * it shows the order id and price, then polls the order. On "failed" it maps error codes "1"
     * to "5" to texts, and a missing or unknown code gets the generic message. Any other state
     * shows nothing.
     */
    private void doMobileCommerceRefill(final String mobilePhoneNumber, final float sum) {
        Log_debug.d(LOG_TAG, "doMobileCommerceRefill mobilePhoneNumber=" + mobilePhoneNumber + " sum=" + sum);

        new LitresQuery(new LitresQuery.OnGetDataFinishListener() {
            @Override
            public void onGetDataFinish(LitresAnswer result) {
                if (result.isError()) {
                    Log_debug.e(LOG_TAG, "ErrorType=" + result.getErrorType());
                    Log_debug.e(LOG_TAG, result.getErrorMessage());
                    Toast.makeText(context, context.getString(TheApp.RM().get_string_warningMsgWifiDisabled()), Toast.LENGTH_LONG).show();
                } else if (!result.tag("catalit-mcommerce-init").isEmpty()) {
                    LitresAnswer.Entity entity = result.tag("catalit-mcommerce-init");
                    String state = entity.getAttr("state");
                    // The state attribute is compared case-insensitively; it decides between the
                    // success and failure branches.
                    if (state.equalsIgnoreCase("success")) {
                        String orderId = entity.getAttr("order_id");
                        String amount = entity.getAttr("price");
                        // The message text is a format string filled with the order id and then
                        // the price.
                        Message.ShowMessage(context, context.getString(TheApp.RM().get_string_txt_litres_refill_mobile()), context.getString(TheApp.RM().get_string_warningMsgMobilePaymentProcessingSuccess(), orderId, amount), null);
                        waitPaymentResult(orderId);
                    } else if (state.equalsIgnoreCase("failed")) {
                        String errStr = entity.getAttr("error");
                        int strId = TheApp.RM().get_string_warningMsgUnknownError();
                        if (errStr != null && errStr.length() != 0) {
                            if (errStr.equalsIgnoreCase("1"))
                                strId = TheApp.RM().get_string_txt_litres_refill_mobile_payment_error_1();
                            else if (errStr.equalsIgnoreCase("2"))
                                strId = TheApp.RM().get_string_txt_litres_refill_mobile_payment_error_2();
                            else if (errStr.equalsIgnoreCase("3"))
                                strId = TheApp.RM().get_string_txt_litres_refill_mobile_payment_error_3();
                            else if (errStr.equalsIgnoreCase("4"))
                                strId = TheApp.RM().get_string_txt_litres_refill_mobile_payment_error_4();
                            else if (errStr.equalsIgnoreCase("5"))
                                strId = TheApp.RM().get_string_txt_litres_refill_mobile_payment_error_5();
                        }
                        Message.ShowMessage(context, TheApp.RM().get_string_warningMsgPaymentProcessingFail(), strId, null);
                    }
                } else {
                    Log_debug.i(LOG_TAG, context.getString(TheApp.RM().get_string_warningMsgUnknownError()));
                    Message.ShowMessage(context, TheApp.RM().get_string_warningMsgPaymentProcessingFail(), TheApp.RM().get_string_warningMsgUnknownError(), null);
                }
            }
        }).catalitMCommerceInit(LitresAccount.getLitresSID(), sum, mobilePhoneNumber).doConnectionSync();
    }

    /**
     * Shows the payment-method choice. btnsTexts and btnsNames are parallel, and the button name
     * picks the handler. The extra "another card" button, which forces rebilling off, appears only
     * when the account can rebill at display time.
     */
    public static void showPrompt(final Context context) {
        int[] btnsTexts;
        String[] btnsNames;
        if (LitresAccount.isCanRebill()) {
            btnsTexts = new int[]{TheApp.RM().get_string_txt_litres_refill_terminal(), TheApp.RM().get_string_txt_litres_refill_card_rebill(), TheApp.RM().get_string_txt_litres_refill_anothercard(), TheApp.RM().get_string_txt_litres_refill_mobile()};
            btnsNames = new String[]{"btnTerminal", "btnCard", "btnCardPreventRebill", "btnMobile"};
        } else {
            btnsTexts = new int[]{TheApp.RM().get_string_txt_litres_refill_terminal(), TheApp.RM().get_string_txt_litres_refill_card(), TheApp.RM().get_string_txt_litres_refill_mobile()};
            btnsNames = new String[]{"btnTerminal", "btnCard", "btnMobile"};
        }
        MessageUserPrompt.showPrompt(context, TheApp.RM().get_drawable_litres_icon(), context.getString(TheApp.RM().get_string_title_activity_litres_refill_select()), null,
                btnsTexts, btnsNames, null, null, null, null,
                null,
                new MessageUserPrompt.OnUserAnswerListener() {
                    @Override
                    public void OnUserAnswer(boolean doAction, String[] texts, String btnName, boolean checkbox) {
                        if (doAction) {
                            if (btnName.equals("btnTerminal")) {
                                onClickTerminal(context);
                            } else if (btnName.equals("btnCard")) {
                                // The rebill flag is read again at click time rather than taken
                                // from the choice made when the buttons were built.
                                onClickBankCard(context, LitresAccount.isCanRebill());
                            } else if (btnName.equals("btnCardPreventRebill")) {
                                onClickBankCard(context, false);
                            } else if (btnName.equals("btnMobile")) {
                                onClickMobile(context);
                            }
                        }
                    }
                }
        );
    }

    /**
     * Shows three instruction texts, each formatted with the readable user ID and separated by
     * blank lines, with only an OK button.
     */
    private static void onClickTerminal(Context context) {
        Log_debug.e(LOG_TAG, "LitresAccount.getLitresUserIDReadable()=" + LitresAccount.getLitresUserIDReadable());
        String msgtext = String.format(context.getString(TheApp.RM().get_string_text_payment_qiwi()), LitresAccount.getLitresUserIDReadable()) +
                "\n\n" + String.format(context.getString(TheApp.RM().get_string_text_payment_mts()), LitresAccount.getLitresUserIDReadable()) +
                "\n\n" + String.format(context.getString(TheApp.RM().get_string_text_payment_svyaznoy()), LitresAccount.getLitresUserIDReadable());
        MessageUserPrompt.showPrompt(context, TheApp.RM().get_drawable_litres_icon(), context.getString(TheApp.RM().get_string_txt_litres_refill_terminal()), msgtext,
                new int[0], null, null,
                null, null, null,
                TheApp.RM().get_string_txtOk(), null);
    }

    /**
     * Asks for the refill amount, then runs the card flow. The "remember card" checkbox is offered
     * only when isRebill is false, and its inverse becomes preventRebillingMode. The dot counter
     * is reset so a new attempt starts with no dots.
     */
    private static void onClickBankCard(final Context context, final boolean isRebill) {
        payment_check_count = 0;
        MessageUserPrompt.showPrompt(context, TheApp.RM().get_drawable_litres_icon(), context.getString(TheApp.RM().get_string_txt_litres_refill_card()), null,
                new int[]{TheApp.RM().get_string_txt_litres_refill_getsum()}, null, null,
                new MessageUserPrompt.InputFilterSetter[]{new MessageUserPrompt.IFSMoney()}, null,
                (isRebill ? null : context.getString(TheApp.RM().get_string_txt_litres_refill_card_remember())), TheApp.RM().get_string_txt_litres_refill_btnOK(),
                new MessageUserPrompt.OnUserAnswerListener() {

                    @Override
                    public void OnUserAnswer(boolean doAction, String[] texts, String btnName, boolean checkbox) {
                        if (!doAction) return;

                        // A fresh refiller holds this attempt's listener and param list. The
                        // callbacks below capture it, so sendCardPayment sees the params that
                        // catalitCreditCardInit stored.
                        final LitresRefiller refiller = new LitresRefiller(context);

                        float refill_val;
                        try {
                            // For example, "12.5" gives 12.5f, while "" or "abc" throws and shows
                            // the input-error message instead of paying.
                            refill_val = Float.parseFloat(texts[0]);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                            Message.ShowMessage(context, TheApp.RM().get_string_txt_litres_refill_card(), TheApp.RM().get_string_warningMsgInputError(), null);
                            return;
                        }

                        // The checkbox means "remember card", so its negation is the
                        // prevent-rebilling flag.
                        refiller.doCreditCardRefill(refill_val, isRebill, !checkbox, new OnCreditCardAnswerListener() {

                            @Override
                            public void onGetData(
                                    final String creditCardUrl,
                                    final String creditCardMethod,
                                    final String creditCardName,
                                    final String creditCardHomepage,
                                    final String orderId,
                                    String Amount, String Currency,
                                    final String[] credCardParamNames) {

                                // Builds three parallel arrays for the data prompt. Rows 0 to 2
                                // are the fixed order id, amount and currency, which have no
                                // filter and no hint. Row i + 3 is the i-th needed param, so two
                                // needed params give arrays of length 5.
                                int i = 0;
                                int[] request_data = new int[credCardParamNames.length + 3];
                                request_data[i++] = TheApp.RM().get_string_txt_litres_refill_card_getdata_orderid();
                                request_data[i++] = TheApp.RM().get_string_txt_litres_refill_card_getdata_amount();
                                request_data[i++] = TheApp.RM().get_string_txt_litres_refill_card_getdata_currency();

                                MessageUserPrompt.InputFilterSetter[] inputFilterSetters = new MessageUserPrompt.InputFilterSetter[credCardParamNames.length + 3];
                                inputFilterSetters[0] = null;
                                inputFilterSetters[1] = null;
                                inputFilterSetters[2] = null;

                                int[] hints = new int[credCardParamNames.length + 3];
                                hints[0] = -1;
                                hints[1] = -1;
                                hints[2] = -1;

                                for (i = 0; i < credCardParamNames.length; i++) {
                                    request_data[i + 3] = refiller.getStringId(credCardParamNames[i]);
                                    inputFilterSetters[i + 3] = refiller.getInputFilterSetterByParName(credCardParamNames[i]);
                                    hints[i + 3] = refiller.getHintByParName(credCardParamNames[i]);
                                }

                                // The rebilling notice is shown if the user ticked "remember" or
                                // the account can already rebill.
                                MessageUserPrompt.showPrompt(context, TheApp.RM().get_drawable_litres_icon(),
                                        context.getString(TheApp.RM().get_string_title_activity_litres_refill_card_getdata()) + " " + creditCardName,
                                        (checkbox || LitresAccount.isCanRebill() ? context.getString(TheApp.RM().get_string_txt_litres_refill_card_getdata_rebillmsg()) : null),
                                        request_data, new String[]{orderId, Amount, Currency},
                                        new boolean[]{false, false, false},
                                        inputFilterSetters,
                                        hints,
                                        null, TheApp.RM().get_string_txt_litres_refill_card_getdata_btnOK(),
                                        new MessageUserPrompt.OnUserAnswerListener() {

                                            @Override
                                            public void OnUserAnswer(boolean doAction, String[] credCardData, String btnName, boolean checkbox) {
                                                if (doAction) {
                                                    // The status text is posted before the request is
                                                    // sent.
                                                    BusProvider.post(new UpdateStatusProgressTextEvent(context.getString(TheApp.RM().get_string_txt_litres_refill_card_payment_processing())));
                                                    // Drops the three fixed rows, so index i here lines
                                                    // up with credCardParamNames[i]. credCardData must
                                                    // therefore hold exactly names + 3 entries.
                                                    String[] credCardParData = new String[credCardData.length - 3];
                                                    for (int i = 0; i < credCardParamNames.length; i++)
                                                        credCardParData[i] = credCardData[i + 3];
                                                    refiller.sendCardPayment(creditCardUrl, creditCardMethod, orderId, credCardParamNames, credCardParData);
                                                }
                                            }
                                        }
                                );
                            }

                            @Override
                            public void onStateProcessing(PaymentState mState, String Amount, String mErrorMsg) {
                                // Each state updates the status text through the event bus; only
                                // PAYMENT_FAIL with a message also opens a dialog.
                                switch (mState) {
                                    case PAYMENT_FAIL: {
                                        BusProvider.post(new UpdateStatusProgressTextEvent(context.getString(TheApp.RM().get_string_txt_litres_refill_card_payment_fail())));
                                        if (mErrorMsg != null)
                                            Message.ShowMessage(context, context.getString(TheApp.RM().get_string_txt_litres_refill_card()), mErrorMsg, null);
                                        break;
                                    }
                                    case PAYMENT_PROCESSING: {
                                        // The dot count comes from the static counter: it shows 0,
                                        // 1, ..., 10 dots, and after the count-10 update it goes
                                        // to 11 and resets to 0.
                                        String process_str = "";
                                        for (int i = 0; i < payment_check_count; i++) process_str += ".";
                                        BusProvider.post(new UpdateStatusProgressTextEvent(context.getString(TheApp.RM().get_string_txt_litres_refill_card_payment_processing()) + process_str));
                                        payment_check_count++;
                                        if (payment_check_count > 10) payment_check_count = 0;
                                        break;
                                    }
                                    case PAYMENT_SUCCESS: {
                                        BusProvider.post(new UpdateStatusProgressTextEvent(context.getString(TheApp.RM().get_string_txt_litres_refill_card_payment_ok())));
                                        // Passing null asks the settings view to refresh the
                                        // account balance after a confirmed payment.
                                        SettingsView.updateAccountMoney(null);
                                        break;
                                    }
                                }
                            }
                        });
                    }
                });
    }

    /**
     * Asks for a phone number (texts[0], sent unparsed) and a sum (texts[1], parsed as float). A
     * parse failure shows the input-error message and stops.
     */
    private static void onClickMobile(final Context context) {
        MessageUserPrompt.showPrompt(context, TheApp.RM().get_drawable_litres_icon(), context.getString(TheApp.RM().get_string_txt_litres_refill_mobile()),
                context.getString(TheApp.RM().get_string_txt_litres_refill_mobile_desc()),
                new int[]{TheApp.RM().get_string_txt_litres_refill_getnum(), TheApp.RM().get_string_txt_litres_refill_getsum()},
                null, null, new MessageUserPrompt.InputFilterSetter[]{new MessageUserPrompt.IFSMobilePhone(), new MessageUserPrompt.IFSMoney()},
                null, null, TheApp.RM().get_string_txt_litres_refill_btnOK(),
                new MessageUserPrompt.OnUserAnswerListener() {

                    @Override
                    public void OnUserAnswer(boolean doAction, String[] texts, String btnName, boolean checkbox) {
                        if (!doAction) return;
                        final LitresRefiller refiller = new LitresRefiller(context);
                        String mobilePhoneNumber = texts[0];
                        float sum;
                        Log_debug.d(LOG_TAG, "onClickMobile answer[1]=" + texts[1]);
                        try {
                            sum = Float.parseFloat(texts[1]);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                            Message.ShowMessage(context, TheApp.RM().get_string_txt_litres_refill_mobile(), TheApp.RM().get_string_warningMsgInputError(), null);
                            return;
                        }
                        refiller.doMobileCommerceRefill(mobilePhoneNumber, sum);
                    }
                });
    }

    /**
     * Parses the card gateway's reply as "&"-separated fragments, searching each one for known key
     * prefixes by substring. Because matching is not exact, "ResultCode=5" sets Code to "5", and
     * "ErrorCode=0" sets errorCode to "0".
     */
    private class CardPaymentAnswerParser {

        private static final String DELIMETER = "&";
        private static final String BEGIN_Result = "Result=";
        private static final String BEGIN_Code = "Code=";
        private static final String BEGIN_Status = "Status=";
        // matches both "errorCode=" and "ErrorCode="
        private static final String BEGIN_errorCode = "rrorCode=";
        /**
         * Being a substring search, this also matches any fragment whose key ends in "Message=".
         */
        private static final String BEGIN_ErrorMsg = "Message=";
        public String mErrorMsg;
        private String Result;
        private String Code;
        private String Status;
        private String errorCode;

        /**
         * Success needs Result=Ok (any case) or Code=200, a Status other than Declined, an
         * errorCode that is absent or "0", and no message at all. For example,
         * "Code=200&Status=Approved" is OK, while "Result=Ok&Status=Declined" or
         * "Result=Ok&Message=x" is not.
         */
        public boolean isOK() {
            // either Result=Ok or Code=200 is accepted as success
            if (Result == null || !Result.equalsIgnoreCase("Ok")) {
                if (Code == null || !Code.equals("200")) return false;
            }
            if (Status != null) {
                if (Status.equalsIgnoreCase("Declined")) return false;
            }
            if (errorCode != null) {
                if (!errorCode.equals("0")) return false;
            }

            return mErrorMsg == null;
        }


        /**
         * Returns the text after the first occurrence of sh anywhere in s, or def when absent.
         * Passing the current field as def keeps earlier values, so a later fragment with the same
         * key overrides them.
         */
        private String Check(String s, String sh, String def) {
            int i = s.indexOf(sh);
            return (i != -1 ? s.substring(i + sh.length()) : def);
        }

        /**
         * Every fragment is tested against all five keys, so one fragment can set several fields
         * when it contains more than one key substring.
         */
        public CardPaymentAnswerParser(String answer) {
            String[] spl = answer.split(DELIMETER);
            for (int i = 0; i < spl.length; i++) {
                Log_debug.d("CardPaymentAnswerParser", "splitted[" + i + "]=" + spl[i]);
                Result = Check(spl[i], BEGIN_Result, Result);
                Code = Check(spl[i], BEGIN_Code, Code);
                Status = Check(spl[i], BEGIN_Status, Status);
                errorCode = Check(spl[i], BEGIN_errorCode, errorCode);
                mErrorMsg = Check(spl[i], BEGIN_ErrorMsg, mErrorMsg);
                Log_debug.d("CardPaymentAnswerParser", "after Checks " + toString());
            }
        }

        /**
         * Used only in debug logging, to show the parsed fields.
         */
        @Override
        public String toString() {
            return "Result=" + Result + " Code=" + Code + " Status=" + Status + " errorCode=" + errorCode + " mErrorMsg=" + mErrorMsg;
        }
    }
}
