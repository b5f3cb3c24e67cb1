/*
 * Declares an empty abstract class with no fields, methods or constructors.
 */
package com.prirovio.alquran;

public abstract class PlaceholderBaseThree { }
