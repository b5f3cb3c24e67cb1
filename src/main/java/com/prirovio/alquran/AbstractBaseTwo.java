/*
 * Another empty abstract base class; it declares no fields or methods.
 */
package com.prirovio.alquran;

public abstract class AbstractBaseTwo {

}
