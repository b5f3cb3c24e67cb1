// Stand-in for Google's User Messaging Platform (UMP) consent SDK: the error a consent form
// reports; no form is ever required here.
package com.google.android.ump;

public class FormError {
}
