/*
 * Holds integer resource ids as public static, non-final fields, and callers pass them to calls
 * such as getString(ResourceIds.imageUriKey). The first block holds fixed literal ids, and the
 * second copies ids from R.string when the class initialises. Because no field is final, none is a
 * compile-time constant: they cannot be used as switch case labels, and any code can reassign one
 * for every later reader.
 */
package app.image;

// Resource ids, named after their numeric value where no use shows their purpose.
public abstract class ResourceIds {
    /**
     * These literals are not tied to R and keep their values whatever ids the resource build
     * assigns; the fields assigned from R.string further down take their values from R.
     */
    public static int resourceId7f0f0080 = 2131689600;
    public static int resourceId7f0f001b = 2131689499;
    public static int resourceId7f0f00ef = 2131689711;
    public static int resourceId7f0f010d = 2131689741;
    public static int resourceId7f0f0081 = 2131689601;
    public static int resourceId7f0f001c = 2131689500;
    public static int resourceId7f0f00f0 = 2131689712;
    public static int resourceId7f0f010f = 2131689743;
    public static int resourceId7f0f0082 = 2131689602;
    public static int resourceId7f0f001d = 2131689501;
    public static int resourceId7f0f00f1 = 2131689713;
    public static int resourceId7f0f0110 = 2131689744;
    public static int resourceId7f0f0083 = 2131689603;
    public static int resourceId7f0f001e = 2131689502;
    public static int resourceId7f0f00f3 = 2131689715;
    public static int resourceId7f0f0111 = 2131689745;
    public static int resourceId7f0f008b = 2131689611;
    public static int resourceId7f0f001f = 2131689503;
    public static int resourceId7f0f00f4 = 2131689716;
    public static int resourceId7f0f011d = 2131689757;
    public static int resourceId7f0f008c = 2131689612;
    public static int resourceId7f0f0020 = 2131689504;
    public static int resourceId7f0f00f5 = 2131689717;
    public static int resourceId7f0f0095 = 2131689621;
    public static int resourceId7f0f0023 = 2131689507;
    public static int resourceId7f0f00f6 = 2131689718;
    public static int resourceId7f0f0096 = 2131689622;
    public static int resourceId7f0f0025 = 2131689509;
    public static int resourceId7f0f00f7 = 2131689719;
    public static int resourceId7f0f0097 = 2131689623;
    public static int resourceId7f0f0028 = 2131689512;
    public static int resourceId7f0f00f8 = 2131689720;
    public static int resourceId7f0f0098 = 2131689624;
    public static int resourceId7f0f0029 = 2131689513;
    public static int resourceId7f0f00f9 = 2131689721;
    public static int resourceId7f0f00a1 = 2131689633;
    public static int resourceId7f0f002a = 2131689514;
    public static int resourceId7f0f00fa = 2131689722;
    public static int resourceId7f0f00a3 = 2131689635;
    public static int resourceId7f0f002b = 2131689515;
    public static int resourceId7f0f00fb = 2131689723;
    public static int resourceId7f0f00a4 = 2131689636;
    public static int resourceId7f0f002c = 2131689516;
    public static int resourceId7f0f00fc = 2131689724;
    public static int resourceId7f0f00a5 = 2131689637;
    public static int resourceId7f0f002d = 2131689517;
    public static int resourceId7f0f00fd = 2131689725;
    public static int resourceId7f0f00af = 2131689647;
    public static int resourceId7f0f002f = 2131689519;
    public static int resourceId7f0f00fe = 2131689726;
    public static int resourceId7f0f00b9 = 2131689657;
    public static int resourceId7f0f0044 = 2131689540;
    public static int resourceId7f0f0100 = 2131689728;
    public static int resourceId7f0f00c6 = 2131689670;
    public static int resourceId7f0f0045 = 2131689541;
    public static int resourceId7f0f0101 = 2131689729;
    public static int resourceId7f0f00d5 = 2131689685;
    public static int resourceId7f0f0046 = 2131689542;
    // Preference key under which the shared image uri is stored.
    public static int imageUriKey = 2131689730;
    public static int resourceId7f0f00d7 = 2131689687;
    public static int resourceId7f0f0047 = 2131689543;
    public static int resourceId7f0f0104 = 2131689732;
    public static int resourceId7f0f00d8 = 2131689688;
    public static int resourceId7f0f004f = 2131689551;
    public static int resourceId7f0f0105 = 2131689733;
    public static int resourceId7f0f00d9 = 2131689689;
    public static int resourceId7f0f0050 = 2131689552;
    public static int resourceId7f0f0106 = 2131689734;
    public static int resourceId7f0f00e2 = 2131689698;
    public static int resourceId7f0f0079 = 2131689593;
    public static int resourceId7f0f0107 = 2131689735;
    public static int resourceId7f0f00e7 = 2131689703;
    public static int resourceId7f0f007a = 2131689594;
    public static int resourceId7f0f0108 = 2131689736;
    public static int resourceId7f0f00ea = 2131689706;
    public static int resourceId7f0f007b = 2131689595;
    public static int resourceId7f0f010a = 2131689738;
    public static int resourceId7f0f00ec = 2131689708;
    public static int resourceId7f0f007c = 2131689596;
    public static int resourceId7f0f010b = 2131689739;
    public static int resourceId7f0f00ee = 2131689710;
    public static int resourceId7f0f007d = 2131689597;
    public static int resourceId7f0f010c = 2131689740;

