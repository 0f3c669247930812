/*
 * Keeps one process-wide NPNXNetSession and persists it as JSON under the key nxNet in the private
 * NXNetPref preferences file. The constructor loads the stored session, and setSession and remove
 * write it back with commit. getSession replaces a null session with a blank one without saving
 * it. Loads and writes synchronize on the class object.
 */
package kr.co.callalin.android.sns.nxnet.session;

import android.content.Context;
import android.content.SharedPreferences;

import kr.co.callalin.mdev.util.NXJsonUtil;

public class NPNXNetSessionManager {

    private NPNXNetSession session;
    protected Context applicationContext;

    private SharedPreferences pref;

    protected SharedPreferences getPref() {
        if (pref == null) {
            synchronized (NPNXNetSessionManager.class) {
                pref = applicationContext.getSharedPreferences("NXNetPref", Context.MODE_PRIVATE);
            }
        }

        return pref;
    }

    protected SharedPreferences.Editor getEditor() {
        return getPref().edit();
    }

    private static NPNXNetSessionManager instance = null;

    /**
     * Once an instance exists, later calls return it and ignore their context argument.
     */
    public static NPNXNetSessionManager getInstance(Context applicationContext) {
        if (instance == null) {
            synchronized (NPNXNetSessionManager.class) {
                instance = new NPNXNetSessionManager(applicationContext);
            }
        }

        return instance;
    }

    private NPNXNetSessionManager(Context applicationContext) {
        this.applicationContext = applicationContext;
        load();
    }

    public NPNXNetSession getSession() {
        if (session == null) {
            session = new NPNXNetSession();
        }
        return session;
    }

    public void setSession(NPNXNetSession session) {
        this.session = session;
        save();
    }

    /**
     * Clears the session by storing a fresh empty one rather than deleting the key.
     */
    public void remove() {
        synchronized (NPNXNetSessionManager.class) {
            session = new NPNXNetSession();
            save();
        }
    }

    public void save() {
        synchronized (NPNXNetSessionManager.class) {
            // commit writes synchronously, so the caller blocks until the preferences file is
            // written.
            getEditor().putString("nxNet", NXJsonUtil.toJsonString(session)).commit();
        }
    }

    public void load() {
        synchronized (NPNXNetSessionManager.class) {
            String jsonData = getPref().getString("nxNet", "{}");
            session = NXJsonUtil.fromObject(jsonData, NPNXNetSession.class);
        }
    }
}
