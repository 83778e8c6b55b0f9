// Stand-in for the AdMob SDK's InitializationStatus (not the real SDK): the code reads nothing from it.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
