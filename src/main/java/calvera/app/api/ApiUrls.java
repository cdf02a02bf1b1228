/*
 * Keeps every API endpoint as a static string made by appending a path to one base address.
 */
package calvera.app.api;

/**
 * Addresses of the API server, all built on one base address (the setting "calvera.api.url").
 */
public class ApiUrls {
    public static String requestSmsUrl, registerUrl, offersUrl, updateTaskUrl, claimReviewUrl, validateOfferUrl,
            rechargeUrl, walletUrl, historyUrl, faqUrl, aboutUsUrl, termsConditionsUrl, referralProfileUrl,
            checkUpdateUrl, syncAppsUrl, firebaseRegisterUrl;

    static {
        // Runs once, when the class loads. The system property, if set, replaces the local
        // default.
        setBaseUrl(System.getProperty("calvera.api.url", "http://127.0.0.1:8080/"));
    }

    public static void setBaseUrl(String url) {
        requestSmsUrl = url + "request_sms";
        registerUrl = url + "register";
        offersUrl = url + "offers";
        updateTaskUrl = url + "update_task";
        claimReviewUrl = url + "claim_review";
        // Stored with the literal text _OFFER_ID_ in the path.
        validateOfferUrl = url + "validate_offer/_OFFER_ID_";
        rechargeUrl = url + "recharge";
        walletUrl = url + "wallet";
        historyUrl = url + "history";
        faqUrl = url + "faq";
        aboutUsUrl = url + "about_us";
        termsConditionsUrl = url + "terms_conditions";
        referralProfileUrl = url + "referral_profile";
        checkUpdateUrl = url + "check_update";
        syncAppsUrl = url + "sync_apps";
        firebaseRegisterUrl = url + "firebase_register";
    }
}
