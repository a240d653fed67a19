/*
 * Checks Constant.getResult: a known server code gets its message, while an unknown code and null
 * both get the unknown-error text.
 */
package com.talnelin.camel.constant;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ConstantTest {

    @Test
    public void resultMessagesByServerCode() {
        Constant constant = new Constant();
        assertEquals("密码输入错误，请重新输入", constant.getResult("1100"));
        assertEquals("未知错误", constant.getResult("9999"));
        assertEquals("未知错误", constant.getResult(null));
    }
}
