/*
 * Maps each attachment kind to the lowercase string getType returns; TEMPLATE is the only
 * constant.
 */
package com.web.marcimex.web.utils;

public enum AttachmentTypeMessengerEnum {

      TEMPLATE("template");

    private String type;

    AttachmentTypeMessengerEnum(String type){
        this.type = type;
    }

    public String getType(){
        return type;
    }
}
