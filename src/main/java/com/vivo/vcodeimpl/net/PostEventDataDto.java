/*
 * A plain holder of upload params: every field is private, starts null and has one setter and no
 * getter, so the values are read only by whatever turns the object into JSON. The class does no
 * checking, trimming or defaulting, so each field keeps exactly what its setter was last given.
 */
package com.vivo.vcodeimpl.net;

/**
 * The common params of an upload, filled by CommonParamsUtils.fillCommonParams; unset fields stay
 * null and are left out of the JSON.
 */
public class PostEventDataDto {
    private String adro;
    private String prd;
    private String model;
    private String vaid;
    private String aaid;
    private String oaid;
    private String gaid;
    /**
     * Boxed so it can stay null, and so be left out, until setGaid_limited runs; once set it holds
     * true or false, and a false value is still a set value.
     */
    private Boolean gaid_limited;
    private String did;
    private String cm;
    private String svs;
    private String et;
    private String e;
    private String p;
    private String rom;
    private String custom;
    private String s1Time;
    private String s1Type;
    private String s2Time;
    private String s2Type;
    private String sdk;
    private String implVer;
    private String ps;
    private String nr;
    private String tr;
    private String mid;
    private String mpkg;
    private String mvc;
    private String mvn;

    public void setAdro(String adro) {
        this.adro = adro;
    }

    public void setPrd(String prd) {
        this.prd = prd;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setVaid(String vaid) {
        this.vaid = vaid;
    }

    public void setAaid(String aaid) {
        this.aaid = aaid;
    }

    public void setOaid(String oaid) {
        this.oaid = oaid;
    }

    public void setGaid(String gaid) {
        this.gaid = gaid;
    }

    /**
     * Takes a primitive, which autoboxes into the Boolean field, so this setter can never put the
     * flag back to null.
     */
    public void setGaid_limited(boolean gaid_limited) {
        this.gaid_limited = gaid_limited;
    }

    /**
     * Like the other String setters, passing null here returns the field to its unset state.
     */
    public void setDid(String did) {
        this.did = did;
    }

    public void setCm(String cm) {
        this.cm = cm;
    }

    public void setSvs(String svs) {
        this.svs = svs;
    }

    public void setEt(String et) {
        this.et = et;
    }

    public void setE(String e) {
        this.e = e;
    }

    public void setP(String p) {
        this.p = p;
    }

    public void setRom(String rom) {
        this.rom = rom;
    }

    public void setCustom(String custom) {
        this.custom = custom;
    }

    public void setS1Time(String s1Time) {
        this.s1Time = s1Time;
    }

    public void setS1Type(String s1Type) {
        this.s1Type = s1Type;
    }

    public void setS2Time(String s2Time) {
        this.s2Time = s2Time;
    }

    public void setS2Type(String s2Type) {
        this.s2Type = s2Type;
    }

    public void setSdk(String sdk) {
        this.sdk = sdk;
    }

    public void setImplVer(String implVer) {
        this.implVer = implVer;
    }

    public void setPs(String ps) {
        this.ps = ps;
    }

    public void setNr(String nr) {
        this.nr = nr;
    }

    public void setTr(String tr) {
        this.tr = tr;
    }

    public void setMid(String mid) {
        this.mid = mid;
    }

    public void setMpkg(String mpkg) {
        this.mpkg = mpkg;
    }

    public void setMvc(String mvc) {
        this.mvc = mvc;
    }

    public void setMvn(String mvn) {
        this.mvn = mvn;
    }
}
