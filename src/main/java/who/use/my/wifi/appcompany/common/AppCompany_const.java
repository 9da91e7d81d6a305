package who.use.my.wifi.appcompany.common;

public class AppCompany_const {

    // The banner is shown only while AdMob is active.
    public static boolean isActive_adMob = true;

    public static String BANNER_AD_PUB_ID = "ca-app-pub-0000000000000000/0000000000";
}
