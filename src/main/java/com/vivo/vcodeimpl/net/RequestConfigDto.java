package com.vivo.vcodeimpl.net;

/**
 * Body of the config request, sent as JSON: the device fields CommonParamsUtils.fillRequestConfig
 * sets, and the module id and version the config is asked for.
 */
public class RequestConfigDto {
    /**
     * All fields are Strings. A field that fillRequestConfig or the caller never sets stays null.
     */
    private String adro;
    private String prd;
    private String did;
    private String cm;
    private String svs;
    private String rom;
    private String mid;
    private String mvs;

    public void setAdro(String adro) {
        this.adro = adro;
    }

    public void setPrd(String prd) {
        this.prd = prd;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public void setCm(String cm) {
        this.cm = cm;
    }

    public void setSvs(String svs) {
        this.svs = svs;
    }

    public void setRom(String rom) {
        this.rom = rom;
    }

    public void setMid(String mid) {
        this.mid = mid;
    }

    public void setMvs(String mvs) {
        this.mvs = mvs;
    }
}
