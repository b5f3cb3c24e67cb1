/*
 * Boolean modifier queries for a function declaration; isSuspend redeclares an inherited method.
 */
package app.reflect;

import app.core.Declaration;

public interface FunctionModifiers extends Annotated, Declaration {
   boolean isOperator();

   boolean isInfix();

   boolean isInline();

   boolean isExternal();

   @Override
   boolean isSuspend();
}
