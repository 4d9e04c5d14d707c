/*
 * Stand-in for android.content.pm.SigningInfo under Robolectric, whose shadow reports null signers
 * for a SigningInfo that the framework built from an archive. Signers set through
 * shadowOf(signingInfo).setSignatures (the installed app's) come first; otherwise the real
 * signers that the framework read are returned.
 */
package com.lanneto.app.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(SigningInfo.class)
public class ShadowSigningInfoWithSigners extends ShadowSigningInfo {
    @RealObject
    private SigningInfo realInfo;

    @Implementation
    @Override
    protected Signature[] getApkContentsSigners() {
        Signature[] set = super.getApkContentsSigners();
        return set != null ? set : reflector(SigningInfoReflector.class, realInfo).getApkContentsSigners();
    }

    @ForType(SigningInfo.class)
    interface SigningInfoReflector {
        @Direct
        Signature[] getApkContentsSigners();
    }
}
