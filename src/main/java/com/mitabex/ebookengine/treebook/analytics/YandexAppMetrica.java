/*
 * Defines the analytics event names and static reporting calls. Of these, only event(Event,
 * JSONObject) has an effect: it writes one error-level log line. init and every other method
 * return without doing anything.
 */
package com.mitabex.ebookengine.treebook.analytics;

import android.util.Log;

import com.mitabex.ebookengine.treebook.iab.IABManager;

import org.json.JSONObject;

public class YandexAppMetrica
{
	private static final int DEVICE_EVENT_TYPE = 1;


	public enum Event
	{
		open_reader,


		goto_next_chapter,
		goto_verdict,
		share_verdict,
		share_book,

		buy_chapter,
		buy_allbook,
		buy_chapter_fail,
		buy_allbook_fail,

		buy_inapp_book,
		buy_litres_book,
	}

	static public void init ()
	{
		reportDeviceType ();
	}



	static public void event (Event about)
	{
	}
	static public void event (Event about, JSONObject json)
	{
		// The event is written by its constant name, such as buy_chapter, followed by the JSON
		// text. A null json throws NullPointerException here.
		Log.e ("YandexAppMetrica", "YandexAppMetrica_event " + about.name () + " json=" + json.toString ());
	}

	static public void exception (String error, Throwable e)
	{
	}


	static public void eventBuy (boolean fail, IABManager iab_manager, String sku)
	{
	}

	static public void eventInAppBuy (String type, String price )
	{
	}
	static public void eventLitresBuy (String price)
	{
	}

	static private void reportDeviceType ()
	{
	}
}
