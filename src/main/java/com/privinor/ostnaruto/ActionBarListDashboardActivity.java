/*
 * Abstract base on top of DashboardActivity whose concrete subclasses must supply onItemClick for
 * list item clicks.
 */
package com.privinor.ostnaruto;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity extends DashboardActivity implements AdapterView.OnItemClickListener
{
}
