/*
 * Abstract activity base that adds list item click handling to its parent activity class, so each
 * concrete subclass must supply onItemClick.
 */
package com.privinor.ostnaruto;

import android.widget.AdapterView;

public abstract class ActionBarListActivity extends AndromoActivity implements AdapterView.OnItemClickListener
{
}
