/*
 * Pairs the two payload kinds, GENERIC and BUTTON, with the lowercase strings that getType
 * returns.
 */
package com.web.marcimex.web.utils;

public enum PayloadMessageTypeEnum {

    GENERIC("generic"),
    BUTTON("button");

    private String type;

    PayloadMessageTypeEnum(String type){
        this.type = type;
    }

    public String getType(){
        return type;
    }
}
