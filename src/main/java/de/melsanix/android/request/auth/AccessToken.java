/*
 * Holds the token fields received from the server and copies five of them to and from
 * SharedPreferences under fixed keys: access token, code, refresh token, expiry and scope. Token
 * type and status code are kept only in memory, so they are gone after a restore into a new
 * instance.
 */
package de.melsanix.android.request.auth;

import android.content.SharedPreferences;

public class AccessToken {
    private String accessToken;
    private String code;
    private String tokenType;
    private String refreshToken;
    private String scope;
    private int expiresIn;
    private int statusCode;

    /**
     * Overwrites all five persisted fields from preferences. Keys that were never written come
     * back as null, or 0 for expiresIn, which makes isAuthenticated false afterwards.
     */
    public void restore(SharedPreferences pref) {
        accessToken = pref.getString("accessToken", null);
        code = pref.getString("code", null);
        refreshToken = pref.getString("refreshToken", null);
        expiresIn = pref.getInt("expiresIn", 0);
        scope = pref.getString("scope", null);
    }

    public void store(SharedPreferences pref) {
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("accessToken", accessToken);
        editor.putString("code", code);
        editor.putString("refreshToken", refreshToken);
        editor.putInt("expiresIn", expiresIn);
        editor.putString("scope", scope);
        // commit writes synchronously, so the values are on disk before store returns.
        editor.commit();
    }

    public boolean isAuthenticated() {
        // Both null and the empty string count as not authenticated.
        return accessToken != null && !accessToken.equals("");
    }
    
    /**
     * Writes null and 0 under the same keys store uses but leaves this object's fields unchanged;
     * AccessTokenManager drops its cached instance right after calling this.
     */
    public void clear(SharedPreferences pref) {
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("accessToken", null);
        editor.putString("code", null);
        editor.putString("refreshToken", null);
        editor.putInt("expiresIn", 0);
        editor.putString("scope", null);
        editor.commit();
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getToken() {
        return accessToken;
    }

    public void setToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getTokenType() {
        return tokenType;
    }

    public void setTokenType(String tokenType) {
        this.tokenType = tokenType;
    }

    public int getExpiresIn() {
        return expiresIn;
    }

    public void setExpiresIn(int expiresIn) {
        this.expiresIn = expiresIn;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    /**
     * Applies the same non-null, non-empty test as isAuthenticated, but to code.
     */
    public boolean hasReceivedCode() {
        return this.code != null && !this.code.equals("");
    }

    @Override
    public String toString() {
        // Code, scope and token type are left out of this text.
        return String.format("accessToken=%s refreshToken=%s expiresIn=%d", getToken(), getRefreshToken(), expiresIn);
    }
}
