/*
 * Single platform constant pairing WEB with its lowercase string name, read through getPlatform.
 */
package com.web.marcimex.utils;

public enum PlatformEnum {
  WEB("web")
  ;

  private final String platform;

    PlatformEnum(String platform) {
      this.platform = platform;
    }

  public String getPlatform() {
    return platform;
  }
}
