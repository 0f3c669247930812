package kr.co.callalin.toy.api.request;

import com.callalin.core.requestpostman.constants.NXToyServerURL;

/**
 * The SDK's server calls; a result's requestTag holds the code of the call it answers.
 */
public enum NXToyRequestType {
    GetNPSN(101),
    GetNpsnWithEmail(102),
    LoginWithEmail(103),
    CheckEmailAccountRegistered(104),
    EmailAccountSignUp(105),
    EmailAccountResetPassword(106),
    GetEmailUserInfo(107),
    GetPolicy(201),
    ValidatePolicy(204),
    OnPush(202),
    OffPush(203),
    WebShop(301),
    DataBackup(401),
    DataRestore(402),
    ValidateMGToken(403),
    GetBannerList(501),
    GetPlate(601),
    GetTermsList(602),
    GetGameInfo(603);

    private final int code;

    NXToyRequestType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public static String getPageServerURL() {
        return NXToyServerURL.getPageServerURL();
    }

    public static String getWebShopPageServerURL() {
        return NXToyServerURL.getWebshopServerURL();
    }

    /**
     * The login call of a login type; 4 is the e-mail login, the only one this SDK sends.
     */
    public static NXToyRequestType getTypeFromLoginType(int loginType) {
        switch (loginType) {
            case 4:
                return LoginWithEmail;
            default:
                throw new IllegalArgumentException("Unsupported login type : " + loginType);
        }
    }
}
