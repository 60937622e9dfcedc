/*
 * Declares an abstract, package-private BaseActivity subtype with no members of its own.
 */
package com.w38s;

abstract class ThemeBaseActivity extends BaseActivity {
}
