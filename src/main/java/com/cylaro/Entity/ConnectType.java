/*
 * Enumerates two connection kinds: DirectType and HomeType.
 */
package com.cylaro.Entity;

public enum ConnectType {
	DirectType, 
	HomeType
}
