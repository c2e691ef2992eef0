/*
 * Declares an empty manager class with no fields or methods.
 */
package com.cynerix.goup.manager;

public class NCDeviceManager {
}
