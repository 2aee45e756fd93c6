package com.veldenia.smma.param;

import android.content.Context;

import com.veldenia.smma.MultiAuthenticator;

import java.io.File;

/**
 * Stand-in for the settings of the native smma face authenticator (a JNI library that no registry
 * serves; see {@link MultiAuthenticator}). Only the liveness security level changes how it judges;
 * the other settings are taken and have no effect here.
 */
public class AuthParams {

    private int livenessSecurityLevel = 3;

    public AuthParams(Context context) {
    }

    public void setModes(int modes) {
    }

    public void setLivenessType(int type) {
    }

    /** The authenticator decides liveness after this many frames with a face plus two. */
    public void setLivenessSecurityLevel(int level) {
        livenessSecurityLevel = level;
    }

    public void setSecurityLevel(int level) {
    }

    public void setEyesOpenDetection(boolean enabled) {
    }

    public void setEyesOpenSecurityLevel(int level) {
    }

    public void setTimeoutMS(int timeoutMs) {
    }

    public void setLogDir(File dir) {
    }

    public void setAuthStatePath(File path) {
    }

    public String getSmmaVersion() {
        return "stand-in";
    }

    /** The stand-in does not expire. */
    public long getSmmaExpiration() {
        return Long.MAX_VALUE;
    }

    public MultiAuthenticator makeRecognizer() {
        return new MultiAuthenticator(Math.max(0, livenessSecurityLevel) + 2);
    }
}
