package com.telderen.mp3.pojo;

import com.telderen.mp3.enums.Currency;

/**
 * class Price
 * 
 * The amount and currency of an item.
 */
public class Price {

	private String     amount;
	private Currency   currency;
	
	/**
	 * constructs a Price.
	 */
	public Price () {
		
		this (Currency.USD, "0.00");
	}
	
	/**
	 * constructs a Price.
	 * 
	 * @param  currency  the currency containing the price.
	 * @param  amount    the price's amount.
	 */
	public Price (Currency currency, String amount) {
		
		setCurrency (currency);
		setAmount (amount);
	}
	
	/**
	 * gets the currency containing the price.
	 * 
	 * @return  the currency containing the price.
	 */
	public Currency getCurrency () {

		return currency;
	}
	
	/**
	 * sets the value of the currency containing the price.
	 * 
	 * @param   currency  the currency containing the price.
	 */
	public void setCurrency (Currency currency) {
		
		this.currency = currency;
	}

	/**
	 * gets the price's amount.
	 * 
	 * @return  the price's amount.
	 */
	public String getAmount () {
		
		return amount;
	}
	
	/**
	 * sets the value of the price's amount.
	 * 
	 * @param   amount  the price's amount.
	 */
	public void setAmount (String amount) {
		
		// matches() must fit the whole string, so only runs of digits, optionally followed by a
		// decimal point and more digits, pass, and the empty string passes too. A null amount
		// throws NullPointerException here, not
		// IllegalArgumentException.
		if (!amount.matches("^\\d+(\\.\\d+)?|^\\d*")) {
			
			throw new IllegalArgumentException (amount + " is not valid amount.");
		}
		
		this.amount = amount;
	}
	
	/**
	 * gets a string representation of the price.
	 *
	 * @return  a string representation of the price.
	 */
	public String toString () {
		
		// Nothing separates currency and amount. A null currency, which the setter accepts, throws
		// here.
		return currency.toString() + amount;
	}
}
