/*
 * Empty interface with no methods.
 */
package com.event;

public interface IClick {
}
