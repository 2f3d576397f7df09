package com.cylaro.Entity;

/**
 * A kettle on the network: its name, its address and its state.
 */
public class Appliance {
	public String name;
	public String address;
	public String state;

	public Appliance(String name, String address, String state) {
		this.name = name;
		this.address = address;
		this.state = state;
	}
}
