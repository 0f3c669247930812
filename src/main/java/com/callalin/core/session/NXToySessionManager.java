/*
 * Keeps one process-wide login session, a map of SNS enable flags keyed by number, and SNS user
 * info. Each is stored as a JSON string in the private "NPSNSPref" SharedPreferences under the
 * keys "toy", "snsStatus" and "snsUserinfo". initialize must run before any other call: it opens
 * the preferences, loads all three values and, when the stored session has no service id, takes
 * one from the manifest. Each setter writes all three values back through saveSession, while the
 * last-session backup lives only in memory and is never written.
 */
package com.callalin.core.session;

import android.content.Context;
import android.content.SharedPreferences;

import com.callalin.core.log.ToyLog;
import com.callalin.core.session.model.NXToySession;
import com.callalin.core.session.model.NXToyUserInfo;
import kr.co.callalin.mdev.util.NXJsonUtil;
import kr.co.callalin.mdev.util.NXStringUtil;
import com.callalin.core.util.NXToyApplicationInfoUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class NXToySessionManager {
    private SharedPreferences preference;
    private NXToySession session;
    private NXToySession lastSession;
    private String serviceId;
    HashMap<String, Boolean> snsEnableMap;
    private NXToyUserInfo snsUserinfo;

    /**
     * Holder class: the instance is built on the first getInstance call, and JVM class
     * initialization makes that creation happen once across threads.
     */
    private static class Singleton {
        private static final NXToySessionManager instance = new NXToySessionManager();
    }

    public static NXToySessionManager getInstance() {
        return Singleton.instance;
    }

    protected SharedPreferences.Editor getEditor() {
        return preference.edit();
    }

    public void initialize(Context context) {
        preference = context.getSharedPreferences("NPSNSPref", Context.MODE_PRIVATE);
        ToyLog.d("Load preference : " + preference);

        loadSession();
        serviceId = session.getServiceId();

        if (NXStringUtil.isNull(session.getServiceId())) {
            String manifestServiceId = new NXToyApplicationInfoUtil().getServiceID(context);
            ToyLog.d("Set service id : " + manifestServiceId);
            setServiceId(manifestServiceId);
            session.setServiceId(manifestServiceId);
            saveSession();
        }
    }

    public void setServiceId(String newServiceId) {
        this.serviceId = newServiceId;
        session.setServiceId(newServiceId);
        saveSession();
    }

    public NXToySession getSession() {
        return session;
    }

    public void setSession(NXToySession session) {
        // Carries the temporary login info from the outgoing session into the incoming object
        // before the swap; the caller's object is changed in place, and a session must already be
        // loaded.
        session.setTempUserLoginInfo(this.session.getTempUserLoginInfo());
        this.session = session;
        saveSession();
    }

    public void removeSession() {
        synchronized (NXToySessionManager.class) {
            ToyLog.d("Remove session.");
            session = new NXToySession();
            // The fresh session keeps the cached service id, so logging out does not lose it.
            session.setServiceId(serviceId);
            snsEnableMap.clear();
            snsUserinfo = new NXToyUserInfo();
            lastSession = new NXToySession();
            // saveSession takes the same class lock; Java monitors are reentrant, so this nested
            // call does not block.
            saveSession();
        }
    }

    public void saveSession() {
        synchronized (NXToySessionManager.class) {
            ToyLog.d("Save session.");

            // Each key is written and committed separately and synchronously on the calling
            // thread.
            getEditor().putString("toy", NXJsonUtil.toJsonString(this.session)).commit();
            getEditor().putString("snsStatus", NXJsonUtil.toJsonString(this.snsEnableMap)).commit();
            getEditor().putString("snsUserinfo", NXJsonUtil.toJsonString(snsUserinfo)).commit();
        }
    }

    public void loadSession() {
        synchronized (NXToySessionManager.class) {
            ToyLog.d("Load session.");

            // Missing keys default to "{}", so a first run parses an empty JSON object instead of
            // an absent string.
            session = NXJsonUtil.fromObject(preference.getString("toy", "{}"), NXToySession.class);
            snsEnableMap = NXJsonUtil.fromObject(preference.getString("snsStatus", "{}"), HashMap.class);
            snsUserinfo = NXJsonUtil.fromObject(preference.getString("snsUserinfo", "{}"), NXToyUserInfo.class);
        }
    }

    public void setSnsEnable(int key, boolean isEnable) {
        // Keys are stored as strings to match the string keys of a JSON object round trip; key 3
        // is saved as "3".
        snsEnableMap.put(String.valueOf(key), isEnable);
        saveSession();
    }

    public boolean getSnsEnable(int key) {
        Boolean result = snsEnableMap.get(String.valueOf(key));
        // Keys never set, or cleared by snsAllDisable or removeSession, read as disabled.
        if (result == null) return false;

        return result;
    }

    public NXToyUserInfo getSnsUserinfo() {
        return snsUserinfo;
    }

    public void setSnsUserinfo(NXToyUserInfo info)
    {
        snsUserinfo = info;
        saveSession();
    }

    public void snsAllDisable() {

        snsEnableMap.clear();
        saveSession();
    }

    public void backupToLastSession() {
        this.lastSession = this.session.copy();
    }

    public void restoreLastSession() {
        // The restored session is not saved here; it reaches the preferences only on the next
        // saveSession call.
        session = lastSession.copy();
        lastSession = new NXToySession();
    }

    @Override
    public String toString() {
        Map<String, Object> maps = new LinkedHashMap<>();
        if (snsEnableMap != null) {
            Iterator<String> iterator = snsEnableMap.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                // Flags go in at the top level first, so a flag key equal to one of the fixed
                // names below is overwritten by it.
                maps.put(key, snsEnableMap.get(key).booleanValue());
            }
        }

        maps.put("session", session.toString());
        maps.put("lastSession", String.valueOf(lastSession));
        maps.put("serviceId", serviceId);
        maps.put("preference", preference.toString());
        maps.put("snsUserinfo", snsUserinfo.toMap());

        return NXJsonUtil.toJsonString(maps);
    }
}
