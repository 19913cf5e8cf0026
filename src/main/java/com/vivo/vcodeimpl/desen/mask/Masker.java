package com.vivo.vcodeimpl.desen.mask;

/**
 * 脱敏器基类
 */
public abstract class Masker {

    /**
     * 根据脱敏器类别进行适当的数据脱敏
     *
     * @param value 要脱敏的原始数据
     * @return 脱敏后的数据
     */
    public abstract String mask(String value);
}
