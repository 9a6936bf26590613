// Stand-in for the AirBop push-messaging SDK's application base class: a plain Application, no push registration.
package com.cymelia.gsdcysdvcytccft;

import android.app.Application;

public class AirBopApplication extends Application {
}
