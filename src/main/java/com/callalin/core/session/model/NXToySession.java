/*
 * Holds one login state: account number and tokens, service id, several linked account ids,
 * display name, terms list and temporary login info, and is turned to and from JSON by the session
 * manager. Several getters return "" instead of null, so their callers never receive null from
 * them. copy builds a separate session from a subset of the fields. toString gives a JSON view for
 * logs with the emails masked and the external token hidden.
 */
package com.callalin.core.session.model;

import com.callalin.core.requestpostman.constants.NXToyLoginType;
import kr.co.callalin.mdev.util.NXJsonUtil;
import kr.co.callalin.mdev.util.NXStringUtil;
import kr.co.callalin.toy.api.result.model.NXToyTerm;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class NXToySession {
    private long npsn;
    private String nptoken;
    private String npacode;
    private String serviceId;
    private String umKey;
    private String emailAccountId;
    private String emailId;
    private String externalAuthId;
    private String externalAuthToken;
    private String gcId;
    private String gpgId;
    private String agcId;
    private String name;
    /**
     * A new or freshly cleared session starts as not logged in until setType changes it.
     */
    private int type = NXToyLoginType.LoginTypeNotLogined.getValue();
    private List<NXToyTerm> loginTermsList;
    private Map<String, Object> tempUserLoginInfo;
    /**
     * Temporary login info kept per account number; created on the first put, so it stays null
     * until then.
     */
    private Map<Long, Map<String, Object>> tempUserLoginInfoForNpsn;

    public long getNpsn() {
        return npsn;
    }

    public String getNptoken() {
        return nptoken;
    }

    public String getServiceId() {
        return serviceId;
    }

    public String getAccountId() {
        return emailAccountId;
    }

    public int getType() {
        return type;
    }

    public void setNPToken(String newNptoken) {
        nptoken = newNptoken;
    }

    public void setNpsn(long newNpsn) {
        npsn = newNpsn;
    }

    public void setUMKey(String newUmKey) {
        this.umKey = newUmKey;
    }

    public void setAccountId(String newEmailAccountId) {
        emailAccountId = newEmailAccountId;
    }

    public void setType(int newType) {
        type = newType;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public void setExternalAuthId(String externalAuthId) {
        this.externalAuthId = externalAuthId;
    }

    public String getExternalAuthId() {
        // Unset ids read as "", never null; the external token and npacode getters follow the same
        // rule.
        return externalAuthId==null?"":externalAuthId;
    }

    public void setExternalAuthToken(String externalAuthToken) {
        this.externalAuthToken = externalAuthToken;
    }

    public String getExternalAuthToken() {
        return externalAuthToken==null?"":externalAuthToken;
    }

    /**
     * Strings are immutable, so the copied references are independent; npacode, emailId,
     * loginTermsList and both temporary login info maps are not copied and stay at their defaults
     * in the result.
     */
    public NXToySession copy() {
        NXToySession copyModel = new NXToySession();

        copyModel.npsn = this.npsn;
        copyModel.nptoken = this.nptoken;
        copyModel.serviceId = this.serviceId;
        copyModel.umKey = this.umKey;
        copyModel.emailAccountId = this.emailAccountId;
        copyModel.type = this.type;
        copyModel.externalAuthId = this.externalAuthId;
        copyModel.externalAuthToken = this.externalAuthToken;
        copyModel.gcId = this.gcId;
        copyModel.gpgId = this.gpgId;
        copyModel.agcId = this.agcId;
        copyModel.name = this.name;

        return copyModel;
    }

    public void setTempUserLoginInfo(Map<String, Object> tempUserLoginInfo) {
        // Stores the caller's map itself, so later changes made through either reference are seen
        // by both.
        this.tempUserLoginInfo = tempUserLoginInfo;
    }

    public Map<String, Object> getTempUserLoginInfo() {
        return tempUserLoginInfo;
    }

    public void setTempUserLoginInfoForNpsn(long npsn, Map<String, Object> info) {
        if (tempUserLoginInfoForNpsn == null) {
            tempUserLoginInfoForNpsn = new HashMap<>();
        }

        // A second call with the same npsn replaces the earlier map for it.
        tempUserLoginInfoForNpsn.put(npsn, info);
    }

    public Map<String, Object> getTempUserLoginInfoForNpsn(long key) {
        if (tempUserLoginInfoForNpsn == null) {
            // A missing map here and a missing key below both come back as null, so callers cannot
            // tell them apart.
            return null;
        }

        // The long argument is boxed to Long, matching the map's key type, so an int passed in is
        // widened to long first.
        return tempUserLoginInfoForNpsn.get(key);
    }

    public String getNpaCode() {
        return npacode==null?"":npacode;
    }

    public void setNpaCode(String npacode) {
        this.npacode = npacode;
    }

    public void setGcId(String gcId) {
        this.gcId = gcId;
    }

    public String getGcId() {
        return gcId;
    }

    public void setGpgId(String gpgId) {
        this.gpgId = gpgId;
    }

    public String getGpgId() {
        return gpgId;
    }

    public void setAgcId(String agcId) {
        this.agcId = agcId;
    }

    public String getAgcId() {
        return agcId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmailId() {
        return emailId;
    }

    public void setEmailId(String emailId) {
        this.emailId = emailId;
    }

    public String getName() {
        return name;
    }

    public void setLoginTermsList(List<NXToyTerm> termsList) {
        this.loginTermsList = termsList;
    }

    public List<NXToyTerm> getLoginTermsList() {
        return loginTermsList;
    }

    @Override
    public String toString() {
        // LinkedHashMap keeps insertion order, so the fields print in the order they are put
        // below.
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("npsn", npsn);
        map.put("nptoken", nptoken);
        map.put("serviceId", serviceId);
        map.put("umKey", umKey);
        // Email fields go through masking and the external token is replaced by the constant
        // "hidden"; the other fields are written as stored.
        map.put("emailAccountId", NXStringUtil.getMaskedEmail(emailAccountId));
        map.put("type", type);
        map.put("externalAuthId", externalAuthId);
        map.put("externalAuthToken", "hidden");
        map.put("npacode", npacode);
        map.put("gcId", gcId);
        map.put("gpgId", gpgId);
        map.put("agcId", agcId);
        map.put("name", name);
        map.put("emailId", NXStringUtil.getMaskedEmail(emailId));
        map.put("loginTermsList", loginTermsList);

        return NXJsonUtil.toJsonString(map);
    }
}
