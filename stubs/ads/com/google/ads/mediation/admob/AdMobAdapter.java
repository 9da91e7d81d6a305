// Stand-in for the AdMob SDK, which no registry here serves: the class that names the AdMob
// network for AdRequest.Builder.addNetworkExtrasBundle.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
