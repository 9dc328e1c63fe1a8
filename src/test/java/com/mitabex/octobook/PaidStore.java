// Test-side stand-in for the Amazon store answering paid: registered only by the @Config of the one
// test that pays, never in robolectric.properties; everywhere else the store stand-in answers unpaid.
package com.mitabex.octobook;

import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Every purchase succeeds with an owned (entitled) receipt for the asked SKU; the rest is the unpaid stand-in. */
@Implements(PurchasingService.class)
public class PaidStore {
    @Implementation
    protected static String purchase(String sku) {
        PurchasingListener listener = ReflectionHelpers.getStaticField(PurchasingService.class, "sListener");
        Receipt receipt = ReflectionHelpers.callConstructor(Receipt.class, ClassParameter.from(String.class, "receipt-" + sku),
                ClassParameter.from(String.class, sku), ClassParameter.from(ProductType.class, ProductType.ENTITLED));
        PurchaseResponse response = new PurchaseResponse("purchase-" + sku, PurchaseResponse.RequestStatus.SUCCESSFUL,
                new UserData("user", "market"), receipt);
        new Handler(Looper.getMainLooper()).post(() -> listener.onPurchaseResponse(response));
        return response.getRequestId();
    }
}
