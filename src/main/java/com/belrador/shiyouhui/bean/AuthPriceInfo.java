/*
 * Holds a state string plus boxed rate and cash numbers, each possibly null.
 */
package com.belrador.shiyouhui.bean;

public class AuthPriceInfo {

	public String state;
	public Double rate_two;
	public Double rate_three;
	public Integer net_cash;
	public Integer more_than_100;
}
