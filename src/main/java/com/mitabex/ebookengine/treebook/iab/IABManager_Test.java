/*
 * Store-free IABManager: setupIAB gives every SKU from getAllSkus() a made-up price and reports
 * onUpdate at once, buy marks the SKU bought and reports success, and activity results are never
 * consumed.
 */
package com.mitabex.ebookengine.treebook.iab;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

public class IABManager_Test extends IABManager {
	protected IABManager_Test() {
	}

	protected IABManager_Test(AnswerListener iabProcessHandler) {
		super(iabProcessHandler);
	}
	
	@Override
	protected void setupIAB(final Context context, final ArrayList<String> allSkus) {
		String[] allSkusa = getAllSkus();
		for (int i = 0; i < allSkusa.length; i++) {
			// The price is the SKU text plus " руб", so SKU "x" shows "x руб"; the allSkus
			// argument is not read.
			setPrice(allSkusa[i], allSkusa[i] + " руб");
		}
		if (mOnFinish != null) mOnFinish.onUpdate(IABManager_Test.this);
	}

	@Override
	public void restorePurchase(ArrayList<String> allSkus) {
    }
	
    public void buy(final Context context, final String sku) {
		setBoughtNode(sku);
		if (mOnFinish != null) mOnFinish.onPurchase(IABManager_Test.this, sku, true);
    }

	@Override
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}
}
