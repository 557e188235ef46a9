// Stand-in for the push-notification service's Application base: a plain Application that
// registers nothing.
package com.privinor.ostnaruto;

import android.app.Application;

public class AirBopApplication extends Application
{
}
