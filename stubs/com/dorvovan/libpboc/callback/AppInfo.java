package com.dorvovan.libpboc.callback;

import java.util.List;

/**
 * Stand-in for the smart terminal's driver layer (com.dorvovan.libpboc.callback): a device that is not rebuilt here.
 * It answers as an idle device would, so that the program's own device code runs.
 */
public class AppInfo {
    public List<CandidateAppInfo> getAppInfoList() {
        return new java.util.ArrayList<>();
    }
    public List<String> getAppNameList() {
        return null;
    }
    public boolean isFirstSelect() {
        return false;
    }
}
