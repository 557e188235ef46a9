// Stand-in for the support library's LinearLayoutManager: positions of the RecyclerView
// (ListView) it is attached to.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager
{
	RecyclerView list;

	public LinearLayoutManager (Context context)
	{
	}

	public int findFirstCompletelyVisibleItemPosition()
	{
		if (list != null)
		{
			for (int i = 0; i < list.getChildCount(); i++)
			{
				View child = list.getChildAt(i);
				if ((child.getTop() >= list.getPaddingTop()) && (child.getBottom() <= list.getHeight() - list.getPaddingBottom()))
					return list.getFirstVisiblePosition() + i;
			}
		}
		return RecyclerView.NO_POSITION;
	}

	public void scrollToPosition (int position)
	{
		if (list != null)
			list.setSelection(position);
	}
}
