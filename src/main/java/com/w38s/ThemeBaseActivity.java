package com.w38s;

import o.a_2;

/**
 * Declares no members; it only fixes the superclass for its subclasses.
 */
abstract class ThemeBaseActivity extends a_2{
}
