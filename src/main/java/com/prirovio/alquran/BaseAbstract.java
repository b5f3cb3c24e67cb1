/*
 * Empty abstract base type with no members or behaviour.
 */
package com.prirovio.alquran;

public abstract class BaseAbstract {
}
