// Stand-in for the support library's PreferenceFragmentCompat: a framework PreferenceFragment
// whose obfuscated hook a() (create the preferences) runs in onCreate.
package android.support.v7.preference;

import android.os.Bundle;

public abstract class PreferenceFragmentCompat extends android.preference.PreferenceFragment
{
	public abstract void a();

	@Override
	public void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		a();
	}
}
