/*
 * Holds one monitoring channel's label, channel number, CT size, real power and apparent power.
 * The string constructor parses each number separately and stores -1 for any that fails, including
 * null input, so one bad field does not lose the others.
 */
package com.meltelio.intellihome.sitesage;

public class Circuit {

	private int channel;
	private String label;
	private int ct_size;
	private int real_power;
	private int va; // apparent power

	public Circuit (String label, int channel, int ct_size, int real_power, int va) {

		this.label = label;
		this.channel = channel;
		this.ct_size = ct_size;
		this.real_power = real_power;
		this.va = va;
	}

	public Circuit (String label, String channel, String ct_size, String real_power, String va) {

		this.label = label;

		// convert the channel number
		try {
			this.channel = convertChannel(channel);
		} catch ( Exception ex ) {
			this.channel = -1;
		}
		try {
			this.ct_size = Integer.parseInt(ct_size);
		} catch (Exception ex) {
			this.ct_size = -1;
		}
		try {
			this.real_power = Integer.parseInt(real_power);
		} catch ( Exception ex ) {
			this.real_power = -1;
		}
		try {
			this.va = Integer.parseInt(va);
		} catch ( Exception ex ) {
			this.va = -1;
		}
	}

	/**
	 * Letter-prefixed names add a fixed base per letter: "A1" gives 15, "B3" gives 27, "C10" gives
	 * 44. Anything else must be a plain integer, and a non-numeric remainder or empty string
	 * throws NumberFormatException.
	 */
	private int convertChannel(String channel) {
		int real_channel_num;
		if ( channel.startsWith("A")) {
			real_channel_num = 14 + Integer.parseInt(channel.substring(1));
		} else if (channel.startsWith("B")) {
			real_channel_num = 24 + Integer.parseInt(channel.substring(1));
		} else if (channel.startsWith("C")) {
			real_channel_num = 34 + Integer.parseInt(channel.substring(1));
		} else {
			real_channel_num = Integer.parseInt(channel);
		}
		return real_channel_num;
	}

	public int getChannel() {
		return channel;
	}
	/**
	 * Unlike the constructor, this passes a parse failure to the caller instead of storing -1.
	 */
	public void setChannel(String channel) {
		//@TODO validate?
		this.channel = convertChannel(channel);
	}
	public void setChannel(int channel) {
		//@TODO validate?
		this.channel = channel;
	}
	public String getLabel() {
		return label;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	public int getCt_size() {
		return ct_size;
	}
	public void setCt_size(int ct_size) {
		this.ct_size = ct_size;
	}
	public int getReal_power() {
		return real_power;
	}
	public void setReal_power(int real_power) {
		this.real_power = real_power;
	}
	public int getVa() {
		return va;
	}
	public void setVa(int va) {
		this.va = va;
	}

}
