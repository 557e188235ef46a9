// Stand-in for the support library's ActionBar: wraps the framework ActionBar. The About
// screen also calls a() and b(), whose meaning its calls don't show; they do nothing.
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

	public void setTitle (CharSequence title)
	{
		actionBar.setTitle(title);
	}

	public void setDisplayShowHomeEnabled (boolean showHome)
	{
		actionBar.setDisplayShowHomeEnabled(showHome);
	}

	public void setDisplayHomeAsUpEnabled (boolean homeAsUp)
	{
		actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
	}

	public void setDisplayUseLogoEnabled (boolean useLogo)
	{
		actionBar.setDisplayUseLogoEnabled(useLogo);
	}
}
