package com.me.xapp.gui;

import android.app.Activity;

/** A plain titled screen (its title is in the manifest); its content is outside this code. */
public class ContactActivity extends Activity {
}