    // Strings and preference keys read by name.
    public static int adDetailBannerId = R.string.adDetailBannerId;
    public static int adInfoBannerId = R.string.adInfoBannerId;
    public static int adTopBannerId = R.string.adTopBannerId;
    public static int ad_save_banner_id = R.string.ad_save_banner_id;
    public static int adsEnabledKey = R.string.adsEnabledKey;
    /**
     * appName and app_name both hold R.string.app_name. They are separate fields, so reassigning
     * one leaves the other unchanged.
     */
    public static int appName = R.string.app_name;
    public static int app_name = R.string.app_name;
    /**
     * bucketIdKey, bucketNameKey, fromGridKey and positionKey point at set_last_ resources, so
     * each field name differs from its resource name.
     */
    public static int bucketIdKey = R.string.set_last_BucketId;
    public static int bucketNameKey = R.string.set_last_BucketName;
    public static int cancelLabel = R.string.cancelLabel;
    public static int closeLabel = R.string.closeLabel;
    public static int fromGridKey = R.string.set_last_Grid_set;
    public static int gdprResultMessage = R.string.gdprResultMessage;
    public static int keyAdAllowed = R.string.keyAdAllowed;
    public static int keyAdLimit = R.string.keyAdLimit;
    public static int keyAvailableHeight = R.string.keyAvailableHeight;
    public static int keyConsentStatus = R.string.keyConsentStatus;
    public static int keyContentHeight = R.string.keyContentHeight;
    public static int keyContentWidth = R.string.keyContentWidth;
    public static int keyLastShownTime = R.string.keyLastShownTime;
    /**
     * Holds the same resource as pref_key_launch_count below, so a preference written under either
     * field reaches the same entry.
     */
    public static int keyLaunchCount = R.string.pref_key_launch_count;
    public static int keyMaxDimension = R.string.keyMaxDimension;
    public static int keyOlderShownTime = R.string.keyOlderShownTime;
    public static int keyPreviousShownTime = R.string.keyPreviousShownTime;
    public static int keyRegionType = R.string.keyRegionType;
    public static int keyScale = R.string.keyScale;
    public static int keyScreenHeight = R.string.keyScreenHeight;
    /**
     * Unlike keyScreenHeight, this field maps to the pref_key_screen_width resource rather than a
     * resource of its own name.
     */
    public static int keyScreenWidth = R.string.pref_key_screen_width;
    public static int keySetupDone = R.string.keySetupDone;
    public static int keyShortPackageName = R.string.keyShortPackageName;
    public static int keyStoredCount = R.string.keyStoredCount;
    public static int linkUrl = R.string.linkUrl;
    public static int modeDefaultLabel = R.string.modeDefaultLabel;
    public static int modeDialogTitle = R.string.modeDialogTitle;
    public static int modeOneLabel = R.string.modeOneLabel;
    public static int modeTwoLabel = R.string.modeTwoLabel;
    public static int okLabel = R.string.okLabel;
    public static int originalColorsAppliedMessage = R.string.originalColorsAppliedMessage;
    public static int originalColorsConfirmMessage = R.string.originalColorsConfirmMessage;
    public static int photoErrorMessage = R.string.photoErrorMessage;
    public static int positionKey = R.string.set_last_ImageId;
    public static int prefCropHeight = R.string.prefCropHeight;
    public static int prefCropLeft = R.string.prefCropLeft;
    public static int prefCropTop = R.string.prefCropTop;
    public static int prefCropWidth = R.string.prefCropWidth;
    public static int prefImageHeight = R.string.prefImageHeight;
    public static int prefImageRotation = R.string.prefImageRotation;
    public static int prefImageWidth = R.string.prefImageWidth;
    public static int pref_key_launch_count = R.string.pref_key_launch_count;
    /**
     * The field name says shown, but it holds the pref_key_rating_enabled resource.
     */
    public static int pref_key_rating_shown = R.string.pref_key_rating_enabled;
    public static int privacyPolicyUrlJa = R.string.privacyPolicyUrlJa;
    public static int privacyPolicyUrlOther = R.string.privacyPolicyUrlOther;
    public static int rating_dialog_later = R.string.rating_dialog_later;
    public static int rating_dialog_message = R.string.rating_dialog_message;
    public static int rating_dialog_never = R.string.rating_dialog_never;
    public static int rating_dialog_rate = R.string.rating_dialog_rate;
    public static int rating_dialog_title = R.string.rating_dialog_title;
    /**
     * Same resource as share_failed_message below; both names return the same string.
     */
    public static int shareFailedMessage = R.string.share_failed_message;
    public static int share_chooser_title = R.string.share_chooser_title;
    public static int share_failed_message = R.string.share_failed_message;
    /**
     * Holds R.string.adsEnabledKey, the same id as adsEnabledKey, so toggling this setting reads
     * and writes the same preference.
     */
    public static int toggleSettingKey = R.string.adsEnabledKey;
}
