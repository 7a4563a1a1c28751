// Stand-in (stubs/): the empty callback type that ImageManager names; the ad service's image code is not rebuilt.
package com.google.android.gms.common.images;

class b {
}
