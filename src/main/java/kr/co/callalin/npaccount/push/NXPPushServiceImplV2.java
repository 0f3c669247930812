/*
 * Implements version 2 of the push service by turning each event into one server request sent
 * through the shared request postman. Registration sends the push key with country and locale
 * codes, a received push sends an ack, and an opened notification sends a click report. Results
 * arrive asynchronously in listeners that only log success or failure; nothing is retried or
 * returned to the caller. Receive and click events read the push id and the FCM message id from
 * the message bundle, using empty strings when they are missing.
 */
package kr.co.callalin.npaccount.push;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;

import kr.co.callalin.mdev.locale.NXLocale;
import com.callalin.core.log.ToyLog;
import com.callalin.core.requestpostman.NXToyRequestPostman;
import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import kr.co.callalin.toy.api.request.NXToyRequestListener;
import kr.co.callalin.toy.api.result.NXToyResult;

import java.util.Locale;

import kr.co.callalin.npaccount.NXToyLocaleManager;
import kr.co.callalin.npaccount.push.interfaces.NXPPushService;
import kr.co.callalin.npaccount.push.request.v2.NXToyAckRequest;
import kr.co.callalin.npaccount.push.request.v2.NXToyClickRequest;
import kr.co.callalin.npaccount.push.request.v2.NXToyTokenRequest;

public class NXPPushServiceImplV2 implements NXPPushService
{
    /**
     * Keys read from the push payload; MESSAGE_ID is the key under which FCM places the message
     * id.
     */
    private static final String PUSH_ID = "pushId";
    private static final String MESSAGE_ID = "google.message_id";

    @Override
    public void registerPush(@NonNull Context context, String pushKey)
    {
        String localeCode;
        String countryCode;

        NXToyLocaleManager localeManager = NXToyLocaleManager.getInstance();

        // Falls back to the device default when no locale manager is available; for example, a
        // default of ko_KR gives the locale code looked up from "ko_KR" and the country code
        // looked up from "KR".
        if (localeManager == null)
        {
            ToyLog.d("LocaleManager is null.");
            localeCode = NXLocale.getLocaleCode(Locale.getDefault().toString()).getLocaleCode();
            countryCode = NXLocale.getCountryCode(Locale.getDefault().getCountry()).getCountryCode();
        }
        else
        {
            localeCode = localeManager.getLocale().getLocaleCode();
            countryCode = localeManager.getCountry().getCountryCode();
        }

        NXToyTokenRequest nxToyTokenRequest = new NXToyTokenRequest(pushKey, countryCode, localeCode);
        // Returns before the server answers; the outcome reaches onComplete later and is only
        // logged there.
        NXToyRequestPostman.getInstance().postRequest(nxToyTokenRequest, new NXToyRequestListener()
        {
            @Override
            public void onComplete(NXToyResult nxToyResult)
            {
                // Any error code other than the success code counts as a failure.
                if (nxToyResult.errorCode != NXToyErrorCode.SUCCESS.getCode())
                {
                    ToyLog.d("registerPush failed  errorCode:" + nxToyResult.errorCode + " , errorMessage:" + nxToyResult.errorText);
                    // Current error will not do anything.
                }
                else
                {
                    ToyLog.d("registerPush request was successful. response:" + nxToyResult);
                }
            }
        });
    }

    @Override
    public void handlePushClickEvent(Context context, Bundle bundle)
    {
        // A null bundle or missing keys give empty strings, so the click request is still sent,
        // just with empty ids.
        String pushId = parsePushId(bundle);
        String googleMessageId = parseMessageId(bundle);

        NXToyClickRequest request = new NXToyClickRequest(pushId, googleMessageId);
        NXToyRequestPostman.getInstance().postRequest(request, new NXToyRequestListener()
        {
            @Override
            public void onComplete(NXToyResult nxToyResult)
            {
                if (nxToyResult.errorCode != NXToyErrorCode.SUCCESS.getCode())
                {
                    ToyLog.d("handlePushClickEvent error:" + nxToyResult.errorCode + " , message:" + nxToyResult.errorText);
                    //Only log.
                }
                else
                {
                    ToyLog.d("handlePushClickEvent request was successful. response:" + nxToyResult);
                }
            }
        });
    }

    @Override
    public void handlePushReceiveEvent(Context context, Bundle extraBundle, boolean isForeground)
    {
        String pushId = parsePushId(extraBundle);
        String googleMessageId = parseMessageId(extraBundle);

        // Sent for every received push regardless of isForeground, which this version does not
        // use.
        NXToyAckRequest request = new NXToyAckRequest(pushId, googleMessageId);
        NXToyRequestPostman.getInstance().postRequest(request, new NXToyRequestListener()
        {
            @Override
            public void onComplete(NXToyResult nxToyResult)
            {
                if (nxToyResult.errorCode != NXToyErrorCode.SUCCESS.getCode())
                {
                    ToyLog.d("handlePushReceiveEventEvent error:" + nxToyResult.errorCode + " , message:" + nxToyResult.errorText);
                    //Only log.
                }
                else
                {
                    ToyLog.d("handlePushReceiveEvent request was successful. response:" + nxToyResult);
                }
            }
        });
    }

    /**
     * Never returns null: a null bundle, an absent key or a null value all yield "".
     */
    private String parsePushId(Bundle bundle)
    {
        if (bundle == null)
        {
            return "";
        }

        return bundle.getString(PUSH_ID, "");
    }

    /**
     * Same rule as parsePushId, applied to the FCM message id.
     */
    private String parseMessageId(Bundle bundle)
    {
        if (bundle == null)
        {
            return "";
        }

        return bundle.getString(MESSAGE_ID, "");
    }
}
