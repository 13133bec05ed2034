/*
 * Fixed set of events, each carrying three fixed strings (a key, a short upper-case title and a
 * description text) that are read only through the getters; the key is not always the constant's
 * own name.
 */
package com.web.marcimex.utils;

public enum EventLhiaEnum {
  
  VER_EN_LA_WEB("VER_EN_LA_WEB","VER EN LA WEB","VER EN LA WEB"),
  VER_CARRITO("VER_CARRITO","VER CARRITO","VER CARRITO"),
  AGREGAR_PRODUCTO("ADD_PRODUCT","AGREGAR AL CARRITO","*Toca en el botón si deseas agregar al carrito\uD83D\uDC47*"),
  COMPRAR("COMPRAR","IR A PAGAR","*Toca en el botón si deseas comprar\uD83D\uDC47*"),
  FINALIZAR("FINALIZAR","FINALIZAR","FINALIZAR"),
  /**
   * The key holds a literal {CODE} token that the enum itself never replaces.
   */
  ADD_CART_CODE("ADD_CART_{CODE}","AGREGAR AL CARRITO","*Toca en el botón si deseas agregar al carrito\uD83D\uDC47*");

  
  private final String key;
  private final String title;
  private final String description;

  EventLhiaEnum(String key, String title, String description) {
    this.key = key;
    this.title = title;
    this.description = description;
  }

  public String getKey() {
    return key;
  }

  public String getDescription() {
    return description;
  }

  public String getTitle() {
    return title;
  }
}
