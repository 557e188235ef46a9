// Stand-in for the support library's PreferenceFragmentCompat: a framework PreferenceFragment
// whose hook onCreatePreferences runs in onCreate.
package android.support.v7.preference;

import android.os.Bundle;

public abstract class PreferenceFragmentCompat extends android.preference.PreferenceFragment
{
	public abstract void onCreatePreferences (Bundle savedInstanceState, String rootKey);

	@Override
	public void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		onCreatePreferences(savedInstanceState, null);
	}
}
