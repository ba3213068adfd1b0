// Stand-in for the ad service's controller of a screen's ads, which is not rebuilt here. The
// screen only holds a reference to it.
package com.dranelix.LaguAndmeshMP3Offline;

final class AdController
{
}
