/*
 * A preferences fragment whose preference setup is empty and final, so neither it nor any subclass
 * adds preferences through onCreatePreferences.
 */
package com.privinor.ostnaruto;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat
{
    // don't let this get overridden
    @Override
    public final void onCreatePreferences (Bundle savedInstanceState, String rootKey)
    {
    }
}
