package com.vivo.vcode.bean;

/**
 * Stand-in for the SDK's ModuleInfo bean (host code, not in this repo): a module's id, module type
 * (1 normal, 2 no-net, 3/4/5 the built-in modules), package and version.
 */
public class ModuleInfo {
    private String moduleId;
    private final int type;
    private final String pkgName;
    private final String versionCode;
    private final String versionName;

    public ModuleInfo(String moduleId, int type, String pkgName, String versionCode, String versionName) {
        this.moduleId = moduleId;
        this.type = type;
        this.pkgName = pkgName;
        this.versionCode = versionCode;
        this.versionName = versionName;
    }

    public String getModuleId() {
        return moduleId;
    }

    public void setModuleId(String moduleId) {
        this.moduleId = moduleId;
    }

    public int getType() {
        return type;
    }

    public String getPkgName() {
        return pkgName;
    }

    public String getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    @Override
    public String toString() {
        return "ModuleInfo{moduleId=" + moduleId + ", type=" + type + ", pkgName=" + pkgName
                + ", versionCode=" + versionCode + ", versionName=" + versionName + "}";
    }
}
