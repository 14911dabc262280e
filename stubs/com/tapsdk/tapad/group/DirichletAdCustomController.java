// Stand-in for the ad SDK's privacy controller: the ad network is not rebuilt here.
package com.tapsdk.tapad.group;

public interface DirichletAdCustomController {
    boolean isCanUseLocation();

    boolean isCanUsePhoneState();
}
