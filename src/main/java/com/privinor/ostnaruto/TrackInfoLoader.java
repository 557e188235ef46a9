package com.privinor.ostnaruto;

import android.os.AsyncTask;

/**
 * Common type of the tasks that read a track's information in the background.
 */
abstract class TrackInfoLoader<Params, Result> extends AsyncTask<Params, Void, Result>
{
}
