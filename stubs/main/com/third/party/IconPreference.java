/*
 * Stand-in for a third-party preference that no registry here serves (see README): a preference that
 * shows its icon beside its title, which the framework's Preference does.
 */
package com.third.party;

import android.content.Context;
import android.preference.Preference;

public class IconPreference extends Preference {
	public IconPreference(Context context) {
		super(context);
	}
}
