// Stand-in (stubs/): the empty image cache type that ImageManager names; the ad service's image code is not rebuilt.
package com.google.android.gms.b;

public class qd {
}
