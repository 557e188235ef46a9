// Stand-in for the support library's ActionBar: wraps the framework ActionBar under the
// obfuscated member names the app calls.
package android.support.v7.app;

public class ActionBar
{
	private final android.app.ActionBar actionBar;

	ActionBar (android.app.ActionBar actionBar)
	{
		this.actionBar = actionBar;
	}

	public void a()
	{
	}

	public void b()
	{
	}

	public void a (CharSequence title)
	{
		actionBar.setTitle(title);
	}

	public void a (boolean showHome)
	{
		actionBar.setDisplayShowHomeEnabled(showHome);
	}

	public void b (boolean homeAsUp)
	{
		actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
	}

	public void c (boolean useLogo)
	{
		actionBar.setDisplayUseLogoEnabled(useLogo);
	}
}
