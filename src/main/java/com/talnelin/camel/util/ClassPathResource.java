/*
 * Validates login input with whole-string regex matches; calling either method with null throws
 * NullPointerException.
 */
package com.talnelin.camel.util;

/**
 * 输入校验：手机号、密码
 */
public class ClassPathResource {

    /** 1 开头的11位手机号 */
    public static boolean isMobileNO(String mobile) {
        return mobile.matches("1\\d{10}");
    }

    /** 6-16位数字或大小写英文字母 */
    public static boolean isPassword(String pwd) {
        return pwd.matches("[0-9A-Za-z]{6,16}");
    }
}
