package app.core;

import support.DebugStrings;

public abstract class Transformer {

  @Override
  public String toString() {
    // Subclasses inherit this identity-style text unless they override toString themselves.
    return DebugStrings.classSimpleName(this) + "@" + DebugStrings.hexAddress(this);
  }

  public abstract Object transform(Object o);
}
